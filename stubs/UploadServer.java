/*
 * Stand-in for the upload server that the applet posts to (www.upload-host.example), which can't be
 * had here. It takes one connection at a time, in the order they arrive, and speaks HTTP/1.1 as the
 * applet uses it: each multipart part with a filename is stored byte for byte in the folder (under
 * the "path" query value), and cm=done&count=N&cf=NAME joins the pieces .[0]_NAME ... .[N]_NAME into
 * NAME. It answers 200, or 400 for a request it cannot parse, and prints one line a request.
 *
 * Start: java stubs/UploadServer.java PORT FOLDER
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class UploadServer {

    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args[1]);
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
            System.out.println("upload server on port " + server.getLocalPort() + ", folder " + folder.toAbsolutePath());
            while (true) {
                try (Socket sock = server.accept()) {
                    // A connection that goes silent before its Content-Length is dropped.
                    sock.setSoTimeout(3000);
                    handle(sock, folder);
                } catch (IOException e) {
                    System.out.println("dropped, nothing stored: " + e);
                }
            }
        }
    }

    private static void handle(Socket sock, Path folder) throws IOException {
        InputStream in = new BufferedInputStream(sock.getInputStream());
        String requestLine = readLine(in);
        if (requestLine == null) {
            return;
        }
        Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
            sock.getOutputStream().write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            sock.getOutputStream().flush();
        }
        int length;
        try {
            length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
        } catch (NumberFormatException e) {
            length = -1;
        }
        byte[] body = length < 0 ? new byte[0] : in.readNBytes(length);
        if (body.length < length) {
            throw new IOException("closed after " + body.length + " of " + length + " bytes");
        }

        int status = 400;
        String result = "";
        try {
            // Method, target and version, separated by single spaces; a Host header, if any, with a
            // numeric port, if any.
            String[] words = requestLine.split(" ", -1);
            if (length < 0 || words.length != 3 || !headers.getOrDefault("host", "").matches("[^:]*(:\\d+)?")) {
                throw new IllegalArgumentException("bad request line, Host or Content-Length");
            }
            // Origin-form and absolute-form targets alike: only the query is used.
            String target = words[1];
            Map<String, String> query = new HashMap<>();
            int mark = target.indexOf('?');
            if (mark >= 0) {
                for (String pair : target.substring(mark + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            Path dir = folder.resolve(query.getOrDefault("path", ""));
            Files.createDirectories(dir);
            String contentType = headers.getOrDefault("content-type", "");
            if ("done".equals(query.get("cm"))) {
                result = " joined " + join(dir, query.get("cf"), Integer.parseInt(query.get("count")));
            } else if (contentType.toLowerCase().startsWith("multipart/form-data")) {
                int b = contentType.indexOf("boundary=");
                if (b < 0) {
                    throw new IllegalArgumentException("no boundary");
                }
                result = " stored" + storeParts(body, unquote(contentType.substring(b + 9).split(";")[0].trim()), dir);
            }
            status = 200;
        } catch (IOException | RuntimeException e) {
            result = " " + e;
        }
        System.out.println(requestLine + " -> " + status + result);
        try {
            OutputStream out = sock.getOutputStream();
            out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Bad Request")
                    + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        } catch (IOException closedByClient) {
            // A client that has gone before the answer is no error.
        }
    }

    /** Stores every part that has a filename; returns the names stored. */
    private static String storeParts(byte[] body, String boundary, Path dir) throws IOException {
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(data, delimiter, 0);
        String stored = "";
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') {
                return stored;
            }
            int headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headEnd < 0 ? -1 : indexOf(data, delimiter, headEnd + 4);
            if (next < 0) {
                break;
            }
            String fileName = null;
            for (String line : new String(data, start, headEnd - start, StandardCharsets.ISO_8859_1).split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    for (String param : line.split(";")) {
                        if (param.trim().startsWith("filename=")) {
                            fileName = unquote(param.trim().substring(9));
                        }
                    }
                }
            }
            if (fileName != null) {
                Files.write(dir.resolve(Paths.get(fileName).getFileName()), Arrays.copyOfRange(data, headEnd + 4, next));
                stored += " " + fileName + " (" + (next - headEnd - 4) + " bytes)";
            }
            pos = next;
        }
        throw new IllegalArgumentException("multipart body without its closing delimiter");
    }

    private static String join(Path dir, String name, int last) throws IOException {
        for (int i = 0; i <= last; i++) {
            if (!Files.exists(dir.resolve(".[" + i + "]_" + name))) {
                throw new IllegalArgumentException("missing piece .[" + i + "]_" + name);
            }
        }
        try (OutputStream out = Files.newOutputStream(dir.resolve(name))) {
            for (int i = 0; i <= last; i++) {
                Files.copy(dir.resolve(".[" + i + "]_" + name), out);
            }
        }
        for (int i = 0; i <= last; i++) {
            Files.delete(dir.resolve(".[" + i + "]_" + name));
        }
        return name + " from " + (last + 1) + " piece(s)";
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
            }
            line.write(c);
        }
        String s = line.toString(StandardCharsets.ISO_8859_1);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String unquote(String s) {
        return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }
}
