/*
 * Builds intents that hand work to the external app named by PACKAGE: login() launches it and
 * share() passes a saved post to it. share() checks each stored photo name and file, turns them
 * into PhotoProvider URIs with read grants, and falls back to a text-only deep link when the post
 * has no photos. Both methods throw with a user-facing message when the app is missing or cannot
 * take the request.
 */
package kr.quaderio.mobile;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeBand {
    static final String PACKAGE = "com.nhn.android.band";

    static Intent login(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(PACKAGE);
        if (intent == null) throw new IllegalStateException("휴대폰에 공식 BAND 앱을 설치해주세요.");
        // NEW_TASK allows the intent to be started from a non-activity context.
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    static Intent share(Context context, JSONObject post) throws Exception {
        if (!Store.hasContent(post)) throw new IllegalArgumentException("먼저 글이나 사진을 저장해주세요.");
        JSONArray photos = post.optJSONArray("photos");
        ArrayList<Uri> uris = new ArrayList<>();
        if (photos != null) for (int i = 0; i < photos.length(); i++) {
            String file = photos.getJSONObject(i).getString("file");
            // Names must be lowercase hex and dashes plus a known image extension, which is the
            // UUID form PhotoImporter writes; path separators can never match.
            if (!file.matches("[a-f0-9-]+\\.(jpg|jpeg|png|gif|webp|bmp)")) throw new IOException("저장 사진의 파일 정보가 올바르지 않습니다.");
            File saved = new File(new File(context.getFilesDir(), "photos"), file);
            if (!saved.isFile() || saved.length() == 0) throw new IOException("저장 사진을 찾지 못했습니다. 사진을 다시 선택해주세요.");
            uris.add(PhotoProvider.uri(file));
        }
        Intent intent;
        if (!uris.isEmpty()) {
            // One photo uses ACTION_SEND with a single stream extra, while two or more use
            // SEND_MULTIPLE with the whole list.
            intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE).setType("image/*");
            if (uris.size() == 1) intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            else intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            if (!post.optString("body").isEmpty()) intent.putExtra(Intent.EXTRA_TEXT, post.optString("body"));
            // Every URI also goes into ClipData so the read-permission grant covers all photos,
            // not only the first.
            ClipData data = ClipData.newUri(context.getContentResolver(), "BAND 사진", uris.get(0));
            for (int i = 1; i < uris.size(); i++) data.addItem(new ClipData.Item(uris.get(i)));
            intent.setClipData(data);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            // Without photos, the body and this app's package name travel as query parameters of a
            // custom-scheme view URI.
            Uri uri = new Uri.Builder().scheme("bandapp").authority("create").appendPath("post")
                    .appendQueryParameter("text", post.optString("body"))
                    .appendQueryParameter("route", context.getPackageName()).build();
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        intent.setPackage(PACKAGE);
        // A null resolution means the installed app has no activity that accepts this exact
        // request.
        if (context.getPackageManager().resolveActivity(intent, 0) == null) throw new IllegalStateException("설치된 BAND 앱이 이 공유 요청을 열지 못했습니다. BAND 앱을 업데이트해주세요.");
        return intent;
    }
}
