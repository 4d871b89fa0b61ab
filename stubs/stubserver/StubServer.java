// Stand-in for the media service the app talks to: a small working replacement of it, for tests and
// the start runner. This file is its network side: an HTTP proxy on 127.0.0.1 that serves every
// request by its absolute URL, answers CONNECT by speaking TLS itself (certificate from
// stubs/stub-server.p12), and hands API calls to StubApi and /stream/ playlists to StubContent; it
// also serves the app's updates (http://updates.example/).
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class StubServer {

    /** Used when neither the command line nor http.proxyPort names a port. */
    public static final int DEFAULT_PORT = 18088;
    /** The internet check's expected body: ResolveService.Init.API_RESP, copied as it stands. */
    static final String API_RESP = "-*- - ---    *-- -*--    - *- -*- ** * ---*    *-- *- ***    --** -** * *** -**-    -* *    ***- -** **- - --**-- ";

    private static ServerSocket server;
    private static volatile boolean online;
    private static SSLSocketFactory tls;
    private static StubApi api;
    private static final Set<Socket> open = ConcurrentHashMap.newKeySet();

    private StubServer() {
    }

    /**
     * Binds 127.0.0.1:${http.proxyPort} (once; later calls only switch the mode). Offline, every
     * request and every CONNECT is answered 502, as a proxy does when the server behind it is down.
     * When the port is already held by a stub loaded by another class loader (another Robolectric
     * sandbox in the same JVM), that one is switched instead, through the proxy itself.
     */
    public static synchronized void start(boolean online) {
        StubServer.online = online;
        if (server != null && !server.isClosed()) return;
        int port = port();
        try {
            api = new StubApi(StubData.load());
            tls = tlsFactory();
            ServerSocket s = new ServerSocket();
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
            server = s;
            Thread t = new Thread(() -> acceptLoop(s), "stub-server-" + port);
            t.setDaemon(true);
            t.start();
        } catch (java.net.BindException e) {
            api = null;
            if (!control(port, online ? "online" : "offline"))
                throw new IllegalStateException("stub server: port " + port + " is taken by something else", e);
        } catch (Exception e) {
            api = null;
            throw new IllegalStateException("stub server did not start: " + e, e);
        }
    }

    /** Closes the listening socket and every open connection and forgets sessions and state. */
    public static synchronized void stop() {
        if (server == null || server.isClosed()) {
            server = null;
            control(port(), "stop"); // held by another class loader's stub, or nothing at all
            return;
        }
        try {
            server.close();
        } catch (IOException ignored) {
        }
        server = null;
        for (Socket s : open) closeQuietly(s);
        open.clear();
        api = null;
    }

    /** The operator changes an account's password: its sessions end, as with any password change. */
    public static void setPassword(String login, String password) {
        control(port(), "password/" + login + "/" + password);
    }

    private static int port() {
        return Integer.parseInt(System.getProperty("http.proxyPort", String.valueOf(DEFAULT_PORT)).trim());
    }

    /** Sends http://stubserver.control/{online,offline,stop,password/login/new} to a stub on the port; true if one answered. */
    private static boolean control(int port, String command) {
        try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), port)) {
            s.setSoTimeout(5000);
            s.getOutputStream().write(("GET http://stubserver.control/" + command + " HTTP/1.1\r\nHost: stubserver.control\r\n"
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            String status = Request.line(s.getInputStream());
            return status != null && status.endsWith(" 200 Stub control");
        } catch (IOException e) {
            return false;
        }
    }

    /** Runs alone: {@code StubServer [port] [offline]}; the port defaults to http.proxyPort. */
    public static void main(String[] args) throws InterruptedException {
        if (args.length > 0) System.setProperty("http.proxyPort", args[0]);
        boolean on = !(args.length > 1 && args[1].equalsIgnoreCase("offline"));
        start(on);
        System.out.println("stub media server: proxy on 127.0.0.1:" + server.getLocalPort() + (on ? "" : " (offline: 502)"));
        Thread.currentThread().join();
    }

    private static SSLSocketFactory tlsFactory() throws Exception {
        String path = System.getProperty("javax.net.ssl.trustStore", "stubs/stub-server.p12");
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx.getSocketFactory();
    }

    private static void acceptLoop(ServerSocket s) {
        while (!s.isClosed()) {
            try {
                Socket c = s.accept();
                open.add(c);
                Thread t = new Thread(() -> serve(c), "stub-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!s.isClosed()) e.printStackTrace();
            }
        }
    }

    private static void serve(Socket c) {
        Socket current = c;
        try {
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            String tunnelHost = null;
            while (true) {
                Request r = Request.read(in, out);
                if (r == null) return;
                if (r.target.startsWith("http://stubserver.control/")) {
                    String command = r.target.substring("http://stubserver.control/".length());
                    String[] words = command.split("/");
                    if (words[0].equals("password"))
                        api.setPassword(words[1], words[2]);
                    else if (!command.equals("stop")) online = command.equals("online");
                    respond(out, r, new Reply(200, "Stub control", "text/plain", text(command)), true);
                    if (command.equals("stop")) stop();
                    return;
                }
                if (!online) {
                    respond(out, r, new Reply(502, "Bad Gateway", "text/plain", text("Bad Gateway: the media server is not running")), true);
                    return;
                }
                // Unlike an HTTP proxy, which passes CONNECT through as a raw byte tunnel to the
                // named host, this stub answers 200 and then acts as the TLS server itself on the
                // same socket, using its own certificate. Every request inside the tunnel is
                // answered locally, and a second CONNECT on the connection just closes it.
                if (r.method.equals("CONNECT")) {
                    if (tunnelHost != null) return;
                    tunnelHost = r.target.replaceFirst(":\\d+$", "");
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    // The client sends nothing before it has read the 200, so no TLS byte is buffered yet.
                    SSLSocket ssl = (SSLSocket) tls.createSocket(c, tunnelHost, c.getPort(), true);
                    ssl.setUseClientMode(false);
                    ssl.startHandshake();
                    open.add(ssl);
                    current = ssl;
                    in = new java.io.BufferedInputStream(ssl.getInputStream());
                    out = ssl.getOutputStream();
                    continue;
                }
                String url = r.target;
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    String host = tunnelHost != null ? tunnelHost : r.header("host", "localhost");
                    url = (tunnelHost != null ? "https://" : "http://") + host + url;
                }
                Reply reply;
                try {
                    reply = route(r, URI.create(url));
                } catch (Exception e) {
                    e.printStackTrace();
                    reply = new Reply(500, "Internal Server Error", "text/plain", text("stub error: " + e));
                }
                boolean close = "close".equalsIgnoreCase(r.header("connection", ""))
                        || "close".equalsIgnoreCase(r.header("proxy-connection", "")) || r.version.equals("HTTP/1.0");
                respond(out, r, reply, close);
                if (close) return;
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            closeQuietly(current);
            closeQuietly(c);
            open.remove(current);
            open.remove(c);
        }
    }

    /**
     * A real proxy forwards each request to the host it names. Here every host is answered
     * locally, and anything not matched below gets the stub's own 404 instead of a reply from that
     * host.
     */
    private static Reply route(Request r, URI uri) {
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        StubApi a = api;
        if (a == null) return new Reply(503, "Service Unavailable", "text/plain", text("stub stopped"));
        if (path.equals("/") && (r.method.equals("GET") || r.method.equals("HEAD"))) {
            // The google.com root gets a fixed tiny HTML page, not the real site's content.
            if (host.equals("google.com") || host.equals("www.google.com"))
                return new Reply(200, "OK", "text/html; charset=utf-8", text("<html><body>stub</body></html>"));
            if (host.equals("media-service.example") || host.equals("203.0.113.10"))
                return new Reply(200, "OK", "text/plain; charset=utf-8", text(API_RESP));
        }
        if (path.startsWith("/img/") && (r.method.equals("GET") || r.method.equals("HEAD"))) {
            Map<String, String> q = query(uri.getRawQuery());
            if (q.containsKey("id")) return placeholderPng(q);
        }
        if (path.startsWith("/stream/") && (r.method.equals("GET") || r.method.equals("HEAD")))
            return a.content.playlist(path, uri.getRawQuery());
        if (host.equals("203.0.113.10") && path.startsWith("/demo/") && path.endsWith(".m3u8") && r.method.equals("GET"))
            return StubContent.demo(path);
        if (host.equals("updates.example") && (r.method.equals("GET") || r.method.equals("HEAD")))
            return update(path);
        int json = path.indexOf("/json/");
        boolean markAsWatched = path.toLowerCase(Locale.ROOT).endsWith("/api/content/markaswatched"); // MarkAsWatched.getUrl()
        if ((json >= 0 || markAsWatched) && r.method.equals("POST")) {
            String name = markAsWatched ? "MarkAsWatched" : path.substring(path.lastIndexOf('/') + 1);
            return a.call(name, new String(r.body, StandardCharsets.UTF_8));
        }
        return notFound(r.method + " " + uri);
    }

    /**
     * The update server: the app's update description (stubs/stubserver/update.xml) and, for any
     * .apk it names, a package file of 200 000 generated bytes.
     */
    private static Reply update(String path) {
        if (path.endsWith(".apk")) {
            // The body is 200 000 bytes that count 0 to 255 over and over. It is not a valid
            // Android package archive, so it can be downloaded but not installed.
            byte[] apk = new byte[200_000];
            for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
            return new Reply(200, "OK", "application/vnd.android.package-archive", apk);
        }
        if (!path.equals("/brtvbox/update.xml")) return notFound("GET http://updates.example" + path);
        try {
            return new Reply(200, "OK", "text/xml; charset=utf-8", Files.readAllBytes(Paths.get("stubs/stubserver/update.xml")));
        } catch (IOException e) {
            return new Reply(500, "Internal Server Error", "text/plain", text("stub error: " + e));
        }
    }

    static Reply notFound(String what) {
        return new Reply(404, "Not Found", "text/plain; charset=utf-8", text("The stub media server has no answer for " + what));
    }

    static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(part.substring(0, eq), part.substring(eq + 1));
        }
        return q;
    }

    private static int intOf(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return def;
        }
    }

    /** A solid-colour PNG; the colour follows id and type, the size the width parameter and type. */
    private static Reply placeholderPng(Map<String, String> q) {
        int id = intOf(q.get("id"), 0), type = intOf(q.get("type"), 0);
        int w = Math.max(8, Math.min(1920, intOf(q.get("width"), 0) > 0 ? intOf(q.get("width"), 0) : 200));
        int h = (type == 4 || type == 10 || type == 29) ? w : type == 1 ? w * 3 / 2 : w * 9 / 16;
        int rgb = PALETTE[Math.floorMod(id * 7 + type, PALETTE.length)];
        return new Reply(200, "OK", "image/png", png(w, h, rgb));
    }

    private static final int[] PALETTE = {0x3F6FB5, 0xB5543F, 0x3FA06A, 0x8A4FB0, 0xC79A2E, 0x2E9DB0,
            0xB03F7A, 0x6A8F2E, 0x4F5BB0, 0xB0762E, 0x2EB08C, 0x7A7A7A};

    static byte[] png(int w, int h, int rgb) {
        byte[] row = new byte[1 + 3 * w];
        for (int x = 0; x < w; x++) {
            row[1 + 3 * x] = (byte) (rgb >> 16);
            row[2 + 3 * x] = (byte) (rgb >> 8);
            row[3 + 3 * x] = (byte) rgb;
        }
        Deflater d = new Deflater();
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) raw.write(row, 0, row.length);
        d.setInput(raw.toByteArray());
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        d.end();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        byte[] ihdr = {(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
                (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0};
        chunk(png, "IHDR", ihdr);
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        int n = data.length;
        out.write(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n}, 0, 4);
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(t, 0, 4);
        out.write(data, 0, n);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c}, 0, 4);
    }

    private static void respond(OutputStream out, Request r, Reply reply, boolean close) throws IOException {
        StringBuilder h = new StringBuilder();
        h.append("HTTP/1.1 ").append(reply.code).append(' ').append(reply.reason).append("\r\n");
        h.append("Content-Type: ").append(reply.contentType).append("\r\n");
        h.append("Content-Length: ").append(reply.body.length).append("\r\n");
        h.append("Connection: ").append(close ? "close" : "keep-alive").append("\r\n\r\n");
        out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!r.method.equals("HEAD")) out.write(reply.body);
        out.flush();
    }

    private static void closeQuietly(Socket s) {
        try {
            if (s != null) s.close();
        } catch (IOException ignored) {
        }
    }

    /** An HTTP answer. */
    static final class Reply {
        final int code;
        final String reason;
        final String contentType;
        final byte[] body;

        Reply(int code, String reason, String contentType, byte[] body) {
            this.code = code;
            this.reason = reason;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /** One HTTP/1.x request read off a stream (headers byte by byte, then the body). */
    static final class Request {
        String method, target, version;
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];

        String header(String name, String def) {
            String v = headers.get(name);
            return v == null ? def : v.trim();
        }

        static Request read(InputStream in, OutputStream out) throws IOException {
            String line = line(in);
            while (line != null && line.isEmpty()) line = line(in);
            if (line == null) return null;
            String[] parts = line.split(" ");
            if (parts.length < 3) throw new IOException("bad request line: " + line);
            Request r = new Request();
            r.method = parts[0].toUpperCase(Locale.ROOT);
            r.target = parts[1];
            r.version = parts[2];
            for (String h = line(in); h != null && !h.isEmpty(); h = line(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) r.headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1));
            }
            if ("100-continue".equalsIgnoreCase(r.header("expect", ""))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            if ("chunked".equalsIgnoreCase(r.header("transfer-encoding", ""))) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (int size; (size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in))
                    body.write(exactly(in, size), 0, size);
                for (String t = line(in); t != null && !t.isEmpty(); t = line(in)) {
                    // trailers
                }
                r.body = body.toByteArray();
            } else {
                r.body = exactly(in, Integer.parseInt(r.header("content-length", "0")));
            }
            return r;
        }

        private static byte[] exactly(InputStream in, int n) throws IOException {
            byte[] b = new byte[n];
            for (int off = 0; off < n; ) {
                int k = in.read(b, off, n - off);
                if (k < 0) throw new IOException("body cut short");
                off += k;
            }
            return b;
        }

        private static String line(InputStream in) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1 && c != '\n') b.write(c);
            if (c == -1 && b.size() == 0) return null;
            String s = new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
            return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
        }
    }
}
