// Stand-in for the app's API server (not reachable): JDK only, serves the templates, the version record,
// the feedback post and the media of stubs/server/data (system property stub.data) under http://127.0.0.1:PORT/.
// Alone: java stubs/server/StubApiServer.java [port]   (from the project root; default port 8080)
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class StubApiServer {
    private final HttpServer server;
    private final Path data = Paths.get(System.getProperty("stub.data", "stubs/server/data")).toAbsolutePath();
    private final Path feedbackFile;
    private final String root;

    public static void main(String[] args) throws IOException {
        StubApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub API server: " + s.baseUrl() + "  (feedback goes to " + s.feedbackFile + ")");
    }

    /** Starts on 127.0.0.1:port (0 = a free port). */
    public static StubApiServer start(int port) throws IOException {
        return new StubApiServer(port);
    }

    private StubApiServer(int port) throws IOException {
        feedbackFile = Files.createTempFile("stub-feedback-", ".txt");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-api");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/api/", this::api);
        server.createContext("/media/", this::media);
        server.start();
        root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Retrofit base URL, e.g. http://127.0.0.1:PORT/api/ */
    public String baseUrl() {
        return root + "api/";
    }

    /** The descriptions posted to Feedback/AddFeedback, one a line, oldest first. */
    public List<String> feedback() throws IOException {
        return Files.readAllLines(feedbackFile, StandardCharsets.UTF_8);
    }

    private void api(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/api/".length());
        Object reply;
        try {
            switch (path) {
                case "Template/GetTemplate": reply = templates(query(ex)); break;
                case "VersionControl/GetVersion": reply = envelope(200, "ok", read("version.json")); break;
                case "Feedback/AddFeedback": reply = feedback(ex); break;
                default: send(ex, 404, "text/plain", ("no such API: " + path).getBytes(StandardCharsets.UTF_8)); return;
            }
        } catch (Exception e) {
            reply = envelope(500, String.valueOf(e), null);
        }
        StringBuilder b = new StringBuilder();
        write(reply, b);
        send(ex, 200, "application/json; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Object templates(Map<String, String> q) throws IOException {
        for (String name : new String[]{"Area", "Type", "IsTest"}) {
            if (q.getOrDefault(name, "").isEmpty()) return envelope(400, "missing parameter " + name, null);
        }
        List<Object> found = new ArrayList<>();
        for (Object o : (List<?>) read("templates.json")) {
            Map<?, ?> t = (Map<?, ?>) o;
            if (q.get("Area").equals(t.get("Area")) && q.get("Type").equals(t.get("Type"))
                    && q.get("IsTest").equals(String.valueOf(t.get("IsTest")))) found.add(t);
        }
        return envelope(200, "ok", found);
    }

    private Object feedback(HttpExchange ex) throws IOException {
        Object body = new Json(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).value();
        Object text = body instanceof Map ? ((Map<?, ?>) body).get("Description") : null;
        if (!(text instanceof String) || ((String) text).trim().isEmpty()) {
            return envelope(400, "Description is empty", null);
        }
        synchronized (this) {
            Files.writeString(feedbackFile, ((String) text).replaceAll("[\r\n]+", " ") + "\n",
                    StandardCharsets.UTF_8, StandardOpenOption.APPEND);
        }
        return envelope(200, "ok", null);
    }

    /** Files of data/media; answers Range requests (bytes=N- and bytes=N-M) with 206, and HEAD. */
    private void media(HttpExchange ex) throws IOException {
        Path dir = data.resolve("media");
        Path file = dir.resolve(ex.getRequestURI().getPath().substring("/media/".length())).normalize();
        if (!file.startsWith(dir) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long size = Files.size(file), start = 0, end = size - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] se = range.substring(6).trim().split("-", -1);
            start = se[0].isEmpty() ? Math.max(0, size - Long.parseLong(se[1])) : Long.parseLong(se[0]);
            if (!se[0].isEmpty() && !se[1].isEmpty()) end = Math.min(end, Long.parseLong(se[1]));
            if (start >= size || start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        long length = end - start + 1;
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
        log(ex, code);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(code, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(code, length);
        try (InputStream in = Files.newInputStream(file); OutputStream out = ex.getResponseBody()) {
            in.skipNBytes(start);
            out.write(in.readNBytes((int) length));
        } catch (IOException e) {
            ex.close(); // the client went away
        }
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "png": return "image/png";
            case "mp4": return "video/mp4";
            case "m4a": return "audio/mp4";
            case "json": return "application/json";
            case "apk": return "application/vnd.android.package-archive";
            default: return "application/octet-stream";
        }
    }

    private void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        log(ex, code);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void log(HttpExchange ex, int code) {
        System.out.println("[stub api] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static Map<String, Object> envelope(int status, String msg, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", status);
        m.put("msg", msg);
        m.put("data", data);
        return m;
    }

    private Object read(String name) throws IOException {
        return new Json(Files.readString(data.resolve(name), StandardCharsets.UTF_8)).value();
    }

    /** Writes v as JSON; strings starting with "media/" are stored relative and sent absolute. */
    private void write(Object v, StringBuilder b) {
        if (v instanceof Map) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                b.append(sep);
                write(e.getKey(), b);
                b.append(':');
                write(e.getValue(), b);
                sep = ",";
            }
            b.append('}');
        } else if (v instanceof List) {
            b.append('[');
            String sep = "";
            for (Object o : (List<?>) v) {
                b.append(sep);
                write(o, b);
                sep = ",";
            }
            b.append(']');
        } else if (v instanceof String) {
            String s = (String) v;
            if (s.startsWith("media/")) s = root + s;
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        } else {
            b.append(v); // numbers, booleans, null
        }
    }

    /** A small JSON reader: objects (LinkedHashMap), arrays (List), strings, numbers (BigDecimal), true/false/null. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') { i++; return m; }
                do {
                    ws();
                    String key = string();
                    ws();
                    i++; // ':'
                    m.put(key, value());
                    ws();
                } while (s.charAt(i++) == ',');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') { i++; return l; }
                do {
                    l.add(value());
                    ws();
                } while (s.charAt(i++) == ',');
                return l;
            }
            if (c == '"') return string();
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            return new BigDecimal(s.substring(start, i));
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            i++; // opening quote
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
            return b.toString();
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
