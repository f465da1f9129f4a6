// Part of the local stand-in server (see LocalServer): the recipe web service (MD5 list, recipes
// by id, the campaign), the recipe images as placeholder PNGs, the catalogue page and the recipe
// page that shared links point at. Answers are computed from data/recipes.json and campaign.json.
package localserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

class RecipeService extends LocalServer.Service {
    private static final Pattern IMAGE = Pattern.compile("/images/(\\d+)-(stor|mellem)\\.png");
    /** One placeholder colour per recipe, dark enough for white text over it. */
    private static final int[] COLOURS = {0x8e3b2f, 0x2f6e8e, 0x4f7a2c, 0x8e6d2f, 0x6a3f8e, 0x2f8e7a};

    @Override
    String[] paths() {
        return new String[] {"/recipes", "/campaign", "/images/", "/catalogue", "/recipe"};
    }

    @Override
    LocalServer.Response answer(String path, Map<String, String> query) throws IOException {
        if (path.equals("/recipes/md5")) {
            JsonArray list = new JsonArray();
            for (JsonObject recipe : recipes().values()) {
                JsonObject item = new JsonObject();
                item.add("Id", recipe.get("Id"));
                item.add("MD5Value", recipe.get("MD5"));
                list.add(item);
            }
            return ok(list);
        }
        if (path.equals("/recipes")) {
            Map<Long, JsonObject> recipes = recipes();
            JsonArray list = new JsonArray();
            // Without ids the default "" splits into one empty string, which fails the digit
            // check, so such a request gets the error envelope instead of an empty list.
            for (String id : query.getOrDefault("ids", "").split(",")) {
                if (!id.trim().matches("\\d+")) {
                    return error("Ugyldigt opskrift-id: " + id);
                }
                JsonObject recipe = recipes.get(Long.valueOf(id.trim()));
                if (recipe != null) {
                    list.add(recipe);
                }
            }
            return ok(list);
        }
        if (path.equals("/campaign")) {
            JsonObject campaign = JsonParser.parseString(LocalServer.data("campaign.json")).getAsJsonObject();
            Map<Long, JsonObject> recipes = recipes();
            JsonArray embedded = new JsonArray();
            for (JsonElement id : campaign.getAsJsonArray("Opskrifter")) {
                // Campaign ids that are not in recipes.json are dropped, so the embedded list can
                // be shorter than the list in the file.
                if (recipes.containsKey(id.getAsLong())) {
                    embedded.add(recipes.get(id.getAsLong()));
                }
            }
            campaign.add("Opskrifter", embedded);
            return ok(campaign);
        }
        if (path.equals("/catalogue")) {
            return new LocalServer.Response(200, "text/html; charset=utf-8", LocalServer.data("catalogue.html").getBytes("UTF-8"));
        }
        if (path.equals("/recipe") && query.getOrDefault("id", "").matches("\\d+")) {
            JsonObject recipe = recipes().get(Long.valueOf(query.get("id")));
            if (recipe == null) {
                return null;
            }
            String html = "<html><head><meta charset=\"utf-8\"><title>" + recipe.get("Navn").getAsString() + "</title></head><body><h1>"
                    + recipe.get("Navn").getAsString() + "</h1><p>" + recipe.get("KortBeskrivelse").getAsString() + "</p></body></html>";
            return new LocalServer.Response(200, "text/html; charset=utf-8", html.getBytes("UTF-8"));
        }
        Matcher image = IMAGE.matcher(path);
        if (image.matches() && recipes().containsKey(Long.valueOf(image.group(1)))) {
            boolean large = image.group(2).equals("stor");
            // The colour is picked by id modulo the table size: id 7 gives 7 % 6 = 1, the second
            // colour.
            return new LocalServer.Response(200, "image/png", png(large ? 320 : 80, large ? 200 : 80,
                    COLOURS[(int) (Long.parseLong(image.group(1)) % COLOURS.length)]));
        }
        return null;
    }

    /** The recipes of the data file by id, each with its MD5 computed from its own data. */
    private static Map<Long, JsonObject> recipes() throws IOException {
        Map<Long, JsonObject> recipes = new LinkedHashMap<Long, JsonObject>();
        for (JsonElement element : JsonParser.parseString(LocalServer.data("recipes.json")).getAsJsonArray()) {
            JsonObject recipe = element.getAsJsonObject();
            // The hash is taken over the recipe's JSON before the MD5 field is added, and the file
            // is read again on every request, so an edited entry gets a new value at once.
            recipe.addProperty("MD5", md5(recipe.toString()));
            recipes.put(recipe.get("Id").getAsLong(), recipe);
        }
        return recipes;
    }

    private static String md5(String text) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** The COOPResponse envelope around a payload. */
    private static LocalServer.Response ok(JsonElement payload) throws IOException {
        JsonObject envelope = new JsonObject();
        envelope.add("Errors", new JsonArray());
        envelope.addProperty("HasErrors", false);
        envelope.add("Response", payload);
        return LocalServer.Response.json(new Gson().toJson(envelope));
    }

    /** The envelope with one COOPError and no payload. */
    private static LocalServer.Response error(String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("id", 1);
        error.addProperty("ReturnCode", 400);
        error.addProperty("ReasonCode", 1);
        error.addProperty("Message", message);
        JsonObject envelope = new JsonObject();
        JsonArray errors = new JsonArray();
        errors.add(error);
        envelope.add("Errors", errors);
        envelope.addProperty("HasErrors", true);
        return LocalServer.Response.json(new Gson().toJson(envelope));
    }

    /** A solid-colour PNG. */
    private static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
