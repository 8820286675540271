/*
 * Starts MainActivity as Android does and sends getStatus to both plugins without options, proving
 * MainActivity registers BluetoothEscpos and NetworkEscpos with the Capacitor bridge. A fresh
 * activity reports neither plugin connected.
 */
package sr.parkpay.enforcement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheBridgeWithBothPluginsReachableFromTheWebLayer() throws Exception {
        MainActivity activity = WebLayerExample.start();

        JSONObject bluetooth = WebLayerExample.call(activity, "{pluginId: 'BluetoothEscpos', methodName: 'getStatus'}");
        JSONObject network = WebLayerExample.call(activity, "{pluginId: 'NetworkEscpos', methodName: 'getStatus'}");

        assertTrue(bluetooth.getBoolean("success"));
        // The reply names the plugin that answered, so the message was not routed to the wrong
        // one.
        assertEquals("BluetoothEscpos", bluetooth.getString("pluginId"));
        assertFalse(bluetooth.getJSONObject("data").getBoolean("connected"));
        assertTrue(network.getBoolean("success"));
        assertFalse(network.getJSONObject("data").getBoolean("connected"));
    }
}
