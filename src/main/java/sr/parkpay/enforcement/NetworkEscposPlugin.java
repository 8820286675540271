/*
 * Capacitor plugin that opens a TCP socket to a printer at a host and port and streams
 * base64-decoded bytes to it in flushed chunks. connect publishes the socket, host and port into
 * shared volatile fields, writeBase64 uses the socket, and closeSocketQuietly clears all three.
 * These run on one worker thread in call order, while getStatus reads the fields directly. Connect
 * failures map to distinct codes: timeout, connection_refused, host_unreachable or
 * connection_failed.
 */
package sr.parkpay.enforcement;

import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@CapacitorPlugin(name = "NetworkEscpos")
public class NetworkEscposPlugin extends Plugin {
    /**
     * A single worker thread, so connects, writes and disconnects run one after another in call
     * order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile Socket socket;
    private volatile String connectedHost;
    /**
     * 0 while disconnected; getStatus returns it only while connectedHost is set.
     */
    private volatile int connectedPort;

    @PluginMethod
    public void connect(PluginCall call) {
        String host = call.getString("ipAddress", "");
        // The port defaults to 9100 and must lie in 1 to 65535 before anything is queued; the
        // timeout has a floor of 1000 ms.
        int port = call.getInt("port", 9100);
        int connectTimeoutMs = Math.max(1000, call.getInt("connectTimeoutMs", 7000));

        if (host == null || host.trim().isEmpty()) {
            call.reject("Netwerkprinter vereist een IP-adres.", "invalid_network_config");
            return;
        }

        if (port < 1 || port > 65535) {
            call.reject("Printerpoort moet tussen 1 en 65535 liggen.", "invalid_network_config");
            return;
        }

        executor.execute(() -> {
            try {
                // Drops any earlier connection first, so a failed connect leaves nothing open.
                closeSocketQuietly();
                Socket nextSocket = new Socket();
                // Blocks the worker for up to connectTimeoutMs; surrounding spaces in the host are
                // dropped before connecting.
                nextSocket.connect(new InetSocketAddress(host.trim(), port), connectTimeoutMs);
                // Set only after connect returns, so a write never sees a half-open socket.
                socket = nextSocket;
                connectedHost = host.trim();
                connectedPort = port;

                JSObject result = new JSObject();
                result.put("connected", true);
                result.put("ipAddress", connectedHost);
                result.put("port", connectedPort);
                call.resolve(result);
            } catch (SocketTimeoutException error) {
                closeSocketQuietly();
                call.reject("Printer reageert niet binnen de ingestelde tijd.", "timeout");
            } catch (ConnectException error) {
                closeSocketQuietly();
                call.reject("Printer weigert de verbinding.", "connection_refused");
            } catch (UnknownHostException | NoRouteToHostException error) {
                closeSocketQuietly();
                call.reject("Printer is niet bereikbaar op het netwerk.", "host_unreachable");
            } catch (IOException error) {
                closeSocketQuietly();
                call.reject("Verbinding met de netwerkprinter is mislukt.", "connection_failed");
            }
        });
    }

    @PluginMethod
    public void writeBase64(PluginCall call) {
        String data = call.getString("data", "");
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
            // isConnected stays true after close, so isClosed is checked too.
            if (socket == null || !socket.isConnected() || socket.isClosed()) {
                call.reject("Printer is niet verbonden.", "connection_lost");
                return;
            }

            ExecutorService writeExecutor = Executors.newSingleThreadExecutor();
            Future<Integer> writeFuture = writeExecutor.submit(() -> {
                socket.setSoTimeout(writeTimeoutMs);
                OutputStream output = socket.getOutputStream();
                int offset = 0;
                while (offset < bytes.length) {
                    // Example: 1000 bytes at 512 per chunk go out as 512, then 488, flushed after
                    // each.
                    int end = Math.min(offset + chunkSizeBytes, bytes.length);
                    output.write(bytes, offset, end - offset);
                    output.flush();
                    offset = end;
                }
                return bytes.length;
            });

            try {
                int bytesWritten = writeFuture.get(writeTimeoutMs, TimeUnit.MILLISECONDS);
                JSObject result = new JSObject();
                result.put("bytesWritten", bytesWritten);
                result.put("connected", socket != null && socket.isConnected() && !socket.isClosed());
                call.resolve(result);
            } catch (TimeoutException timeout) {
                // A timeout closes the connection, so later writes get connection_lost until
                // connect is called again.
                writeFuture.cancel(true);
                closeSocketQuietly();
                call.reject("Verzenden naar de printer duurde te lang.", "timeout");
            } catch (ExecutionException error) {
                closeSocketQuietly();
                Throwable cause = error.getCause();
                if (cause instanceof SocketTimeoutException) {
                    call.reject("Verzenden naar de printer duurde te lang.", "timeout");
                } else {
                    call.reject("Verzenden naar de netwerkprinter is mislukt.", "write_failed");
                }
            } catch (Exception error) {
                closeSocketQuietly();
                call.reject("Verzenden naar de netwerkprinter is mislukt.", "write_failed");
            } finally {
                writeExecutor.shutdownNow();
            }
        });
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        // Always resolves with connected false, queued behind any pending connect or write.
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
        // The socket is read once: the worker may clear it while this runs.
        Socket current = socket;
        result.put("connected", current != null && current.isConnected() && !current.isClosed());
        // Host and port are present only from a successful connect until the next close.
        if (connectedHost != null) {
            result.put("ipAddress", connectedHost);
            result.put("port", connectedPort);
        }
        call.resolve(result);
    }

    @Override
    protected void handleOnDestroy() {
        // Queued behind any connect or write, so nothing stays open after it; the worker then ends.
        executor.execute(this::closeSocketQuietly);
        // shutdown still runs the close task queued just before it.
        executor.shutdown();
    }

    private void closeSocketQuietly() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        } finally {
            // Cleared in finally, so a failing close still leaves the plugin reporting
            // disconnected.
            socket = null;
            connectedHost = null;
            connectedPort = 0;
        }
    }
}
