/*
 * Capacitor plugin that lists paired Bluetooth devices, opens an RFCOMM socket to one of them and
 * streams base64-decoded bytes over it in flushed chunks. connect publishes the socket and device
 * into two shared volatile fields only after a successful connect, writeBase64 uses that socket,
 * and closeSocketQuietly clears both fields. connect, writeBase64, disconnect and shutdown run on
 * one worker thread in call order, while listBondedDevices and getStatus run on the calling
 * thread. Rejections carry a Dutch user message plus a fixed code string such as
 * printer_not_paired, timeout or write_failed.
 */
package sr.parkpay.enforcement;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@CapacitorPlugin(
    name = "BluetoothEscpos",
    permissions = @Permission(
        alias = "bluetoothConnect",
        strings = { Manifest.permission.BLUETOOTH_CONNECT }
    )
)
public class BluetoothEscposPlugin extends Plugin {
    // Standard Serial Port Profile UUID, used for the RFCOMM socket unless the call passes its own
    // sppUuid.
    private static final String DEFAULT_SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";

    // One worker thread runs connects, writes and disconnects in queue order. Each task waits for
    // its own inner thread, so a write never overlaps a connect on the shared socket.
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    // Set only after a connect succeeds and nulled by closeSocketQuietly; volatile so that
    // getStatus on another thread sees the worker's latest value.
    private volatile BluetoothSocket socket;
    // Written and cleared together with socket; getStatus reads it for the id and name fields.
    private volatile BluetoothDevice connectedDevice;

    @PluginMethod
    public void listBondedDevices(PluginCall call) {
        // On false the call has already been rejected or handed to the permission flow, so nothing
        // more may be done with it here.
        if (!ensureBluetoothReady(call)) return;

        try {
            BluetoothAdapter adapter = getAdapter();
            // Without BLUETOOTH_CONNECT this can throw SecurityException, which the catch below
            // turns into permission_denied.
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            JSArray devices = new JSArray();
            for (BluetoothDevice device : bonded) {
                JSObject item = new JSObject();
                // The hardware address is the id returned to the caller and the exact key connect
                // matches against.
                String address = device.getAddress();
                item.put("id", address);
                item.put("name", safeName(device));
                item.put("maskedId", maskAddress(address));
                devices.put(item);
            }

            JSObject result = new JSObject();
            result.put("devices", devices);
            call.resolve(result);
        } catch (SecurityException error) {
            call.reject("Bluetoothpermissie is geweigerd.", "permission_denied");
        }
    }

