// Stand-in for a network ticket printer (ESC/POS over raw TCP), for runs of the start example:
// listens on 127.0.0.1 at the port given on its command line, accepts one connection after
// another and prints, in hex, every byte it receives.
// Run: java stubs/NetworkPrinter.java 9100
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class NetworkPrinter {
    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Listening on 127.0.0.1:" + server.getLocalPort());
            while (true) {
                try (Socket client = server.accept(); InputStream input = client.getInputStream()) {
                    System.out.println("Connected: " + client.getRemoteSocketAddress());
                    byte[] buffer = new byte[4096];
                    // Only ever reads, unlike an ESC/POS printer, which answers status requests
                    // such as DLE EOT with a status byte.
                    for (int read; (read = input.read(buffer)) > 0; ) {
                        StringBuilder hex = new StringBuilder();
                        for (int i = 0; i < read; i++) hex.append(String.format("%02x", buffer[i]));
                        System.out.println("Received " + read + " bytes: " + hex);
                    }
                    System.out.println("Disconnected");
                }
            }
        }
    }
}
