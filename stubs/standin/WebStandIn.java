/*
 * Stand-in for the two web services the app calls and these machines cannot reach, for tests and
 * for a person trying the app (JDK only, listens on 127.0.0.1; the app's URLs reach it through
 * the JVM's proxy settings http.proxyHost=127.0.0.1 and http.proxyPort=<port>):
 *  - POST /glm/mmap, the cell-location server: a small working replacement that reads the binary
 *    request as the app writes it, looks (mcc, mnc, lac, cid) up in a CSV cell table
 *    (cells.csv beside this file: mcc,mnc,lac,cid,latitude,longitude,range; '#' starts a comment)
 *    and answers result 0 with latitude and longitude x 1e6 and the range, or result 1 for a cell
 *    it does not know;
 *  - GET /maps/api/staticmap, the static map renderer: a plain stand-in answering a solid-colour
 *    PNG of the requested size (size=WxH), drawing no map.
 * Start: java -cp target/classes standin.WebStandIn [port] [cells.csv]
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class WebStandIn implements Closeable {

    private static final Pattern SIZE = Pattern.compile("(?:^|&)size=(\\d{1,4})x(\\d{1,4})(?:&|$)");
    private static final int MAP_COLOUR = 0xA8C8E8;

    /** cell key "mcc,mnc,lac,cid" to {latitude x 1e6, longitude x 1e6, range} */
    private final Map<String, int[]> cells = new HashMap<>();
    private final ServerSocket server;

    /** Listens on 127.0.0.1:port (0 picks a free port) with the cells of the given CSV file. */
    public WebStandIn(int port, File cellTable) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(cellTable), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\s*,\\s*");
                cells.put(f[0] + "," + f[1] + "," + f[2] + "," + f[3], new int[] {
                        (int) Math.round(Double.parseDouble(f[4]) * 1e6),
                        (int) Math.round(Double.parseDouble(f[5]) * 1e6),
                        Integer.parseInt(f[6])});
            }
        }
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "WebStandIn");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            final Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                return;
            }
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try (Socket s = socket) {
                        serve(s.getInputStream(), s.getOutputStream());
                    } catch (IOException | RuntimeException e) {
                        System.err.println("WebStandIn: " + e);
                    }
                }
            }, "WebStandIn-exchange");
            t.setDaemon(true);
            t.start();
        }
    }

    /** One HTTP/1.1 exchange; the connection closes after the answer. */
    private void serve(InputStream in, OutputStream out) throws IOException {
        String requestLine = readLine(in);
        if (requestLine == null) {
            return;
        }
        int contentLength = 0;
        for (String header; (header = readLine(in)) != null && !header.isEmpty(); ) {
            if (header.toLowerCase().startsWith("content-length:")) {
                contentLength = Integer.parseInt(header.substring(15).trim());
            }
        }
        byte[] body = new byte[contentLength];
        new DataInputStream(in).readFully(body);

        String[] parts = requestLine.split(" ");
        String target = parts.length > 1 ? parts[1] : "";
        // a proxy request names the whole URL: keep path and query
        if (target.startsWith("http://")) {
            int slash = target.indexOf('/', 7);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        String query = q < 0 ? "" : target.substring(q + 1);

        if (path.equals("/glm/mmap") && parts[0].equals("POST")) {
            answer(out, 200, "application/binary", cellLocation(body));
        } else if (path.equals("/maps/api/staticmap") && parts[0].equals("GET")) {
            Matcher size = SIZE.matcher(query);
            if (size.find() && Integer.parseInt(size.group(1)) > 0 && Integer.parseInt(size.group(2)) > 0) {
                answer(out, 200, "image/png", map(Integer.parseInt(size.group(1)), Integer.parseInt(size.group(2))));
            } else {
                answer(out, 400, "text/plain", "size=WxH needed\n".getBytes(StandardCharsets.US_ASCII));
            }
        } else {
            answer(out, 404, "text/plain", ("no " + parts[0] + " " + path + " here\n").getBytes(StandardCharsets.US_ASCII));
        }
    }

    /** Reads the request as the app's WriteData writes it; answers as its doInBackground reads. */
    private byte[] cellLocation(byte[] request) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
        in.readShort();     // 0x15
        in.readLong();      // 0
        in.readUTF();       // language
        in.readUTF();       // platform
        in.readUTF();       // version
        in.readUTF();       // "Web"
        in.readByte();      // 27
        in.readInt();
        in.readInt();
        in.readInt();       // 3
        in.readUTF();       // ""
        int cid = in.readInt();
        int lac = in.readInt();
        int mnc = in.readInt();
        int mcc = in.readInt();

        int[] cell = cells.get(mcc + "," + mnc + "," + lac + "," + cid);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);  // version
        out.writeByte(0);
        if (cell == null) {
            out.writeInt(1);
        } else {
            out.writeInt(0);
            out.writeInt(cell[0]);
            out.writeInt(cell[1]);
            out.writeInt(cell[2]);
            out.writeInt(0);
        }
        out.flush();
        return bytes.toByteArray();
    }

    private static byte[] map(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, MAP_COLOUR);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void answer(OutputStream out, int code, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : code == 400 ? " Bad Request" : " Not Found") + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c == -1) {
                return line.length() == 0 ? null : line.toString();
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    /** java -cp target/classes standin.WebStandIn [port, 0 picks one] [cells.csv] */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File table = new File(args.length > 1 ? args[1] : "stubs/standin/cells.csv");
        WebStandIn standIn = new WebStandIn(port, table);
        System.out.println("WebStandIn listening on 127.0.0.1:" + standIn.getPort() + " with the cells of " + table
                + "; give the app -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + standIn.getPort());
        Thread.currentThread().join();
    }
}
