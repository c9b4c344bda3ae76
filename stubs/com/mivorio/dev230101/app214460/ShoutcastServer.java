package com.mivorio.dev230101.app214460;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Stand-in for a SHOUTcast v1 stream server, which is not part of this build. It listens on
 * 127.0.0.1, streams one file over and over to each listener at its bitrate, and answers a
 * browser's GET /7.html with its own live figures in the v1 line format: current listeners,
 * status (1 while the file can be read), peak, maximum and unique listeners, bitrate and song
 * title (the file's name without its extension). Any other request is a listener, as on the real
 * server. Start it with: java -cp target/classes com.mivorio.dev230101.app214460.ShoutcastServer
 * PORT FILE
 */
public class ShoutcastServer implements Runnable, Closeable {

    static final int MAX_LISTENERS = 32;
    /** In kilobits per second. */
    static final int BITRATE = 128;

    private final ServerSocket serverSocket;
    private final File file;
    private final String songTitle;
    private final Set<String> listenerAddresses = new HashSet<String>();
    private int currentListeners;
    private int peakListeners;

    /**
     * Port 0 takes a free port.
     */
    ShoutcastServer(int port, File file) throws IOException {
        this.file = file;
        String name = file.getName();
        songTitle = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        ShoutcastServer server = new ShoutcastServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Streaming " + args[1] + " on http://127.0.0.1:" + server.getPort() + "/");
        server.run();
    }

    int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Accepts connections until closed, each served on its own thread.
     */
    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                });
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void serve(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            if (request == null)
                return;
            String agent = "";
            String line;
            // Only the User-Agent header is read, so a listener asking for in-stream titles with
            // Icy-MetaData: 1 gets plain audio and no icy-metaint header here, unlike a real
            // SHOUTcast server, which answers that request with icy-metaint and inserts the song
            // title into the audio at that byte interval.
            while ((line = in.readLine()) != null && line.length() > 0) {
                if (line.toLowerCase(Locale.US).startsWith("user-agent:"))
                    agent = line.substring(11);
            }
            String[] parts = request.split(" ");
            if (parts.length > 1 && parts[1].equals("/7.html") && agent.contains("Mozilla"))
                sendStatistics(socket.getOutputStream());
            else
                stream(socket.getInetAddress().getHostAddress(), socket.getOutputStream());
        } catch (IOException e) {
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private void sendStatistics(OutputStream out) throws IOException {
        String figures;
        synchronized (this) {
            figures = currentListeners + "," + (file.canRead() ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS
                    + "," + listenerAddresses.size() + "," + BITRATE + "," + songTitle;
        }
        byte[] page = ("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + figures
                + "</body></html>").getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + page.length
                + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(page);
        out.flush();
    }

    /**
     * Sends the file a tenth of a second's worth at a time until the listener leaves.
     */
    private void stream(String address, OutputStream out) throws IOException {
        synchronized (this) {
            if (currentListeners >= MAX_LISTENERS) {
                out.write("ICY 400 Server Full\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(address);
        }
        try {
            String type = URLConnection.guessContentTypeFromName(file.getName());
            out.write(("ICY 200 OK\r\nicy-name: " + songTitle + "\r\nicy-br: " + BITRATE + "\r\ncontent-type: "
                    + (type != null ? type : "audio/mpeg") + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            byte[] chunk = new byte[BITRATE * 1000 / 8 / 10];
            while (true) {
                try (InputStream in = new FileInputStream(file)) {
                    int count;
                    do {
                        count = in.read(chunk);
                        if (count > 0) {
                            out.write(chunk, 0, count);
                            out.flush();
                        }
                        Thread.sleep(100);
                    } while (count != -1);
                }
            }
        } catch (InterruptedException e) {
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }
}
