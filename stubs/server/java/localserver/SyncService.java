// Part of the local stand-in server (see LocalServer): the sync server of the dk.tallazo.android
// library (MpxConnector, APNSRegistrar), which can't be had here. It hands out each app's
// constants from stubs/server/data/sync.json and keeps the devices that register and their alert
// wishes, starting from the devices listed there.
package localserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

class SyncService extends LocalServer.Service {
    private JsonObject apps;
    /** Registered devices by appId + "/" + deviceId. */
    private final Map<String, JsonObject> devices = new LinkedHashMap<String, JsonObject>();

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
        if (requestBody.length() > 0) {
            // A POST may carry a JSON device record.
            device = JsonParser.parseString(requestBody).getAsJsonObject();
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
}
