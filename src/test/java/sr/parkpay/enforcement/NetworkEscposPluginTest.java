/*
 * Tests the NetworkEscpos plugin through the bridge against a real loopback ServerSocket that
 * plays the printer. The socket takes a free port from the OS and is closed after each test. Its
 * backlog of one lets the plugin's connect succeed without accept() being called, so only the
 * printing test has to accept and read.
 */
package sr.parkpay.enforcement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class NetworkEscposPluginTest {
    private final MainActivity activity = WebLayerExample.start();
    /**
     * A field initializer that can throw IOException makes Java require every constructor to
     * declare it, which is why the empty constructor below exists.
     */
    private final ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());

    public NetworkEscposPluginTest() throws Exception {
    }

    @After
    public void closePrinter() throws Exception {
        printer.close();
    }

    private JSONObject network(String method, String options) throws Exception {
        return WebLayerExample.call(activity, "{pluginId: 'NetworkEscpos', methodName: '" + method + "', options: " + options + "}");
    }

    private JSONObject connect(int port) throws Exception {
        return network("connect", "{ipAddress: '127.0.0.1', port: " + port + "}");
    }

    private static String errorCode(JSONObject reply) throws Exception {
        assertFalse(reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("code");
    }

    @Test
    public void connectsToAPrinterOnTheNetwork() throws Exception {
        JSONObject data = connect(printer.getLocalPort()).getJSONObject("data");

        assertTrue(data.getBoolean("connected"));
        assertEquals("127.0.0.1", data.getString("ipAddress"));
        assertEquals(printer.getLocalPort(), data.getInt("port"));
    }

    @Test
    public void printsTheDecodedBytesInOrderAcrossChunks() throws Exception {
        // The accept and read run on another thread because readAllBytes blocks until the plugin
        // closes its socket.
        CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> {
            try (Socket peer = printer.accept(); InputStream input = peer.getInputStream()) {
                return input.readAllBytes();
            } catch (Exception error) {
                throw new RuntimeException(error);
            }
        });
        // The values 0 to 255 wrap through the cast, so any lost or reordered chunk shows in the
        // final comparison.
        byte[] ticket = new byte[1300];
        for (int i = 0; i < ticket.length; i++) ticket[i] = (byte) i;
        connect(printer.getLocalPort());

        JSONObject data = network("writeBase64", "{data: '" + Base64.getEncoder().encodeToString(ticket) + "'}").getJSONObject("data");
        // Disconnecting closes the plugin's socket and ends readAllBytes; without it
        // received.get() would never return.
        network("disconnect", "{}");

        assertEquals(1300, data.getInt("bytesWritten"));
        assertTrue(data.getBoolean("connected"));
        assertArrayEquals(ticket, received.get());
    }

    @Test
    public void reportsStatusWhileConnectedAndAfterDisconnect() throws Exception {
        connect(printer.getLocalPort());

        JSONObject connected = network("getStatus", "{}").getJSONObject("data");
        JSONObject disconnected = network("disconnect", "{}").getJSONObject("data");
        JSONObject after = network("getStatus", "{}").getJSONObject("data");

        assertTrue(connected.getBoolean("connected"));
        assertEquals("127.0.0.1", connected.getString("ipAddress"));
        assertEquals(printer.getLocalPort(), connected.getInt("port"));
        assertFalse(disconnected.getBoolean("connected"));
        assertFalse(after.getBoolean("connected"));
        assertFalse(after.has("ipAddress"));
        assertFalse(after.has("port"));
    }

    @Test
    public void rejectsAnEmptyAddressOrAPortOutOfRange() throws Exception {
        // A blank ipAddress is rejected, even with no port given.
        assertEquals("invalid_network_config", errorCode(network("connect", "{ipAddress: ' '}")));
        // Ports 0 and 65536 are both rejected, so only 1 to 65535 pass.
        assertEquals("invalid_network_config", errorCode(connect(0)));
        assertEquals("invalid_network_config", errorCode(connect(65536)));
    }

    @Test
    public void rejectsAClosedPort() throws Exception {
        printer.close();

        // getLocalPort still gives the bound port after close, so the connect aims at a port that
        // nothing listens on.
        assertEquals("connection_refused", errorCode(connect(printer.getLocalPort())));
    }

    @Test
    public void rejectsPrintingWhenNotConnectedOrWithDataThatIsNotBase64() throws Exception {
        assertEquals("connection_lost", errorCode(network("writeBase64", "{data: 'G0A='}")));

        connect(printer.getLocalPort());
        assertEquals("invalid_escpos_data", errorCode(network("writeBase64", "{data: 'not base64!'}")));

        network("disconnect", "{}");
        // After disconnect a write fails exactly as it does before any connect.
        assertEquals("connection_lost", errorCode(network("writeBase64", "{data: 'G0A='}")));
    }
}
