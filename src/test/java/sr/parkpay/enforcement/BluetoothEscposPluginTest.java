/*
 * Drives the BluetoothEscpos plugin through the same androidBridge message path the web layer
 * uses, with WebLayerExample doing the sending and reply parsing. Field initializers run in
 * declaration order, so each test first pairs two printers, grants BLUETOOTH_CONNECT and turns
 * Bluetooth on, and only then starts a fresh MainActivity. Every reply is a JSON object: on
 * success its result is under data, and on failure success is false and the reason is error.code.
 */
package sr.parkpay.enforcement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BluetoothEscposPluginTest {
    private static final String PRINTER = "AA:BB:CC:DD:EE:FF";

    /**
     * The second entry's name is a single space, so its expected name comes from the plugin's
     * fallback (see the listing test).
     */
    private final ShadowBluetoothAdapter adapter = WebLayerExample.bluetooth(PRINTER + "=TM-P20,11:22:33:44:55:66= ");
    private final MainActivity activity = WebLayerExample.start();

    /**
     * The options text is pasted in as it is, so callers must pass an object literal org.json can
     * read (single quotes and bare keys are accepted).
     */
    private JSONObject bluetooth(String method, String options) throws Exception {
        return WebLayerExample.call(activity, "{pluginId: 'BluetoothEscpos', methodName: '" + method + "', options: " + options + "}");
    }

    /**
     * Asserting failure first makes an unexpected success fail as an assertion rather than as a
     * missing error key.
     */
    private static String errorCode(JSONObject reply) throws Exception {
        assertFalse(reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("code");
    }

    @Test
    public void listsPairedPrintersWithMaskedAddressesAndAFallbackName() throws Exception {
        JSONArray devices = bluetooth("listBondedDevices", "{}").getJSONObject("data").getJSONArray("devices");

        assertEquals(2, devices.length());
        assertEquals(PRINTER, devices.getJSONObject(0).getString("id"));
        assertEquals("TM-P20", devices.getJSONObject(0).getString("name"));
        // Worked example: AA:BB:CC:DD:EE:FF keeps its first octet, hides the next two, drops the
        // fourth octet and joins the last two without a colon.
        assertEquals("AA:**:**:EEFF", devices.getJSONObject(0).getString("maskedId"));
        // A blank name counts as missing, so device 1 gets the fallback.
        assertEquals("Bluetoothprinter", devices.getJSONObject(1).getString("name"));
        assertEquals("11:**:**:5566", devices.getJSONObject(1).getString("maskedId"));
    }

    @Test
    public void connectsToAPairedPrinter() throws Exception {
        JSONObject data = bluetooth("connect", "{deviceId: '" + PRINTER + "'}").getJSONObject("data");

        assertTrue(data.getBoolean("connected"));
        assertEquals(PRINTER, data.getString("deviceId"));
        assertEquals("AA:**:**:EEFF", data.getString("maskedId"));
        assertEquals("TM-P20", data.getString("name"));
    }

    @Test
    public void printsTheDecodedBytesInOrderAcrossChunks() throws Exception {
        // Every paired device shares the one shadow socket, so this captures what the plugin
        // writes after connecting.
        ByteArrayOutputStream printer = WebLayerExample.bluetoothPrinter();
        // The 1300 bytes run 0 to 255 and then wrap through the cast, so a dropped, repeated or
        // reordered chunk changes the compared array.
        byte[] ticket = new byte[1300];
        for (int i = 0; i < ticket.length; i++) ticket[i] = (byte) i;
        bluetooth("connect", "{deviceId: '" + PRINTER + "'}");

        JSONObject data = bluetooth("writeBase64", "{data: '" + Base64.getEncoder().encodeToString(ticket) + "'}").getJSONObject("data");

        assertEquals(1300, data.getInt("bytesWritten"));
        assertTrue(data.getBoolean("connected"));
        assertArrayEquals(ticket, printer.toByteArray());
    }

    @Test
    public void reportsStatusWhileConnectedAndAfterDisconnect() throws Exception {
        bluetooth("connect", "{deviceId: '" + PRINTER + "'}");

        JSONObject connected = bluetooth("getStatus", "{}").getJSONObject("data");
        JSONObject disconnected = bluetooth("disconnect", "{}").getJSONObject("data");
        JSONObject after = bluetooth("getStatus", "{}").getJSONObject("data");

        assertTrue(connected.getBoolean("bluetoothEnabled"));
        assertTrue(connected.getBoolean("connected"));
        assertEquals(PRINTER, connected.getString("deviceId"));
        assertEquals("TM-P20", connected.getString("name"));
        assertFalse(disconnected.getBoolean("connected"));
        assertFalse(after.getBoolean("connected"));
        // After disconnect the key is left out, not set to null.
        assertFalse(after.has("deviceId"));
    }

    @Test
    public void rejectsWhenBluetoothIsOffOrMissing() throws Exception {
        // Turning Bluetooth off gives bluetooth_disabled.
        adapter.setEnabled(false);
        assertEquals("bluetooth_disabled", errorCode(bluetooth("listBondedDevices", "{}")));

        // The adapter is still off here, yet the expected code changes, so the unsupported check
        // must come before the enabled one.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("bluetooth_unavailable", errorCode(bluetooth("listBondedDevices", "{}")));
    }

    @Test
    public void asksForBluetoothConnectAndRejectsUntilTheCallIsRepeated() throws Exception {
        // This overrides the grant made when the fields were set up.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);

        assertEquals("permission_denied", errorCode(answerPermissionRequest(false)));
        // Granting does not resume the waiting call; the web layer must send it again.
        assertEquals("permission_retry_required", errorCode(answerPermissionRequest(true)));
    }

    /** Lists devices without BLUETOOTH_CONNECT and answers the request as Android does. */
    private JSONObject answerPermissionRequest(boolean grant) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // Kept so that the next assertion can tell a new request apart from one left by an earlier
        // call.
        ShadowActivity.PermissionsRequest previous = shadow.getLastRequestedPermission();
        WebLayerExample.send(activity, "{pluginId: 'BluetoothEscpos', methodName: 'listBondedDevices'}");
        // The plugin asks from Capacitor's plugin thread: the request is whole once that thread is idle.
        CountDownLatch asked = new CountDownLatch(1);
        activity.getBridge().execute(asked::countDown);
        // The 10-second bound turns a stuck plugin thread into a failure instead of a hang.
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertNotSame(previous, request);
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_CONNECT}, request.requestedPermissions);
        // The grant must be in place before the result is dispatched, as on a device, so that the
        // permission state and the result agree.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // These extras have the names and layout Android uses for a requestPermissions result.
        Intent answer = new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Activity routes results whose who string starts with this prefix to its
        // permission-result handling.
        shadow.internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        // The message was already sent above, so this only waits for its reply.
        return WebLayerExample.awaitReply(activity);
    }

    @Test
    public void rejectsConnectingToAnUnpairedPrinterOrWithABadUuid() throws Exception {
        // A blank deviceId is reported as an unpaired printer, not as bad input.
        assertEquals("printer_not_paired", errorCode(bluetooth("connect", "{deviceId: ' '}")));
        assertEquals("printer_not_paired", errorCode(bluetooth("connect", "{deviceId: '00:11:22:33:44:55'}")));
        // The printer is paired here, but an sppUuid that is not a UUID still gives
        // printer_not_found.
        assertEquals("printer_not_found", errorCode(bluetooth("connect", "{deviceId: '" + PRINTER + "', sppUuid: 'spp'}")));
    }

    @Test
    public void rejectsPrintingWhenNotConnectedOrWithDataThatIsNotBase64() throws Exception {
        // Writing before any connect reports connection_lost.
        assertEquals("connection_lost", errorCode(bluetooth("writeBase64", "{data: 'G0A='}")));

        bluetooth("connect", "{deviceId: '" + PRINTER + "'}");
        assertEquals("invalid_escpos_data", errorCode(bluetooth("writeBase64", "{data: 'not base64!'}")));
    }
}
