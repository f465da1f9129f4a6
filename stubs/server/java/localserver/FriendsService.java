// Part of the local stand-in server (see LocalServer): the friends list of the signed-in user,
// behind the app's facebook_url string. The friends are read from data/friends.json; a request
// without an access token is refused with an OAuth error, as the list is private to the user.
package localserver;

import java.io.IOException;
import java.util.Map;

class FriendsService extends LocalServer.Service {
    @Override
    String[] paths() {
        return new String[] {"/facebook/me/friends"};
    }

    @Override
    LocalServer.Response answer(String path, Map<String, String> query) throws IOException {
        String token = query.get("access_token");
        if (token == null || token.trim().isEmpty()) {
            return new LocalServer.Response(400, "application/json; charset=utf-8",
                    "{\"error\":{\"type\":\"OAuthException\",\"message\":\"An access token is required\"}}".getBytes("UTF-8"));
        }
        return LocalServer.Response.json(LocalServer.data("friends.json"));
    }
}
