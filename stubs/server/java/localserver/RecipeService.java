// Part of the local stand-in server (see LocalServer).
package localserver;

import java.util.Map;

class RecipeService extends LocalServer.Service {
    @Override
    String[] paths() {
        return new String[0];
    }

    @Override
    LocalServer.Response answer(String path, Map<String, String> query) {
        return null;
    }
}
