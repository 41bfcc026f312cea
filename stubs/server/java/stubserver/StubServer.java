// Stand-in for the app's servers (post, campaign, coupon mirror, offers, price list): one small local
// replacement on the JDK's HttpServer. State lives in memory and starts fresh from the data files
// (class path resources under serverdata/) at each start.
package stubserver;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class StubServer {

    /** The clock of the replaced servers: "today" in the data files and the time of new records. */
    static final ZoneId ZONE = ZoneId.of("Asia/Taipei");
    static final ObjectMapper JSON = JsonMapper.builder().enable(JsonReadFeature.ALLOW_JAVA_COMMENTS).build();
    private static final Pattern TODAY = Pattern.compile("\\{today([+-]\\d+)?\\}");

    /** One request: decoded path, query and form fields, and the base URL the client used. */
    static final class Req {
        String method, path, base;
        Map<String, String> query = new HashMap<>(), form = new HashMap<>();

        String q(String name) {
            return query.getOrDefault(name, "");
        }

        /** The text with ${base} (the server URL as the client wrote it) filled in. */
        String fill(String s) {
            return s.replace("${base}", base);
        }
    }

    /** One response. */
    static final class Res {
        final int code;
        final String type;
        final byte[] body;

        Res(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Res text(String s) {
            return new Res(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }

        static Res json(Object value) {
            try {
                return new Res(200, "application/json; charset=utf-8", JSON.writeValueAsBytes(value));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        static Res html(String s) {
            return new Res(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }

        static Res jpeg(byte[] b) {
            return new Res(200, "image/jpeg", b);
        }

        static Res notFound() {
            return new Res(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    final Crypto crypto;
    final Map<String, byte[]> placeholders = new HashMap<>();
    private final PostApi postApi;
    private final ContentApi contentApi;
    private HttpServer http;
    private ServerSocket front;
    private ExecutorService pool;

    private StubServer() throws IOException {
        System.setProperty("java.awt.headless", "true");
        crypto = Crypto.fromSystemProperty();
        makePlaceholders();
        contentApi = new ContentApi(this);
        postApi = new PostApi(this);
    }

    /** Starts on the port (0 = any free port); every thread is a daemon. */
    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer();
        s.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        s.http.createContext("/", s::handle);
        s.http.setExecutor(s.pool);
        // started from a daemon thread, so that its dispatcher thread is a daemon too
        Thread starter = new Thread(s.http::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            s.front = new ServerSocket(port);
        } catch (IOException e) {
            s.http.stop(0);
            s.pool.shutdownNow();
            throw e;
        }
        s.pool.execute(s::acceptLoop);
        return s;
    }

    public int port() {
        return front.getLocalPort();
    }

    public Crypto crypto() {
        return crypto;
    }

    /** The campaign reports received (/campaign/campaignReport). */
    public List<String> campaignReports() {
        return contentApi.campaignReports();
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
        }
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(Integer.parseInt(System.getProperty("server.port", "18080")));
        System.out.println("listening on http://localhost:" + s.port() + "/");
        Thread.currentThread().join();
    }

    // ---- front door: the app's client may send the query (Chinese area/type names) as raw UTF-8,
    // which HttpServer rejects; the front socket percent-encodes such bytes in the request line and
    // hands each request (Connection: close) to HttpServer on a loopback port.

    private void acceptLoop() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                pool.execute(() -> relay(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void relay(Socket client) {
        try (client; Socket back = new Socket(InetAddress.getLoopbackAddress(), http.getAddress().getPort())) {
            client.setSoTimeout(120_000);
            InputStream in = new BufferedInputStream(client.getInputStream());
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b, last4 = 0;
            while ((b = in.read()) != -1 && head.size() < 65536) {
                head.write(b);
                last4 = (last4 << 8) | b;
                if (last4 == 0x0d0a0d0a || (last4 & 0xffff) == 0x0a0a) break;
            }
            if (head.size() == 0) return;
            OutputStream out = back.getOutputStream();
            out.write(fixHead(head.toByteArray()));
            out.flush();
            pool.execute(() -> {
                try {
                    in.transferTo(out);
                } catch (IOException ignored) {
                }
            });
            back.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException ignored) {
        }
    }

    private static byte[] fixHead(byte[] head) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        for (; i < head.length && head[i] != '\n'; i++) {
            int c = head[i] & 0xff;
            if (c >= 0x80 || "\"<>\\^`{|}".indexOf(c) >= 0) {
                out.writeBytes(String.format("%%%02X", c).getBytes(StandardCharsets.US_ASCII));
            } else {
                out.write(c);
            }
        }
        out.write('\n');
        String rest = new String(head, Math.min(i + 1, head.length), Math.max(0, head.length - i - 1), StandardCharsets.ISO_8859_1);
        for (String line : rest.split("\r?\n")) {
            String name = line.contains(":") ? line.substring(0, line.indexOf(':')).trim() : "";
            if (line.isEmpty() || name.equalsIgnoreCase("Connection") || name.equalsIgnoreCase("Keep-Alive")
                    || name.equalsIgnoreCase("Proxy-Connection")) continue;
            out.writeBytes((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        out.writeBytes("Connection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }

    // ---- routing

    private void handle(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.path = decode(ex.getRequestURI().getRawPath(), false);
            String host = ex.getRequestHeaders().getFirst("Host");
            r.base = "http://" + (host == null || host.isEmpty() ? "localhost:" + port() : host);
            parseParams(ex.getRequestURI().getRawQuery(), r.query);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (body.length > 0 && !type.startsWith("multipart/")) {
                parseParams(new String(body, StandardCharsets.ISO_8859_1), r.form);
            }
            res = r.path.startsWith("/post/") ? postApi.handle(r) : contentApi.handle(r);
            if (res == null) res = Res.notFound();
            if (res.type.contains("charset=utf-8")) {
                String text = new String(res.body, StandardCharsets.UTF_8).replace("${base}", r.base);
                res = new Res(res.code, res.type, text.getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            res = new Res(500, "text/plain; charset=utf-8", PostApi.BAD.getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", res.type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(res.body);
        }
    }

    /** Percent-decoding that takes raw UTF-8 bytes (seen as ISO-8859-1 chars) as well as %XX. */
    static String decode(String s, boolean plusIsSpace) {
        if (s == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+' && plusIsSpace) {
                out.write(' ');
            } else if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
                    && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Character.digit(s.charAt(i + 1), 16) * 16 + Character.digit(s.charAt(i + 2), 16));
                i += 2;
            } else if (c < 0x100) {
                out.write(c);
            } else {
                out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void parseParams(String raw, Map<String, String> into) {
        if (raw == null) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq), true).trim();
            into.put(name, eq < 0 ? "" : decode(pair.substring(eq + 1), true).trim());
        }
    }

    // ---- data files, dates, helpers

    /** A data file as text, with every {today}, {today-3}, {today+30} written as yyyy-MM-dd. */
    static String readData(String name) {
        try (InputStream in = StubServer.class.getResourceAsStream("/serverdata/" + name)) {
            if (in == null) throw new IllegalStateException("missing data file serverdata/" + name);
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = TODAY.matcher(text);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                long days = m.group(1) == null ? 0 : Long.parseLong(m.group(1).replace("+", ""));
                m.appendReplacement(sb, LocalDate.now(ZONE).plusDays(days).toString());
            }
            m.appendTail(sb);
            return sb.toString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static JsonNode readJson(String name) {
        try {
            return JSON.readTree(readData(name));
        } catch (IOException e) {
            throw new IllegalStateException("bad data file serverdata/" + name, e);
        }
    }

    static String now() {
        return LocalDateTime.now(ZONE).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A plain HTML page around a title and body text. */
    static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n<body><h1>"
                + title + "</h1>\n" + body + "\n</body></html>\n";
    }

    // ---- placeholder images: one solid coloured shape per kind, made once at start

    private void makePlaceholders() throws IOException {
        Map<String, int[]> kinds = new LinkedHashMap<>();
        // kind -> width, height, shape colour, 1 = circle / 0 = rectangle
        kinds.put("icon", new int[]{360, 360, 0xE67E22, 1});
        kinds.put("coupon", new int[]{720, 540, 0xC0392B, 0});
        kinds.put("slide", new int[]{1024, 512, 0x2E86C1, 0});
        kinds.put("post", new int[]{960, 720, 0x27AE60, 0});
        kinds.put("thumb", new int[]{280, 210, 0x27AE60, 1});
        kinds.put("campaign", new int[]{480, 384, 0x8E44AD, 0});
        kinds.put("cvs", new int[]{720, 480, 0x16A085, 1});
        kinds.put("ifind", new int[]{300, 300, 0xF1C40F, 1});
        for (Map.Entry<String, int[]> e : kinds.entrySet()) {
            int[] k = e.getValue();
            BufferedImage img = new BufferedImage(k[0], k[1], BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, k[0], k[1]);
            g.setColor(new Color(k[2]));
            int m = Math.min(k[0], k[1]) / 10;
            if (k[3] == 1) g.fillOval(m, m, k[0] - 2 * m, k[1] - 2 * m);
            else g.fillRect(m, m, k[0] - 2 * m, k[1] - 2 * m);
            g.dispose();
            placeholders.put(e.getKey(), jpeg(img));
        }
    }

    static byte[] jpeg(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    Res placeholder(String kind) {
        return Res.jpeg(placeholders.get(kind));
    }
}
