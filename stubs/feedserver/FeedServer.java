// The replacement feed-service server. The feed services the app talks to (Feedly, the Google
// Reader API of BazQux, InoReader, The Old Reader and FeedHQ, Feedbin and Feedja, and the feed
// find API) can't be reached here, so this one HTTPS server answers the requests the app sends to
// all of them, doing the work on one in-memory FeedStore that a run or test seeds. The app names
// the services' https hosts: the JVM maps them to 127.0.0.1 with stubs/hosts
// (-Djdk.net.hosts.file) and trusts this server's certificate with stubs/truststore.p12
// (-Djavax.net.ssl.trustStore). Feedly's sign-in page is a plain stand-in that redirects at once
// with a code.
package feedserver;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Unlike the real services, one process answers every host: serve builds a Call from each exchange
 * and picks a handler by path prefix, checking the Host only for Feedbin, Feedja and the news
 * site, so a Feedly or Reader path is answered whichever host it was sent to. A prefix registered
 * with fail first turns matching requests into 503s. Any request no handler matches gets a 404,
 * and a RuntimeException thrown by a handler becomes a 500 whose body is the exception's text. On
 * the seeded news host, any /images/ path gets a 16 x 16 PNG whose colour comes from the path's
 * hash code.
 */
public class FeedServer {
    /** The host of the seeded feeds' sites, articles and images. */
    public static final String NEWS_HOST = "news.example";

    private static final String KEYSTORE = "stubs/server.p12";
    private static final char[] KEYSTORE_PASSWORD = "deerreader".toCharArray();

    public final FeedStore store = new FeedStore();
    /** User name to password. */
    final Map<String, String> users = new HashMap<>();

    private final FeedlyApi feedly = new FeedlyApi(this);
    private final ReaderApi reader = new ReaderApi(this);
    private final FeedbinApi feedbin = new FeedbinApi(this);
    /** "METHOD /path" prefixes of the requests that fail, as when a service is down. */
    private final Set<String> failures = new HashSet<>();
    private HttpsServer server;

    /** Starts a server on 127.0.0.1:443. */
    public static FeedServer start() throws Exception {
        FeedServer feedServer = new FeedServer();
        feedServer.listen(443);
        return feedServer;
    }

