// Stand-in for the web service, the campaign and catalogue pages, the recipe images and the
// friends list URL, which can't be had here: a small server on this machine that computes its
// answers from the data files in stubs/server/data. The app's URL strings point at it. Answers are
// gzipped when the client asks.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class LocalServer {
    /** The port that the app's URL strings name. */
    public static final int PORT = 8765;

    private static HttpServer server;

    /** Starts the server once per process; later calls do nothing while it runs. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        // Bound only to the loopback address, so only this machine reaches it; a backlog of 0
        // leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        register(new RecipeService());
        register(new StoreService());
        register(new FriendsService());
        register(new SyncService());
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void register(Service service) {
        for (String path : service.paths()) {
            server.createContext(path, service);
        }
    }

    /** One part of the server: the paths it answers and how. */
    public abstract static class Service implements HttpHandler {
        abstract String[] paths();

        /** Answers the request; null means 404. */
        abstract Response answer(String path, Map<String, String> query) throws IOException;

        /** The body of the request being answered; the server answers one request at a time. */
        String requestBody = "";

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            Response response;
            try {
                // The body is read before answer() runs, so a Service can use requestBody; a
                // RuntimeException from answer becomes a 500 whose body is the exception text.
                requestBody = new String(readAll(exchange.getRequestBody()), "UTF-8");
                response = answer(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()));
            } catch (RuntimeException e) {
                response = new Response(500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
            }
            if (response == null) {
                response = new Response(404, "text/plain", "not found".getBytes("UTF-8"));
            }
            byte[] body = response.body;
            String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
            // Gzip is used whenever the header merely contains "gzip", so a client that sends
            // "gzip;q=0", which under HTTP means gzip is not acceptable, still gets a gzipped
            // body.
            if (accept != null && accept.contains("gzip")) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                GZIPOutputStream gzip = new GZIPOutputStream(zipped);
                gzip.write(body);
                gzip.close();
                body = zipped.toByteArray();
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            exchange.getResponseHeaders().set("Content-Type", response.type);
            exchange.sendResponseHeaders(response.status, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    public static class Response {
        final int status;
        final String type;
        final byte[] body;

        Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Response json(String json) throws IOException {
            return new Response(200, "application/json; charset=utf-8", json.getBytes("UTF-8"));
        }
    }

    static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                // Pairs with no '=' or an empty name are dropped, so "a&=b&c=1" gives only c=1;
                // when a name repeats, the last value wins.
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    /** Reads a data file of stubs/server/data from the class path. */
    static String data(String name) throws IOException {
        InputStream in = LocalServer.class.getResourceAsStream("/" + name);
        if (in == null) {
            throw new IOException("missing data file " + name);
        }
        return new String(readAll(in), "UTF-8");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
