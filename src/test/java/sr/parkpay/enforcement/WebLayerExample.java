/*
 * Holds the helpers the plugin tests share, plus a runnable example built on them. State shared
 * through statics ties the helpers together: send numbers each message, and awaitReply treats the
 * next new script the bridge evaluates on the WebView as that message's reply. So calls must go
 * one at a time, each send followed by its awaitReply. bluetooth and bluetoothPrinter only
 * configure Robolectric shadows.
 */
package sr.parkpay.enforcement;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Plays the part of the web layer, which is not part of this code: starts MainActivity as Android
 * does, posts each line of the calls file (-Dcalls=FILE, one message a line as Capacitor's
 * JavaScript posts it) to the bridge's androidBridge interface and prints each reply. The device:
 * -Dbonded=ADDRESS=NAME,... pairs Bluetooth printers, -Dbluetooth=off turns Bluetooth off.
 * Run: mvn -B -ntp test -Dtest=WebLayerExample -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class WebLayerExample {
    private static final String REPLY_PREFIX = "window.Capacitor.fromNative(";
    /**
     * Never reset by start, so ids keep rising across activities and tests in the same JVM.
     */
    private static int lastCallbackId;
    /**
     * awaitReply compares this with the WebView's last evaluated script by reference (==), not by
     * text.
     */
    private static String lastReply;

    @Test
    public void run() throws Exception {
        // With no -Dbonded, the empty string pairs no printers; Bluetooth stays on unless
        // -Dbluetooth=off.
        bluetooth(System.getProperty("bonded", "")).setEnabled(!"off".equals(System.getProperty("bluetooth")));
        ByteArrayOutputStream printed = bluetoothPrinter();
        MainActivity activity = start();
        // Blank lines are skipped, and each call waits for its reply before the next line is sent.
        for (String message : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (!message.isBlank()) System.out.println(call(activity, message));
        }
        // Every paired device shares one socket, so this shows all bytes written to any Bluetooth
        // printer.
        System.out.println("Bluetooth printer received: " + hex(printed.toByteArray()));
    }

    static MainActivity start() {
        // Gives the shadow a current WebView package that has a version, for code that reads it
        // while the activity starts.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // A new activity's WebView has evaluated nothing yet, so null matches until its first
        // reply.
        lastReply = null;
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Pairs the printers in "ADDRESS=NAME,..." and grants BLUETOOTH_CONNECT. */
    static ShadowBluetoothAdapter bluetooth(String bonded) {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // A LinkedHashSet keeps the given order, which the listing test's indexes depend on.
        Set<BluetoothDevice> devices = new LinkedHashSet<>();
        // Worked example: "AA:..=TM-P20,11:..= " gives two devices, one named "TM-P20" and one
        // named " ". An entry without "=" gets a null name, and the split limit of 2 keeps any
        // later "=" in the name.
        for (String printer : bonded.split(",")) {
            if (printer.isEmpty()) continue;
            String[] addressAndName = printer.split("=", 2);
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(addressAndName[0]);
            shadowOf(device).setName(addressAndName.length > 1 ? addressAndName[1] : null);
            devices.add(device);
        }
        ShadowBluetoothAdapter adapter = shadowOf(application.getSystemService(BluetoothManager.class).getAdapter());
        adapter.setBondedDevices(devices);
        adapter.setEnabled(true);
        return adapter;
    }

    /** Robolectric hands every paired device one socket: this records what is written to it. */
    static ByteArrayOutputStream bluetoothPrinter() throws Exception {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // The address and UUID are throwaways; per the shared-socket rule above, setting the
        // output stream here applies to every paired device.
        shadowOf(ShadowBluetoothDevice.newInstance("00:00:00:00:00:00").createRfcommSocketToServiceRecord(UUID.randomUUID()))
            .setOutputStream(new PipedOutputStream() {
                @Override
                public void write(byte[] bytes, int offset, int length) {
                    received.write(bytes, offset, length);
                }
            });
        return received;
    }

    static JSONObject call(MainActivity activity, String message) throws Exception {
        send(activity, message);
        return awaitReply(activity);
    }

    /** Posts a message as Capacitor's JavaScript does, with the next callbackId. */
    static void send(MainActivity activity, String message) throws Exception {
        // The first message gets callbackId "1"; a message with no options is posted without them.
        JSONObject posted = new JSONObject(message).put("callbackId", String.valueOf(++lastCallbackId));
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge")).postMessage(posted.toString());
    }

    /** Waits for the next window.Capacitor.fromNative(...) that the bridge sends to the WebView. */
    static JSONObject awaitReply(MainActivity activity) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        // Sleeping and idling the main looper lets work the bridge posted to the main thread run,
        // including the evaluation that carries the reply.
        long deadline = System.currentTimeMillis() + 30000;
        while (shadowOf(webView).getLastEvaluatedJavascript() == lastReply) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("No reply from the bridge");
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        lastReply = shadowOf(webView).getLastEvaluatedJavascript();
        // Worked example: "window.Capacitor.fromNative({...})" loses its prefix and its final
        // character and leaves "{...}", so the reply must end exactly in ")".
        return new JSONObject(lastReply.substring(REPLY_PREFIX.length(), lastReply.length() - 1));
    }

    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        // The x conversion treats a negative byte as unsigned, so (byte) -1 prints as "ff".
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
