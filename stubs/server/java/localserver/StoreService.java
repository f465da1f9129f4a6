// Part of the local stand-in server (see LocalServer): the store search and the single-store load.
// Each answer is computed from stubs/server/data/stores.json: the distance from the requested
// position, this week's hours from the general hours and the holidays, and open-now from the
// current time. A day's hours are "HH:MM-HH:MM" or "Lukket" (closed); Sunday is day 0.
package localserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class StoreService extends LocalServer.Service {
    private static final Gson GSON = new Gson();
    private static final double EARTH_RADIUS = 6371000.0;

    @Override
    String[] paths() {
        return new String[] {"/stores/find", "/stores/findopen", "/stores/load", "/stores/smiley"};
    }

    @Override
    LocalServer.Response answer(String path, Map<String, String> query) throws IOException {
        JsonObject data = GSON.fromJson(LocalServer.data("stores.json"), JsonObject.class);
        Calendar now = Calendar.getInstance();
        try {
            if (path.equals("/stores/load") || path.equals("/stores/smiley")) {
                int kardex = Integer.parseInt(query.get("kardex"));
                for (JsonElement e : data.getAsJsonArray("Butikker")) {
                    JsonObject store = e.getAsJsonObject();
                    if (store.get("Kardex").getAsInt() == kardex) {
                        if (path.equals("/stores/smiley")) {
                            return new LocalServer.Response(200, "text/html; charset=utf-8", ("<html><body><h1>"
                                    + store.get("Navn").getAsString() + "</h1><p>Seneste kontrol: "
                                    + store.get("Kontrol").getAsString() + "</p></body></html>").getBytes("UTF-8"));
                        }
                        return envelope(butik(data, store, null, now));
                    }
                }
                return error("Butik " + kardex + " findes ikke");
            }
            if (!path.equals("/stores/find") && !path.equals("/stores/findopen")) {
                return null;
            }
            double lat = Double.parseDouble(query.get("lat"));
            double lon = Double.parseDouble(query.get("lon"));
            int radius = Integer.parseInt(query.get("radius"));
            int count = Integer.parseInt(query.get("count"));
            List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
            for (JsonElement e : data.getAsJsonArray("Butikker")) {
                Map<String, Object> butik = butik(data, e.getAsJsonObject(), new double[] {lat, lon}, now);
                if ((Integer) butik.get("Afstand") <= radius && (path.equals("/stores/find") || (Boolean) butik.get("IsOpen"))) {
                    found.add(butik);
                }
            }
            Collections.sort(found, new Comparator<Map<String, Object>>() {
                public int compare(Map<String, Object> a, Map<String, Object> b) {
                    return (Integer) a.get("Afstand") - (Integer) b.get("Afstand");
                }
            });
            Map<String, Object> response = new LinkedHashMap<String, Object>();
            response.put("ButikListe", found.subList(0, Math.min(count, found.size())));
            return envelope(response);
        } catch (NumberFormatException | NullPointerException e) {
            return error("Ugyldig forespørgsel: " + query);
        }
    }

    /** One store in the web service's form; the distance is left out when no position is given. */
    private static Map<String, Object> butik(JsonObject data, JsonObject store, double[] from, Calendar now) {
        Map<String, Object> butik = new LinkedHashMap<String, Object>();
        for (String key : new String[] {"Id", "Kardex", "KaedeId", "Navn", "Adresse", "PostNummer", "By", "Telefon",
                "Fax", "Formand", "Uddeler", "Markeringer", "AdrKoordinat"}) {
            butik.put(key, store.get(key));
        }
        butik.put("Smiley", "http://localhost:" + LocalServer.PORT + "/stores/smiley?kardex=" + store.get("Kardex"));
        JsonArray holidays = store.has("Undtagelser") ? store.getAsJsonArray("Undtagelser") : data.getAsJsonArray("Undtagelser");
        butik.put("Aabningstider", aabningstider(store.getAsJsonArray("Generelle"), holidays, now));
        List<Object> afdelinger = new ArrayList<Object>();
        for (JsonElement e : store.getAsJsonArray("Afdelinger")) {
            Map<String, Object> afdeling = new LinkedHashMap<String, Object>();
            afdeling.put("Id", e.getAsJsonObject().get("Id"));
            afdeling.put("Navn", e.getAsJsonObject().get("Navn"));
            afdeling.put("Aabningstider", aabningstider(e.getAsJsonObject().getAsJsonArray("Generelle"), holidays, now));
            afdelinger.add(afdeling);
        }
        butik.put("Afdelinger", afdelinger);
        String today = hours(store.getAsJsonArray("Generelle"), holidays, now);
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        butik.put("IsOpen", !today.equals("Lukket") && minutes(today, 0) <= minute && minute < minutes(today, 6));
        if (from != null) {
            JsonObject at = store.getAsJsonObject("AdrKoordinat");
            double lat1 = Math.toRadians(from[0]), lat2 = Math.toRadians(at.get("Latitude").getAsDouble());
            double dLat = lat2 - lat1, dLon = Math.toRadians(at.get("Longitude").getAsDouble() - from[1]);
            double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
            butik.put("Afstand", (int) Math.round(2 * EARTH_RADIUS * Math.asin(Math.sqrt(h))));
        }
        return butik;
    }

    /**
     * Aktuelle: this week's days, Monday to Sunday, with the holidays that fall in it; Generelle:
     * the plain week in the same order; Undtagelser: each holiday's next date from this week's Monday on.
     */
    private static Map<String, Object> aabningstider(JsonArray generelle, JsonArray holidays, Calendar now) {
        Calendar monday = (Calendar) now.clone();
        monday.add(Calendar.DAY_OF_MONTH, -((now.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        List<Object> aktuelle = new ArrayList<Object>();
        List<Object> general = new ArrayList<Object>();
        for (int i = 0; i < 7; i++) {
            Calendar day = (Calendar) monday.clone();
            day.add(Calendar.DAY_OF_MONTH, i);
            int dag = day.get(Calendar.DAY_OF_WEEK) - 1;
            aktuelle.add(entry(dag, hours(generelle, holidays, day)));
            general.add(entry(dag, generelle.get(dag).getAsString()));
        }
        List<Object> undtagelser = new ArrayList<Object>();
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
        for (JsonElement e : holidays) {
            String[] dayMonth = e.getAsJsonObject().get("Dato").getAsString().split("-");
            Calendar date = (Calendar) monday.clone();
            date.set(Calendar.MONTH, Integer.parseInt(dayMonth[1]) - 1);
            date.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dayMonth[0]));
            if (date.before(monday)) {
                date.add(Calendar.YEAR, 1);
            }
            Map<String, Object> undtagelse = entry(date.get(Calendar.DAY_OF_WEEK) - 1, e.getAsJsonObject().get("Tid").getAsString());
            undtagelse.put("Dato", format.format(date.getTime()));
            undtagelse.put("Aar", date.get(Calendar.YEAR));
            Calendar iso = (Calendar) date.clone();
            iso.setFirstDayOfWeek(Calendar.MONDAY);
            iso.setMinimalDaysInFirstWeek(4);
            undtagelse.put("UgeNr", iso.get(Calendar.WEEK_OF_YEAR));
            undtagelser.add(undtagelse);
        }
        Map<String, Object> aabningstider = new LinkedHashMap<String, Object>();
        aabningstider.put("Aktuelle", aktuelle);
        aabningstider.put("Generelle", general);
        aabningstider.put("Undtagelser", undtagelser);
        return aabningstider;
    }

    /** The hours of one date: a holiday on that day and month, else the general hours of its weekday. */
    private static String hours(JsonArray generelle, JsonArray holidays, Calendar day) {
        String dayMonth = new SimpleDateFormat("dd-MM").format(day.getTime());
        for (JsonElement e : holidays) {
            if (e.getAsJsonObject().get("Dato").getAsString().equals(dayMonth)) {
                return e.getAsJsonObject().get("Tid").getAsString();
            }
        }
        return generelle.get(day.get(Calendar.DAY_OF_WEEK) - 1).getAsString();
    }

    private static Map<String, Object> entry(int dag, String tid) {
        boolean lukket = tid.equals("Lukket");
        Map<String, Object> entry = new LinkedHashMap<String, Object>();
        entry.put("Dagnummer", dag);
        entry.put("ErLukket", lukket);
        entry.put("FraKlokken", lukket ? "Lukket" : tid.substring(0, 5));
        entry.put("TilKlokken", lukket ? "" : tid.substring(6));
        return entry;
    }

    /** "08:00-21:00" with start 0 gives 480, with start 6 gives 1260. */
    private static int minutes(String tid, int start) {
        return Integer.parseInt(tid.substring(start, start + 2)) * 60 + Integer.parseInt(tid.substring(start + 3, start + 5));
    }

    private static LocalServer.Response envelope(Object response) throws IOException {
        Map<String, Object> envelope = new LinkedHashMap<String, Object>();
        envelope.put("Errors", new Object[0]);
        envelope.put("HasErrors", false);
        envelope.put("Response", response);
        return LocalServer.Response.json(GSON.toJson(envelope));
    }

    private static LocalServer.Response error(String message) throws IOException {
        Map<String, Object> err = new LinkedHashMap<String, Object>();
        err.put("id", 1);
        err.put("ReturnCode", 8);
        err.put("ReasonCode", 404);
        err.put("Message", message);
        Map<String, Object> envelope = new LinkedHashMap<String, Object>();
        envelope.put("Errors", new Object[] {err});
        envelope.put("HasErrors", true);
        return LocalServer.Response.json(GSON.toJson(envelope));
    }
}
