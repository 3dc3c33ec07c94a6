/*
 * Sends commands to a report server over TCP and returns its replies as strings, page counts or
 * files extracted from zip streams. Each exchange opens a new socket to the shared static
 * serverAddress and port, writes a command name and its fields, each followed by the bound marker,
 * half-closes output to end the request, then reads until the server closes its side. When host
 * lookup fails, the address stays null and every exchange falls back to the local host, storing it
 * in the shared field. Zip entries are written only through entryFile, and the class also saves
 * and loads a snapshot file and schedules cleanup.
 */
package com.sylelin.dataset;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SocketExporter {
    /**
     * Written after the command name and after every field, including the last, so a request with
     * n fields ends with the marker.
     */
    private final static String boundMarker = "---BOUND---";
    private final static String sendDataCommand = "SendData";
    private final static String getHtmlExportCommand = "GetHTMLExportStr";
    private final static String createHtmlViewerCommand = "CreateHTMLViewer";
    private final static String createPicCommand = "CreatePic";
    /**
     * Shared by all exchanges and left null when the lookup below fails; the first exchange then
     * sets it to the local host.
     */
    public static InetAddress serverAddress;
    /**
     * Only the default survives when host lookup throws, because the port assignment after it is
     * then skipped.
     */
    public static int port = 5309;

    static {
        // get server configuration from ServerConfig
        try {
            serverAddress = InetAddress.getByName(ServerConfig.getHost());
            port = ServerConfig.getPort();
        } catch (UnknownHostException e) {
            ReportLog.logException(Messages.UNKNOWN_HOST_ERROR, e);
        }
    }

    /**
     * Sends dataPath and start as decimal text, so start 3 goes out as "3" followed by the marker.
     * Returns the whole reply, or "" when the connection is refused or any step fails, in which
     * case the error is logged.
     */
    public static String GetHTMLExportStr(String dataPath, int start) {
        String htmlStr = "";
        Socket socket = null;
        try {
            if (serverAddress == null) {
                serverAddress = InetAddress.getLocalHost();
            }
            socket = new Socket(serverAddress, port);
            ReportLog.info(Messages.EXPORT_HTML_CONNECTING);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.write(getHtmlExportCommand.getBytes());
            out.write(boundMarker.getBytes());
            ReportLog.info(Messages.EXPORT_HTML_SENDING);
            out.write(dataPath.getBytes());
            out.write(boundMarker.getBytes());
            out.write(String.valueOf(start).getBytes());
            out.write(boundMarker.getBytes());
            out.flush();
            // Ends the request while the read side stays open for the reply.
            socket.shutdownOutput();

            ReportLog.info(Messages.EXPORT_HTML_RECEIVING);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] b = new byte[2048];
            int len = b.length;
            int n;
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // Stops only at -1, which comes once the server closes its side of the connection.
            while ((n = in.read(b, 0, len)) != -1) {
                reply.write(b, 0, n);
            }
            // The whole reply is decoded at once with the platform charset, so a multi-byte
            // character split across two reads stays whole.
            htmlStr = new String(reply.toByteArray());
            socket.shutdownInput();
            ReportLog.info(Messages.EXPORT_HTML_DONE);
            // The finally block closes the socket again; closing an already closed socket has no
            // effect.
            socket.close();
        } catch (ConnectException e) {
            // A refused connection is logged as info and not as an exception, and the method still
            // returns "".
            ReportLog.info(Messages.CONNECT_REFUSED_HTML_EXPORT+ serverAddress +":"+ port);
        } catch(Exception e) {
            ReportLog.logException(Messages.EXPORT_HTML_ERROR, e);
        } finally {
            close(socket);
        }

        return htmlStr;
    }

    /**
     * Sends the six fields in this fixed order. A null argument makes getBytes throw, which the
     * generic catch turns into a logged error and an empty result.
     */
    public static String CreateHTMLViewer(String viewerType, String viewerPath,
            String dataPath, String templatePath,
            String templateName, String language){
        String response = "";
        Socket socket = null;
        try {
            if(serverAddress == null) {
                serverAddress = InetAddress.getLocalHost();
            }
            socket = new Socket(serverAddress, port);
            ReportLog.info(Messages.VIEWER_CONNECTING);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.write(createHtmlViewerCommand.getBytes());
            out.write(boundMarker.getBytes());
            ReportLog.info(Messages.VIEWER_SENDING);
            out.write(viewerType.getBytes());
            out.write(boundMarker.getBytes());
            out.write(viewerPath.getBytes());
            out.write(boundMarker.getBytes());
            out.write(dataPath.getBytes());
            out.write(boundMarker.getBytes());
            out.write(templatePath.getBytes());
            out.write(boundMarker.getBytes());
            out.write(templateName.getBytes());
            out.write(boundMarker.getBytes());
            out.write(language.getBytes());
            out.write(boundMarker.getBytes());

            out.flush();
            socket.shutdownOutput();

            ReportLog.info(Messages.VIEWER_RECEIVING);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] b = new byte[2048];
            int len = b.length;
            int n;
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            while ((n = in.read(b, 0, len)) != -1) {
                reply.write(b, 0, n);
            }
            response = new String(reply.toByteArray());
            socket.shutdownInput();
            socket.close();
            ReportLog.info(Messages.VIEWER_DONE);
        } catch (java.net.ConnectException e) {
            ReportLog.info(Messages.CONNECT_REFUSED_VIEWER + serverAddress +":"+ port);
        }catch (Exception e) {
            // Generic failures log the refused-connection text as well as the exception.
            ReportLog.info(Messages.CONNECT_REFUSED_VIEWER + serverAddress +":"+ port);
            ReportLog.logException(Messages.CREATE_VIEWER_ERROR, e);
        } finally {
            close(socket);
        }

        return response;
    }

    /**
     *
     * @param path target file path; exported files are written to its folder
     * @param content file content
     * @param exportType export type
     * @return the exported page count, or -1 on failure
     */
    public static int ExportFile(java.lang.String path, byte[] content, java.lang.String exportType,
            java.lang.String pdfPassword, java.lang.String headerFooter) {
        // Stays -1 unless the End signal and its page count are read; a refused connection also
        // leaves it at -1.
        int pages = -1;
        try {
            if (serverAddress == null) {
                serverAddress = InetAddress.getLocalHost();
            }
            ReportLog.info("Connecting to: " + serverAddress.getHostAddress() + ":" + port);

            // This socket is closed by the inner finally, since the outer catches do not see it.
            Socket socket = new Socket(serverAddress, port);
            try {
                OutputStream out = socket.getOutputStream();

                // The header is built as one string; unlike the other exchanges, a null
                // pdfPassword or headerFooter is appended as the text "null" instead of failing.
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append(sendDataCommand);
                stringBuffer.append(boundMarker);
                stringBuffer.append(path);
                stringBuffer.append(boundMarker);
                stringBuffer.append(exportType);
                stringBuffer.append(boundMarker);
                stringBuffer.append(pdfPassword);
                stringBuffer.append(boundMarker);
                stringBuffer.append(headerFooter);
                stringBuffer.append(boundMarker);

                ReportLog.info("Writing commands...");
                out.write(stringBuffer.toString().getBytes());

                ReportLog.info("Writing Data. Length:" + content.length);
                // The content follows the last marker with no length prefix; only the half-close
                // below marks its end.
                out.write(content);

                socket.shutdownOutput();

                DataInputStream inputStream = new DataInputStream(socket.getInputStream());
                int len = 3;
                byte[] b = new byte[3];
                // "Out" means wait 100 ms and read the next signal, with no limit on how many
                // times; "End" is followed by the page count and a zip stream; any other signal
                // throws, so the method returns -1.
                while (true) {
                    // Each server signal is exactly three ASCII bytes, which may arrive over several
                    // reads; an end of stream before all three aborts the export with an
                    // EOFException, which makes the method return -1.
                    inputStream.readFully(b, 0, len);
                    String signal = new String(b);
                    if ("End".equals(signal)) {
                        // Printed to standard output in addition to the log.
                        System.out.println(signal + "[in if]");
                        // copy files to file system
                        byte[] pagesBytes = new byte[4];
                        // get page count (little-endian)
                        ReportLog.info("Reading Page Count...");
                        inputStream.readFully(pagesBytes);
                        // Assembles a little-endian int from the four bytes after "End"; only the
                        // top byte keeps its sign, so bytes 01 00 00 00 give 1 and 00 00 00 80
                        // give Integer.MIN_VALUE.
                        pages = (pagesBytes[3] << 24) + ((pagesBytes[2] & 0xFF) << 16) + ((pagesBytes[1] & 0xFF) << 8) + (pagesBytes[0] & 0xFF);
                        ReportLog.info(pages + " pages exported.");

                        ReportLog.info("Reading data...");
                        // Reads the zip from the bytes that follow the four-byte page count on the
                        // same stream.
                        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
                        ZipEntry zipEntry;
                        int count;
                        byte[] data;
                        File file = new File(path);
                        // Entries go into the folder holding path, not into path itself: for
                        // /out/report.pdf they are written under /out. A path with no parent gives
                        // a null folder, the mkdirs call then throws, and the method returns -1.
                        String parentFile = file.getParent();
                        File parentPath = file.getParentFile();
                        parentPath.mkdirs();
                        // Each entry gets its own file, replacing any existing file of that name.
                        while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                            data = new byte[2048];
                            FileOutputStream fileOutputStream = new FileOutputStream(entryFile(parentFile, zipEntry.getName()));
                            BufferedOutputStream dest = new BufferedOutputStream(fileOutputStream, 2048);
                            try {
                                while ((count = zipInputStream.read(data, 0, 2048)) != -1) {
                                    dest.write(data, 0, count);
                                }
                                dest.flush();
                            } finally {
                                dest.close();
                            }
                        }
                        ReportLog.info("All done.");
                        break;
                    } else if ("Out".equals(signal)) {
                        Thread.sleep(100);
                    } else {
                        throw new Exception("Unexpected signal read:" + signal + "<<<");

                    }
                }
            } finally {
                socket.close();
            }

        } catch (ConnectException e) {
            ReportLog.info(Messages.CONNECT_REFUSED_EXPORT+ serverAddress +":"+ port);
        } catch (Exception e) {
            // Reset because a failure during extraction comes after pages was already set, and it
            // must still report -1.
            pages = -1;
            ReportLog.logException(Messages.EXPORT_ERROR, e);
        }
        return pages;
    }

    /**
     * The file name is path with "DataSnap.dat" appended and no separator added, so "/tmp/r1/"
     * gives /tmp/r1/DataSnap.dat while "/tmp/r1" gives /tmp/r1DataSnap.dat. Returns "" on success,
     * otherwise the exception's text.
     */
    public static String SaveDataSnap(String path, byte[] content) {
        try {
            File file = new File(path+"DataSnap.dat");
            File parentPath = file.getParentFile();
            parentPath.mkdirs();

            FileOutputStream fileOutputStream = new FileOutputStream(file);
            try {
                fileOutputStream.write(content);
            } finally {
                fileOutputStream.close();
            }
            return "";
        } catch (Exception ex) {
            return ex.toString();
        }
    }

    /**
     * Sends only the command and marker, with no fields. The reply is a zip stream extracted into
     * path itself, which is created along with its parents. Returns "" on success and "-1" on any
     * failure.
     */
    public static String CreatePic(String path){
        Socket socket = null;
        try {
            ReportLog.info("C");
            if(serverAddress == null) {
                serverAddress = InetAddress.getLocalHost();
            }
            socket = new Socket(serverAddress, port);
            ReportLog.info(Messages.PIC_CONNECTING);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.write(createPicCommand.getBytes());
            out.write(boundMarker.getBytes());

            ReportLog.info(Messages.PIC_SENDING);
            socket.shutdownOutput();

            ReportLog.info(Messages.PIC_RECEIVING);
            ZipInputStream zin = new ZipInputStream(socket.getInputStream());
            ZipEntry z;
            int c;
            byte data[];
            File f = new File(path);
            f.mkdirs();
            while( (z = zin.getNextEntry()) != null) {
                data = new byte[2048];
                FileOutputStream fos = new FileOutputStream(entryFile(path, z.getName()));
                BufferedOutputStream dest = new BufferedOutputStream(fos, 2048);
                try {
                    while ((c = zin.read(data, 0, 2048)) != -1)
                        dest.write(data, 0, c);
                    dest.flush();
                } finally {
                    dest.close();
                }
            }
            socket.shutdownInput();

            socket.close();
            ReportLog.info(Messages.PIC_DONE);
        } catch (java.net.ConnectException e) {
            ReportLog.info(Messages.CONNECT_REFUSED_EXPORT+ serverAddress + ":" + port);
            return "-1";
        } catch (Exception e) {
            ReportLog.logException(Messages.EXPORT_ERROR, e);
            return "-1";
        } finally {
            close(socket);
        }
        return "";
    }

    /**
     * Closes a socket that an exchange opened, whether or not it ended in an error.
     */
    private static void close(Socket socket) {
        // The socket is null when its constructor failed; a failure to close is ignored so it
        // cannot replace the method's result.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Joins baseDir and the entry name, then compares canonical paths. With base /out, an entry
     * "../x" resolves to /x, which does not start with "/out/", so an IOException ends the
     * extraction. The trailing separator keeps /out2/a from matching /out, and an empty entry name
     * resolving to /out itself is also rejected.
     */
    private static File entryFile(String baseDir, String entryName) throws IOException {
        File target = new File(baseDir + File.separator + entryName);
        String basePath = new File(baseDir).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        if (!target.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Zip entry outside target folder: " + entryName);
        }
        return target;
    }

    /**
     * Set only when cleanup is enabled; after that, later SetCleanUp calls do nothing. With
     * cleanup disabled it stays null, so every call runs another pass.
     */
    private static CleanUpThread cleanUpThread = null;
    /**
     * When enabled, starts a background thread given the folder and age in seconds on the
     * instance, while the interval in minutes goes into a static field shared by all CleanUpThread
     * instances. Otherwise it runs one cleanup pass on the caller's thread, and ageSec is not
     * used.
     */
    public static void SetCleanUp(String dataPath, int intervalMin, int ageSec){
        if(cleanUpThread == null){
            if(ServerConfig.isCleanUpEnabled()) {
                cleanUpThread = new CleanUpThread();
                cleanUpThread.dataPath = dataPath;
                CleanUpThread.cleanUpInterval = intervalMin;
                cleanUpThread.maxAge = ageSec;
                cleanUpThread.start();
            } else {
                CleanUpThread.cleanUpInterval = intervalMin;
                CleanUpThread.cleanUp(dataPath);
            }
        }
    }

    /**
     * Uses the same name rule as SaveDataSnap, so path should end with a separator. Reads the file
     * in 2048-byte chunks and returns its bytes, or null after logging the error together with the
     * path.
     */
    public static byte[] loadDataSnap(String path) {
        try {
            InputStream is = new FileInputStream(path+"DataSnap.dat");

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            int nRead;
            byte[] data = new byte[2048];

            try {
                while ((nRead = is.read(data)) > 0) {
                    buffer.write(data, 0, nRead);
                }
            } finally {
                is.close();
            }
            data = buffer.toByteArray();
            buffer.close();

            return data;
        } catch (Exception e) {
            ReportLog.logException(Messages.LOAD_SNAP_ERROR + path, e);
            return null;
        }
    }

}
