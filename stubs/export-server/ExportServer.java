/*
 * STAND-IN: a plain stand-in for the export server, the separate renderer that turns a bound
 * report into HTML, PDF, XLS and the rest. It renders nothing: it speaks the export server's
 * socket protocol as SocketExporter uses it, so the library's exports can run.
 *
 * Start it by itself, on loopback:  java stubs/export-server/ExportServer.java [port]
 * The port defaults to 5309, the Port default of MREngine.prop.
 *
 * A request is a command and its fields, each ended by the marker, until the client half-closes:
 *   SendData          path, options, user, password, then the report bytes. Answer: "End", the
 *                     page count as 4 bytes little-endian, then a zip whose one entry, named after
 *                     the target file's name, holds the bytes it was sent.
 *   GetHTMLExportStr  path, start. Answer: a short HTML text built from them.
 *   CreateHTMLViewer  six viewer fields. Answer: a short HTML text built from them.
 *   CreatePic         no fields. Answer: a zip with a blank placeholder picture.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

public class ExportServer {

    private static final byte[] MARKER = "---BOUND---".getBytes();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5309;
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("Export server stand-in listening on " + server.getLocalSocketAddress());
        while (true) {
            Socket socket = server.accept();
            try {
                handle(socket);
            } catch (Exception e) {
                System.out.println("Request failed: " + e);
            } finally {
                socket.close();
            }
        }
    }

    private static void handle(Socket socket) throws IOException {
        byte[] request = readAll(socket.getInputStream());
        List<String> fields = new ArrayList<String>();
        int pos = 0;
        int end;
        // SendData has four fields after the command, then the raw report bytes.
        while ((end = indexOf(request, MARKER, pos)) != -1) {
            fields.add(new String(request, pos, end - pos));
            pos = end + MARKER.length;
            if ("SendData".equals(fields.get(0)) && fields.size() == 6) {
                break;
            }
        }
        String command = fields.isEmpty() ? "" : fields.get(0);
        System.out.println("Request: " + command + " " + fields.subList(Math.min(1, fields.size()), fields.size()));
        OutputStream out = socket.getOutputStream();
        if ("SendData".equals(command)) {
            byte[] content = new byte[request.length - pos];
            System.arraycopy(request, pos, content, 0, content.length);
            String path = fields.get(1);
            String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
            out.write("End".getBytes());
            out.write(new byte[]{1, 0, 0, 0});
            ZipOutputStream zip = new ZipOutputStream(out);
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content);
            zip.finish();
        } else if ("GetHTMLExportStr".equals(command)) {
            out.write(("<html><body><p>Exported " + fields.get(2) + " page(s)</p><a href=\"" + fields.get(1)
                    + "\">" + fields.get(1) + "</a></body></html>").getBytes());
        } else if ("CreateHTMLViewer".equals(command)) {
            out.write(("<div class=\"html-viewer\" data-root=\"" + fields.get(1) + "\" data-center=\"" + fields.get(2)
                    + "\" data-report=\"" + fields.get(3) + "\"><iframe src=\"" + fields.get(4)
                    + ".htm\"></iframe><!-- " + fields.get(5) + " | " + fields.get(6) + " --></div>").getBytes());
        } else if ("CreatePic".equals(command)) {
            ZipOutputStream zip = new ZipOutputStream(out);
            zip.putNextEntry(new ZipEntry("blank.png"));
            ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "png", zip);
            zip.finish();
        }
        out.flush();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) != -1) {
            buffer.write(b, 0, n);
        }
        return buffer.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = from; i <= data.length - part.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }
}
