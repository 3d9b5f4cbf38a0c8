/*
 * Persists all app data as one JSON object in files/quaderio.json through AtomicFile. The
 * constructor reads the file, migrates timing settings and fills in missing top-level arrays.
 * Callers change `data` directly and then call `save`, which rewrites the whole file. Static
 * helpers turn JSON checked exceptions into unchecked ones and derive post titles.
 */
package kr.quaderio.mobile;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {
    final Context context;
    final AtomicFile file;
    JSONObject data;

    Store(Context app) {
        context = app;
        file = new AtomicFile(new File(app.getFilesDir(), "quaderio.json"));
        try {
            // If reading or parsing fails for any reason, including a missing file, the store
            // starts from an empty object.
            data = new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            data = new JSONObject();
        }
        // A version 0 file with min 150 and max 180 gets min 120. A missing min becomes 120.
        // Writing version 2 afterwards makes the migration run only once.
        int normalized = Timing.migrateMinimum(data.optInt("settingsVersion", 0),
                data.optInt("min", 120), data.optInt("max", 180));
        put(data, "min", normalized);
        if (!data.has("max")) put(data, "max", 180);
        put(data, "settingsVersion", 2);
        if (!data.has("posts")) put(data, "posts", new JSONArray());
        if (!data.has("bands")) put(data, "bands", new JSONArray());
        if (!data.has("results")) put(data, "results", new JSONArray());
    }

    /**
     * Converts JSONException into an unchecked exception so callers need no try blocks.
     */
    static void put(JSONObject object, String key, Object value) {
        try { object.put(key, value); }
        catch (JSONException error) { throw new IllegalStateException(error); }
    }

    JSONArray array(String key) {
        return data.optJSONArray(key);
    }

    /**
     * On any failure, `failWrite` drops the partial write and keeps the previous file, and the
     * error is rethrown with a storage message that `Session.report` catches.
     */
    void save() {
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(data.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (Exception error) {
            if (output != null) file.failWrite(output);
            throw new IllegalStateException("저장 공간을 확인해주세요.", error);
        }
    }

    /**
     * Reads the asset in 8 KB chunks and decodes it as UTF-8; a missing asset throws.
     */
    String asset(String name) {
        try (InputStream input = context.getAssets().open(name);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] bytes = new byte[8192];
            int count;
            while ((count = input.read(bytes)) != -1) output.write(bytes, 0, count);
            return output.toString("UTF-8");
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Uses the first line of the trimmed body; a post with only photos gives, for example, "사진 2장
     * · a.jpg".
     */
    static String title(JSONObject post) {
        String body = post.optString("body").trim();
        if (!body.isEmpty()) return body.split("\n")[0];
        JSONArray photos = post.optJSONArray("photos");
        return "사진 " + (photos == null ? 0 : photos.length()) + "장 · "
                + (photos != null && photos.length() > 0
                ? photos.optJSONObject(0).optString("name") : "");
    }

    static boolean hasContent(JSONObject post) {
        return !post.optString("body").trim().isEmpty() ||
                (post.optJSONArray("photos") != null && post.optJSONArray("photos").length() > 0);
    }

    /**
     * Makes a deep copy by round-tripping through JSON text.
     */
    static JSONObject copy(JSONObject value) {
        try { return new JSONObject(value.toString()); }
        catch (Exception error) { throw new IllegalStateException(error); }
    }
}