    private void listen(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(
                KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::serve);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Feedly's access tokens expire; its refresh tokens still work. */
    public void expireFeedlyTokens() {
        feedly.expireAccessTokens();
    }

    /**
     * While failing, requests whose method and path start as given ("PUT /v3/tags/") answer 503
     * with a JSON error body.
     */
    public synchronized void fail(String request, boolean failing) {
        if (failing) {
            failures.add(request);
        } else {
            failures.remove(request);
        }
    }

    private synchronized boolean fails(Call call) {
        for (String request : failures) {
            if ((call.method + " " + call.path).startsWith(request)) {
                return true;
            }
        }
        return false;
    }

    public void addUser(String name, String password) {
        users.put(name, password);
    }

    public FeedStore.Feed addFeed(String name, String title, String label, boolean subscribed) {
        return store.addFeed("https://" + NEWS_HOST + "/" + name + "/feed.xml", title,
                "https://" + NEWS_HOST + "/" + name + "/", label, subscribed);
    }

    /**
     * An entry crawled ageMinutes ago, whose link is its article page and whose content shows
     * one image of this server.
     */
    public FeedStore.Entry addEntry(FeedStore.Feed feed, String title, String text,
                                    int ageMinutes) {
        int n = store.entries.size() + 1;
        long time = System.currentTimeMillis() - ageMinutes * 60000L;
        String content = "<p><img src=\"https://" + NEWS_HOST + "/images/" + n + ".png\"></p><p>"
                + text + "</p>";
        return store.addEntry(feed, title, content, "Author " + n,
                "https://" + NEWS_HOST + "/articles/" + n, time - 60000, time);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Call call = new Call(exchange);
        Reply reply;
        try {
            String path = call.path;
            if (fails(call)) {
                reply = new Reply(503, "application/json", ("{\"errorCode\":503,"
                        + "\"errorMessage\":\"Service unavailable\"}").getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/v3/")) {
                reply = feedly.handle(call);
            } else if (path.startsWith("/accounts/") || path.startsWith("/reader/api/0/")) {
                reply = reader.handle(call);
            } else if (path.startsWith("/v2/") && call.host.equals("api.feedbin.com")
                    || path.startsWith("/v1/") && call.host.equals("www.feedja.com")) {
                // Feedbin and Feedja each answer on their own host only.
                reply = feedbin.handle(call);
            } else if (path.equals("/ajax/services/feed/find")) {
                reply = FeedbinApi.findFeeds(this, call);
            } else if (call.host.equals(NEWS_HOST)) {
                reply = news(call);
            } else {
                reply = null;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.text(500, e.toString());
        }
        if (reply == null) {
            reply = Reply.text(404, "Not found");
        }
        if (reply.location != null) {
            exchange.getResponseHeaders().set("Location", reply.location);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** The seeded sites: each entry's article page and the images its content shows. */
    private Reply news(Call call) {
        if (call.path.startsWith("/images/")) {
            return new Reply(200, "image/png", png(call.path.hashCode()));
        }
        for (FeedStore.Entry entry : store.entries) {
            if (entry.link.endsWith(call.path)) {
                return new Reply(200, "text/html; charset=utf-8", ("<html><head><title>"
                        + entry.title + "</title></head><body><div><p>Menu</p></div><article><h1>"
                        + entry.title + "</h1>" + entry.content + "<p>The full story of "
                        + entry.title + ".</p></article></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
            }
        }
        return null;
    }

    /** A 16 x 16 image of one colour. */
    static byte[] png(int colour) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < 16; y++) {
                raw.write(0);
                for (int x = 0; x < 16; x++) {
                    raw.write(colour >> 16);
                    raw.write(colour >> 8);
                    raw.write(colour);
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            byte[] buffer = new byte[4096];
            int length = deflater.deflate(buffer);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(png, "IHDR", new byte[]{0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0});
            byte[] data = new byte[length];
            System.arraycopy(buffer, 0, data, 0, length);
            chunk(png, "IDAT", data);
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data)
            throws IOException {
        out.write(int32(data.length));
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.write(int32((int) crc.getValue()));
    }

    private static byte[] int32(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8),
                (byte) value};
    }

    /** One request: its path (decoded), host, query and form parameters and body. */
    static class Call {
        final String method;
        final String host;
        final String rawPath;
        final String path;
        final String body;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        private final HttpExchange exchange;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            String hostHeader = exchange.getRequestHeaders().getFirst("Host");
            host = hostHeader == null ? "" : hostHeader.replaceAll(":\\d+$", "");
            rawPath = exchange.getRequestURI().getRawPath();
            path = decode(rawPath);
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            parse(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(body);
            }
        }

        private void parse(String query) {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            }
        }

        String param(String name) {
            List<String> values = params.get(name);
            return values == null ? null : values.get(0);
        }

        List<String> params(String name) {
            List<String> values = params.get(name);
            return values == null ? new ArrayList<String>() : values;
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The user of a "Basic" Authorization header whose password matches, else null. */
        String basicUser(Map<String, String> users) {
            String auth = header("Authorization");
            if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
                return null;
            }
            String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()),
                    StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            String name = pair.substring(0, Math.max(colon, 0));
            return colon > 0 && pair.substring(colon + 1).equals(users.get(name)) ? name : null;
        }
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static class Reply {
        final int status;
        final String type;
        final byte[] body;
        String location;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(JsonElement json) {
            return new Reply(200, "application/json; charset=utf-8",
                    json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8",
                    text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply redirect(String location) {
            Reply reply = new Reply(302, "text/plain", new byte[0]);
            reply.location = location;
            return reply;
        }
    }
}
