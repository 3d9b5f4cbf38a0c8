/*
 * Keeps a list of posts plus one post open in an editor, all inside a single JSON object that
 * callers share and persist. Posts live in "posts", and the editor is the three fields editorId,
 * editorBody and editorPhotos. save, append and remove change the list and keep the editor in step
 * through open or fresh. Every post is stored as a deep copy, so later edits to an argument do not
 * leak into the list.
 */
package kr.quaderio.mobile;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PostLibrary {
    final JSONObject data;

    PostLibrary(JSONObject source) {
        data = source;
        if (data.optJSONArray("posts") == null) put(data, "posts", new JSONArray());
    }

    static void put(JSONObject object, String key, Object value) {
        // Turns the checked JSONException into an unchecked one so callers need no try blocks.
        try { object.put(key, value); } catch (JSONException error) { throw new IllegalStateException(error); }
    }

    static JSONObject copy(JSONObject source) {
        // Serializing and reparsing gives a deep copy.
        try { return new JSONObject(source.toString()); } catch (JSONException error) { throw new IllegalStateException(error); }
    }

    static JSONArray photos(JSONArray source) {
        // Null becomes an empty array, so callers always get a photo list.
        try { return source == null ? new JSONArray() : new JSONArray(source.toString()); } catch (JSONException error) { throw new IllegalStateException(error); }
    }

    static boolean content(JSONObject post) {
        // A post has content when its body is not blank or it has at least one photo.
        return !post.optString("body").trim().isEmpty() || photos(post.optJSONArray("photos")).length() > 0;
    }

    JSONArray posts() { return data.optJSONArray("posts"); }

    JSONObject find(String id) {
        for (int i = 0; i < posts().length(); i++) {
            JSONObject post = posts().optJSONObject(i);
            if (post != null && id.equals(post.optString("id"))) return post;
        }
        return null;
    }

    JSONObject draft() {
        String id = data.optString("editorId");
        // The generated id is written back, so later calls return a draft with the same id.
        if (id.isEmpty()) { id = UUID.randomUUID().toString(); put(data, "editorId", id); }
        JSONObject post = new JSONObject();
        put(post, "id", id);
        put(post, "body", data.optString("editorBody"));
        put(post, "photos", photos(data.optJSONArray("editorPhotos")));
        return post;
    }

    void open(JSONObject post) {
        put(data, "editorId", post.optString("id"));
        put(data, "editorBody", post.optString("body"));
        put(data, "editorPhotos", photos(post.optJSONArray("photos")));
    }

    void fresh() {
        JSONObject post = new JSONObject();
        put(post, "id", UUID.randomUUID().toString());
        open(post);
    }

    JSONObject save(String id, String body, JSONArray images) {
        JSONObject existing = find(id), post = new JSONObject();
        put(post, "id", id);
        put(post, "body", body);
        put(post, "photos", photos(images));
        // A post is checked only if it has content and was not unchecked before: a stored false
        // survives a save, while a missing flag counts as true.
        put(post, "checked", content(post) && (existing == null || existing.optBoolean("checked", true)));
        put(post, "updatedAt", System.currentTimeMillis());
        // A new post with no body and no photos is not added, but an existing one is replaced even
        // when emptied.
        upsert(post, existing != null || content(post));
        open(post);
        return post;
    }

    void upsert(JSONObject post, boolean insertIfMissing) {
        for (int i = 0; i < posts().length(); i++) {
            JSONObject current = posts().optJSONObject(i);
            if (post.optString("id").equals(current.optString("id"))) {
                try { posts().put(i, copy(post)); } catch (JSONException error) { throw new IllegalStateException(error); }
                return;
            }
        }
        if (insertIfMissing) posts().put(copy(post));
    }

    int append(JSONObject post, JSONArray images) {
        String id = post.optString("id");
        JSONObject base = find(id);
        // Starts from the stored version when one exists, so photos already saved are kept.
        JSONObject next = base == null ? copy(post) : copy(base);
        JSONArray current = photos(next.optJSONArray("photos"));
        int beforeCount = current.length();
        // Caps the list at 20 photos: with 18 stored and 5 offered, 2 are added and 2 is returned.
        for (int i = 0; i < images.length() && current.length() < 20; i++) {
            current.put(copy(images.optJSONObject(i)));
        }
        final int added = current.length() - beforeCount;
        put(next, "photos", current);
        // Posts without a selection flag become selected when photos are added.
        if (!next.has("checked")) put(next, "checked", true);
        put(next, "updatedAt", System.currentTimeMillis());
        upsert(next, content(next));
        // The editor is refreshed only when the changed post is the one open in it.
        if (id.equals(data.optString("editorId"))) open(next);
        return added;
    }

    void remove(String id) {
        // Walks backwards so a removal does not shift entries still to be checked, and every post
        // with the id is removed.
        for (int i = posts().length() - 1; i >= 0; i--) {
            if (id.equals(posts().optJSONObject(i).optString("id"))) posts().remove(i);
        }
        // If the open post was removed, the editor restarts on a new empty post.
        if (id.equals(data.optString("editorId"))) fresh();
    }
}
