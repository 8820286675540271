/*
 * Starts the Capacitor bridge activity with both printer plugins registered before super.onCreate
 * builds the bridge.
 */
package sr.parkpay.enforcement;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(BluetoothEscposPlugin.class);
        registerPlugin(NetworkEscposPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
