// Part of the local stand-in server (see LocalServer): the graph service behind the app's
// facebook_url string. /facebook/me/friends gives the signed-in user's friends from
// data/friends.json, and is refused with an OAuth error without an access token;
// /facebook/<id>/picture gives a friend's profile picture, a plain placeholder in one colour.
package localserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

class FriendsService extends LocalServer.Service {
    @Override
    String[] paths() {
        return new String[] {"/facebook/"};
    }

    @Override
    LocalServer.Response answer(String path, Map<String, String> query) throws IOException {
        String friends = LocalServer.data("friends.json");
        if (path.equals("/facebook/me/friends")) {
            String token = query.get("access_token");
            // Any non-blank token is accepted, where the real graph checks the token and refuses
            // one it did not issue.
            if (token == null || token.trim().isEmpty()) {
                return new LocalServer.Response(400, "application/json; charset=utf-8",
                        "{\"error\":{\"type\":\"OAuthException\",\"message\":\"An access token is required\"}}".getBytes("UTF-8"));
            }
            return LocalServer.Response.json(friends);
        }
        String[] parts = path.split("/");
        // For example, /facebook/42/picture splits into "", "facebook", "42" and "picture", so
        // parts[2] is the friend id that is looked up.
        if (parts.length == 4 && parts[3].equals("picture")) {
            for (JsonElement friend : JsonParser.parseString(friends).getAsJsonObject().getAsJsonArray("data")) {
                if (friend.getAsJsonObject().get("id").getAsString().equals(parts[2])) {
                    BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
                    int[] pixels = new int[50 * 50];
                    Arrays.fill(pixels, 0x3b5998 ^ (parts[2].hashCode() & 0x3f3f3f));
                    image.setRGB(0, 0, 50, 50, pixels, 0, 50);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    ImageIO.write(image, "png", out);
                    return new LocalServer.Response(200, "image/png", out.toByteArray());
                }
            }
        }
        return null;
    }
}
