// Replacement for the landscape API: the info of the places' landscapes and their users' likes and dislikes, counted while the server runs.
package replacement;

import static replacement.Json.obj;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import replacement.Places.Place;

/** GET .../api/landscape/ID; POST .../api/landscape/ID/like|dislike with user=U (a user's like replaces their dislike). */
final class Landscapes {
    private final Map<String, String> names = new HashMap<>();
    private final Map<String, Set<String>> likes = new HashMap<>(), dislikes = new HashMap<>();

    Landscapes(List<Place> places) {
        for (Place p : places) {
            for (int i = 0; i < p.landscapes().size(); i++) names.put(p.landscapes().get(i), p.name() + " " + (i + 1));
        }
    }

    /** The landscape's info after the request; null for an unknown landscape or request. */
    synchronized Map<String, Object> answer(String path, Map<String, String> q) {
        String[] parts = path.substring(path.indexOf("/landscape/") + "/landscape/".length()).split("/");
        String id = parts[0], user = q.get("user");
        if (!names.containsKey(id) || parts.length > 2) return null;
        if (parts.length == 2) {
            boolean like = parts[1].equals("like");
            if (!like && !parts[1].equals("dislike") || user == null || user.isEmpty()) return null;
            users(like ? likes : dislikes, id).add(user);
            users(like ? dislikes : likes, id).remove(user);
        }
        return obj("id", id, "name", names.get(id), "likes", users(likes, id).size(), "dislikes", users(dislikes, id).size());
    }

    private static Set<String> users(Map<String, Set<String>> map, String id) {
        return map.computeIfAbsent(id, k -> new HashSet<>());
    }
}