    @PluginMethod
    public void connect(PluginCall call) {
        if (!ensureBluetoothReady(call)) return;

        String deviceId = call.getString("deviceId", "");
        String sppUuid = call.getString("sppUuid", DEFAULT_SPP_UUID);
        // The timeout has a floor of 1000 ms: a request of 200 becomes 1000, and a missing value
        // becomes 10000.
        int connectTimeoutMs = Math.max(1000, call.getInt("connectTimeoutMs", 10000));

        // A blank id such as "  " is rejected here, before any work is queued.
        if (deviceId == null || deviceId.trim().isEmpty()) {
            call.reject("Printer niet gekoppeld.", "printer_not_paired");
            return;
        }

        executor.execute(() -> {
            try {
                // Any earlier socket is closed first, so a failed or timed-out connect leaves the
                // plugin disconnected rather than still on the old printer.
                closeSocketQuietly();
                BluetoothAdapter adapter = getAdapter();
                BluetoothDevice matchedDevice = null;

                // Only paired devices are searched, with an exact, case-sensitive match on the
                // address string.
                for (BluetoothDevice device : adapter.getBondedDevices()) {
                    if (device.getAddress().equals(deviceId)) {
                        matchedDevice = device;
                        break;
                    }
                }

                if (matchedDevice == null) {
                    call.reject("Printer is niet gekoppeld in Android-instellingen.", "printer_not_paired");
                    return;
                }

                BluetoothSocket nextSocket = matchedDevice.createRfcommSocketToServiceRecord(UUID.fromString(sppUuid));
                // The blocking connect runs on its own thread so it can be abandoned after the timeout.
                ExecutorService connectExecutor = Executors.newSingleThreadExecutor();
                Future<?> connectFuture = connectExecutor.submit(() -> {
                    try {
                        nextSocket.connect();
                    } catch (IOException error) {
                        // A failed socket is never published, so it is closed here.
                        try {
                            nextSocket.close();
                        } catch (IOException ignored) {
                        }
                        // Wrapping lets the Runnable rethrow; get then raises ExecutionException,
                        // which the final catch reports as connection_failed.
                        throw new RuntimeException(error);
                    }
                });

                try {
                    // Blocks the plugin worker for up to connectTimeoutMs, so writes queued
                    // meanwhile wait behind it.
                    connectFuture.get(connectTimeoutMs, TimeUnit.MILLISECONDS);
                } catch (TimeoutException timeout) {
                    // Closing the socket aborts the blocked RFCOMM connect; cancel only interrupts
                    // the helper thread.
                    connectFuture.cancel(true);
                    try {
                        nextSocket.close();
                    } catch (IOException ignored) {
                    }
                    call.reject("Verbinding met de printer duurde te lang.", "timeout");
                    return;
                } finally {
                    // Ends the one-off helper thread on every path, success included.
                    connectExecutor.shutdownNow();
                }

                // Reached only after get returned normally, so the socket being published has
                // connected.
                socket = nextSocket;
                connectedDevice = matchedDevice;

                JSObject result = new JSObject();
                result.put("connected", true);
                result.put("deviceId", matchedDevice.getAddress());
                result.put("maskedId", maskAddress(matchedDevice.getAddress()));
                result.put("name", safeName(matchedDevice));
                call.resolve(result);
            } catch (IllegalArgumentException error) {
                call.reject("Printer niet gevonden.", "printer_not_found");
            } catch (SecurityException error) {
                call.reject("Bluetoothpermissie is geweigerd.", "permission_denied");
            } catch (Exception error) {
                closeSocketQuietly();
                call.reject("Verbinding met de printer is mislukt.", "connection_failed");
            }
        });
    }

    @PluginMethod
    public void writeBase64(PluginCall call) {
        // Decoding happens before queueing, so bad data is rejected at once; empty data decodes to
        // zero bytes and resolves with bytesWritten 0 when connected.
        String data = call.getString("data", "");
        // Floors of 64 bytes and 1000 ms: a chunkSizeBytes of 10 becomes 64.
        int chunkSizeBytes = Math.max(64, call.getInt("chunkSizeBytes", 512));
        int writeTimeoutMs = Math.max(1000, call.getInt("writeTimeoutMs", 15000));

        final byte[] bytes;
        try {
            bytes = Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException error) {
            call.reject("De printdata is ongeldig.", "invalid_escpos_data");
            return;
        }

        executor.execute(() -> {
            // Checked on the worker, so a connect queued before this write has finished.
            if (socket == null || !socket.isConnected()) {
                call.reject("Printer is niet verbonden.", "connection_lost");
                return;
            }

            ExecutorService writeExecutor = Executors.newSingleThreadExecutor();
            // The write runs on its own thread so the worker can stop waiting after writeTimeoutMs
            // instead of blocking on the output stream.
            Future<Integer> writeFuture = writeExecutor.submit(() -> {
                OutputStream output = socket.getOutputStream();
                int offset = 0;
                while (offset < bytes.length) {
                    // Example: 1300 bytes at 512 per chunk go out as 512, 512 and 276, each
                    // flushed before the next.
                    int end = Math.min(offset + chunkSizeBytes, bytes.length);
                    output.write(bytes, offset, end - offset);
                    output.flush();
                    offset = end;
                }
                // Reports the full length, since each write either sends its whole range or
                // throws.
                return bytes.length;
            });

            try {
                int bytesWritten = writeFuture.get(writeTimeoutMs, TimeUnit.MILLISECONDS);
                JSObject result = new JSObject();
                result.put("bytesWritten", bytesWritten);
                // Re-read because the connection may have dropped while the data was sent.
                result.put("connected", socket != null && socket.isConnected());
                call.resolve(result);
            } catch (TimeoutException timeout) {
                // After a timeout the connection is torn down, so later writes fail at once with
                // connection_lost until a new connect.
                writeFuture.cancel(true);
                closeSocketQuietly();
                call.reject("Verzenden naar de printer duurde te lang.", "timeout");
            } catch (Exception error) {
                // Any write error, which arrives wrapped in ExecutionException, also drops the
                // connection.
                closeSocketQuietly();
                call.reject("Verzenden naar de printer is mislukt.", "write_failed");
            } finally {
                writeExecutor.shutdownNow();
            }
        });
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        // Always resolves with connected false, even when nothing was connected. Queued behind any
        // connect or write, so a connect still running can't publish its socket after it.
        executor.execute(() -> {
            closeSocketQuietly();
            JSObject result = new JSObject();
            result.put("connected", false);
            call.resolve(result);
        });
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        JSObject result = new JSObject();
        // No permission or adapter check here; a missing adapter simply reports bluetoothEnabled
        // false.
        BluetoothAdapter adapter = getAdapter();
        result.put("bluetoothEnabled", adapter != null && adapter.isEnabled());
        // Each field is read once: the worker may clear them while this runs.
        BluetoothSocket current = socket;
        BluetoothDevice device = connectedDevice;
        result.put("connected", current != null && current.isConnected());
        // The device fields appear only while a device is set; a SecurityException skips the
        // remaining ones, but the status still resolves.
        if (device != null) {
            try {
                result.put("deviceId", device.getAddress());
                result.put("maskedId", maskAddress(device.getAddress()));
                result.put("name", safeName(device));
            } catch (SecurityException ignored) {
            }
        }
        call.resolve(result);
    }

