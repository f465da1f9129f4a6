// Part of the local stand-in server (see LocalServer): the sync server of the dk.tallazo.android
// library (MpxConnector, APNSRegistrar), which can't be had here. It hands out each app's
// constants from stubs/server/data/sync.json and keeps the devices that register and their alert
// wishes, starting from the devices listed there. Answers are gzipped when the client asks.
package localserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

class SyncService extends LocalServer.Service {
    private JsonObject apps;
    /** Registered devices by appId + "/" + deviceId. */
    private final Map<String, JsonObject> devices = new LinkedHashMap<String, JsonObject>();
    /** The body of the request being answered; a POST may carry a JSON device record. */
    private String body = "";

    @Override
    String[] paths() {
        return new String[] { "/mpx/" };
    }

    @Override
    synchronized LocalServer.Response answer(String path, Map<String, String> query) throws IOException {
        if (apps == null) {
            JsonObject data = JsonParser.parseString(LocalServer.data("sync.json")).getAsJsonObject();
            apps = data.getAsJsonObject("apps");
            for (JsonElement device : data.getAsJsonArray("devices")) {
                register(device.getAsJsonObject());
            }
        }
        JsonObject app = apps.getAsJsonObject(String.valueOf(query.get("appId")));
        if (app == null) {
            return null;
        }
        if (path.equals("/mpx/syncApp")) {
            return LocalServer.Response.json(app.toString());
        }
        JsonObject device = new JsonObject();
        if (body.length() > 0) {
            device = JsonParser.parseString(body).getAsJsonObject();
        }
        for (Map.Entry<String, String> param : query.entrySet()) {
            device.addProperty(param.getKey(), param.getValue());
        }
        JsonObject known = devices.get(key(device));
        if (path.equals("/mpx/initDeviceApp")) {
            register(device);
        } else if (path.equals("/mpx/setDeviceAlerts") && known != null) {
            known.addProperty("alert." + query.get("alertId"), Boolean.valueOf(query.get("enabled")));
            device = known;
        } else {
            return null;
        }
        device.addProperty("registeredDevices", devices.size());
        return LocalServer.Response.json(device.toString());
    }

    private void register(JsonObject device) {
        devices.put(key(device), device);
    }

    private static String key(JsonObject device) {
        return device.get("appId").getAsString() + "/" + device.get("deviceId").getAsString();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        LocalServer.Response response;
        try {
            body = new String(readAll(exchange.getRequestBody()), "UTF-8");
            response = answer(exchange.getRequestURI().getPath(), LocalServer.query(exchange.getRequestURI().getRawQuery()));
        } catch (RuntimeException e) {
            response = new LocalServer.Response(500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
        if (response == null) {
            response = new LocalServer.Response(404, "text/plain", "not found".getBytes("UTF-8"));
        }
        byte[] bytes = response.body;
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(zipped);
            gzip.write(bytes);
            gzip.close();
            bytes = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", response.type);
        exchange.sendResponseHeaders(response.status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
