// Stand-in for the internet backgammon server, so that the MIDlet can be tried on this machine.
// It is not the game server and plays no game: it listens on 127.0.0.1, takes one client at a
// time, greets it with "login:" (no line end), prints each line the client sends, and sends each
// line typed on standard input to the client, ended with CR LF. Whoever runs it types the
// server's lines. Run: java stubs/ServerStandIn.java [port]   (port 4321 by default)

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ServerStandIn {

    /** The connected client's stream, null while none is connected. */
    private static volatile OutputStream client;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4321;
        Thread typing = new Thread(ServerStandIn::forwardTyping);
        typing.setDaemon(true);
        typing.start();

        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            System.out.println("listening on 127.0.0.1:" + port);
            while (true) {
                try (Socket socket = server.accept()) {
                    System.out.println("* client connected");
                    OutputStream out = socket.getOutputStream();
                    send(out, "login:");
                    client = out;
                    BufferedReader in = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                    for (String line; (line = in.readLine()) != null; ) {
                        System.out.println("< " + line);
                    }
                } catch (IOException e) {
                    System.out.println("* " + e);
                }
                client = null;
                System.out.println("* client gone");
            }
        }
    }

    /** Sends each typed line to the connected client. */
    private static void forwardTyping() {
        BufferedReader typed = new BufferedReader(new InputStreamReader(System.in));
        try {
            for (String line; (line = typed.readLine()) != null; ) {
                OutputStream out = client;
                if (out == null) {
                    System.out.println("* no client");
                } else {
                    send(out, line + "\r\n");
                }
            }
        } catch (IOException e) {
            System.out.println("* " + e);
        }
    }

    private static synchronized void send(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }
}