    // Checks in order: adapter present, adapter switched on, then the runtime BLUETOOTH_CONNECT
    // grant on API 31 and above. Older versions need no grant here.
    private boolean ensureBluetoothReady(PluginCall call) {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) {
            call.reject("Bluetooth is niet beschikbaar op dit apparaat.", "bluetooth_unavailable");
            return false;
        }
        if (!adapter.isEnabled()) {
            call.reject("Bluetooth staat uit.", "bluetooth_disabled");
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // Hands the call to Capacitor's permission flow, which later passes the same call to
            // bluetoothPermissionCallback.
            requestPermissionForAlias("bluetoothConnect", call, "bluetoothPermissionCallback");
            return false;
        }
        return true;
    }

    @PermissionCallback
    private void bluetoothPermissionCallback(PluginCall call) {
        // The original action is never resumed, even after a grant; the call is rejected so the
        // caller repeats it.
        if (getPermissionState("bluetoothConnect") == PermissionState.GRANTED) {
            call.reject("Bluetoothpermissie is verleend. Probeer de actie opnieuw.", "permission_retry_required");
        } else {
            call.reject("Bluetoothpermissie is geweigerd.", "permission_denied");
        }
    }

    private BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // Falls back to the static default adapter when the system service is missing. Either path
        // may give null, which ensureBluetoothReady and getStatus check.
        return manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
    }

    private String safeName(BluetoothDevice device) {
        try {
            String name = device.getName();
            // A null, blank or unreadable name becomes the generic label "Bluetoothprinter".
            return name == null || name.trim().isEmpty() ? "Bluetoothprinter" : name;
        } catch (SecurityException error) {
            return "Bluetoothprinter";
        }
    }

    // Example: "AA:BB:CC:DD:EE:FF" compacts to "AABBCCDDEEFF" and becomes "AA:**:**:EEFF". Null or
    // fewer than 5 characters gives "Onbekend", and fewer than 6 characters once colons are
    // removed gives "***".
    private String maskAddress(String address) {
        if (address == null || address.length() < 5) return "Onbekend";
        String compact = address.replace(":", "");
        if (compact.length() < 6) return "***";
        return compact.substring(0, 2) + ":**:**:" + compact.substring(compact.length() - 4);
    }

    @Override
    protected void handleOnDestroy() {
        // Queued behind any connect or write, so nothing stays open after it; the worker then ends.
        executor.execute(this::closeSocketQuietly);
        // shutdown still runs the close task queued just before it, then lets the worker end.
        executor.shutdown();
    }

    private void closeSocketQuietly() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        } finally {
            // The fields are cleared in finally, so even a failing close leaves the plugin
            // reporting disconnected.
            socket = null;
            connectedDevice = null;
        }
    }
}
