/*
 * Every call builds an HTTP URL from the static host, port and path plus the method name, adds the
 * package name and device id, and reads the answer as a JSONObject. JSON and address errors become
 * TallazoException; connection and I/O errors pass through unchanged. Constants are loaded from
 * the preferences when the connector is made, replaced by syncApp and read by getSyncAppConstant.
 */
package dk.tallazo.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import dk.tallazo.coop.generic.core.rlz.TallazoException;
import dk.tallazo.coop.generic.core.rlz.Utils;

import java.io.IOException;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the sync server: fetches the app's constants and keeps them (also for the next start),
 * registers this device, and tells the server of the device's alert wishes. The server's address
 * is a setting that a caller may change before the first call.
 */
public class MpxConnector {

    private static final String LOG_TAG = MpxConnector.class.getSimpleName();

    /**
     * Read by every createURLHolder call, so a change takes effect on the next request.
     */
    public static String serverHost = "localhost";
    public static int serverPort = 8765;
    public static String serverPath = "/mpx/";

    private static final String PREFERENCES = "mpx";
    private static final String KEY_CONSTANTS = "syncAppConstants";

    private final Context ctx;
    private JSONObject constants;

    public MpxConnector(Context ctx) {
        this.ctx = ctx;
        // Constants from an earlier sync are available before any network call; unreadable stored
        // text is logged and leaves constants null, as if never synced.
        String stored = preferences().getString(KEY_CONSTANTS, null);
        try {
            constants = (stored == null) ? null : new JSONObject(stored);
        } catch (JSONException e) {
            LogWrapper.w(LOG_TAG, "Stored constants unreadable", e);
        }
    }

    /**
     * Fetches the app's constants from the server and keeps them.
     */
    public void syncApp() throws NoConnectionException, IOException, TallazoException {
        JSONObject answer = call("syncApp", createURLHolder("syncApp"));
        try {
            // getJSONObject fails when "constants" is missing or not an object; the old constants
            // are then kept, both in memory and in storage.
            constants = answer.getJSONObject("constants");
        } catch (JSONException e) {
            throw new TallazoException("No constants in the answer: " + answer, e);
        }
        // commit writes synchronously, so the next start's constructor finds these constants.
        preferences().edit().putString(KEY_CONSTANTS, constants.toString()).commit();
    }

    /**
     * Registers this device of the app with the server.
     */
    public void initDeviceAppEssential() throws NoConnectionException, IOException, TallazoException {
        URLHolder holder = createURLHolder("initDeviceApp");
        holder.putParameter("model", Build.MODEL);
        holder.putParameter("appVersion", Utils.getVersionNumberForMpx(ctx));
        call("initDeviceApp", holder);
    }

    /**
     * Tells the server whether this device wants the alerts of the given id, and returns whether
     * the server now holds that wish.
     */
    public boolean setDeviceAlerts(String alertId, boolean enabled, String registrationId) throws NoConnectionException, IOException, TallazoException {
        URLHolder holder = createURLHolder("setDeviceAlerts");
        holder.putParameter("alertId", alertId);
        holder.putParameter("enabled", enabled);
        holder.putParameter("registrationId", registrationId);
        // A missing key defaults to the opposite of the wish, so only an echoed matching value
        // counts: for alertId "news" and enabled true, the answer {"alert.news":true} gives true,
        // while {} or a false value gives false.
        return call("setDeviceAlerts", holder).optBoolean("alert." + alertId, !enabled) == enabled;
    }

    public boolean syncAppSettingsAvailable() {
        return constants != null;
    }

    public String getSyncAppConstant(String key) {
        // Null both before any sync and for a key the constants lack.
        return (constants == null) ? null : constants.optString(key, null);
    }

    protected URLHolder createURLHolder(String method) {
        URLHolder holder = new URLHolder();
        holder.setProtocol("http");
        holder.setHost(serverHost);
        holder.setPort(serverPort);
        // For example, the default path with method "syncApp" gives /mpx/syncApp.
        holder.setPath(serverPath + method);
        holder.putParameter("appId", ctx.getPackageName());
        holder.putParameter("deviceId", Utils.getDeviceId(ctx));
        return holder;
    }

    protected JSONObject call(String method, URLHolder holder) throws NoConnectionException, IOException, TallazoException {
        try {
            return HttpUtils.getJSONObjectFromURLHolder(ctx, holder);
        } catch (JSONException e) {
            throw new TallazoException("Unexpected answer to " + method, e);
        } catch (URISyntaxException e) {
            throw new TallazoException("Bad server address for " + method, e);
        }
    }

    private SharedPreferences preferences() {
        return ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
