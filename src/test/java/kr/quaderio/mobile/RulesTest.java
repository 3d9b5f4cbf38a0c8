/*
 * Checks three rule sets through their entry points under Robolectric: the intent NativeBand.share
 * builds for a post, the data a Store builds from quaderio.json, and Timing's sampling, deadline
 * and post-address checks. The helper post builds the JSON shape share reads. save puts photo
 * bytes under filesDir/photos, where the share cases expect them. store writes raw file text
 * before constructing a Store, so each case starts from exactly that text.
 */
package kr.quaderio.mobile;

import static org.junit.Assert.*;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import kr.quaderio.mobile.stubs.BandAppStub;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the hand-off and the run settings rest on: NativeBand.share, Store's migration, Timing. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Robolectric's application; its files directory is where save and store write and what share
     * and Store are handed.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * With no file names the photos array is empty, which is the case that selects the text-only
     * hand-off below.
     */
    JSONObject post(String body, String... files) throws Exception {
        JSONArray photos = new JSONArray();
        for (String file : files) photos.put(new JSONObject().put("file", file));
        return new JSONObject().put("body", body).put("photos", photos);
    }

    /**
     * Creates the photos directory first. An empty byte array still creates the file, which lets
     * the refusal test tell a zero-byte photo from an absent one.
     */
    void save(String file, byte[] bytes) throws IOException { File dir = new File(app.getFilesDir(), "photos"); dir.mkdirs(); Files.write(new File(dir, file).toPath(), bytes); }

    /**
     * One photo gives ACTION_SEND with one stream URI and the body as text. Two give
     * ACTION_SEND_MULTIPLE with the URIs in post order and no text extra for an empty body. No
     * photos give an ACTION_VIEW deep link whose query holds the body and a route; every intent
     * targets BandAppStub.PACKAGE.
     */
    @Test public void shareSendsOnePhotoSeveralPhotosOrTextOnly() throws Exception {
        // The stub is installed so that share finds a target package. The dash-suffixed name
        // 0b-1.jpg is accepted, as the two-photo case shows.
        BandAppStub.install(); save("0a.png", PhotoTest.PNG); save("0b-1.jpg", PhotoTest.PNG);
        Intent one = NativeBand.share(app, post("안녕", "0a.png"));
        assertEquals(Intent.ACTION_SEND, one.getAction()); assertEquals(BandAppStub.PACKAGE, one.getPackage());
        assertEquals(PhotoProvider.uri("0a.png"), one.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertEquals("안녕", one.getStringExtra(Intent.EXTRA_TEXT));
        // The read-URI grant is what lets the receiving app open the PhotoProvider URIs.
        assertTrue((one.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Intent two = NativeBand.share(app, post("", "0a.png", "0b-1.jpg"));
        assertEquals(Intent.ACTION_SEND_MULTIPLE, two.getAction()); assertFalse(two.hasExtra(Intent.EXTRA_TEXT));
        assertEquals(List.of(PhotoProvider.uri("0a.png"), PhotoProvider.uri("0b-1.jpg")), two.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class));
        // The URIs are also carried as ClipData items, which is where Android applies an intent's
        // URI grant flags.
        assertEquals(PhotoProvider.uri("0b-1.jpg"), two.getClipData().getItemAt(1).getUri());
        Intent text = NativeBand.share(app, post("글 & 본문?"));
        Uri link = text.getData();
        assertEquals(Intent.ACTION_VIEW, text.getAction()); assertEquals(BandAppStub.PACKAGE, text.getPackage());
        // The scheme, authority and path are rebuilt to check the link target apart from its
        // query. The '&' and '?' in the body come back whole from getQueryParameter, so the body
        // is encoded into the query.
        assertEquals("bandapp://create/post", link.getScheme() + "://" + link.getAuthority() + link.getPath());
        assertEquals("글 & 본문?", link.getQueryParameter("text")); assertEquals("kr.quaderio.mobile", link.getQueryParameter("route"));
    }

    /**
     * Each refusal has its own type. A blank post throws IllegalArgumentException. A path or an
     * off-pattern name throws IOException with the file-info message, and a missing or zero-byte
     * photo throws IOException with the reselect message. A valid post here throws
     * IllegalStateException.
     */
    @Test public void shareRefusesEmptyPostsBadNamesMissingPhotosAndAnAppThatCannotTakeIt() throws Exception {
        // A body that is only whitespace, with no photos, leaves nothing to share.
        assertThrows(IllegalArgumentException.class, () -> NativeBand.share(app, post(" \n")));
        // 0A.png exists on disk, yet it is refused below by the name rule, so that rule is
        // case-sensitive and a file's existence does not satisfy it.
        save("0a.png", PhotoTest.PNG); save("0A.png", PhotoTest.PNG); save("0e.png", new byte[0]);
        for (String file : new String[]{"../quaderio.json", "0A.png", "0a.png.txt", "0a"})
            assertEquals(file, "저장 사진의 파일 정보가 올바르지 않습니다.", assertThrows(IOException.class, () -> NativeBand.share(app, post("", file))).getMessage());
        // 0f.png was never saved and 0e.png is empty. Both fail next to the valid 0a.png, so every
        // photo in the post is checked, not only the first.
        for (String file : new String[]{"0f.png", "0e.png"})
            assertEquals(file, "저장 사진을 찾지 못했습니다. 사진을 다시 선택해주세요.", assertThrows(IOException.class, () -> NativeBand.share(app, post("글", "0a.png", file))).getMessage());
        // This test does not call BandAppStub.install(). A valid one-photo post then fails with
        // IllegalStateException and the message asking the user to update the BAND app.
        assertEquals("설치된 BAND 앱이 이 공유 요청을 열지 못했습니다. BAND 앱을 업데이트해주세요.", assertThrows(IllegalStateException.class, () -> NativeBand.share(app, post("글", "0a.png"))).getMessage());
    }

    /**
     * Overwrites quaderio.json with the given text as UTF-8 and returns the data of a freshly
     * constructed Store, so each call sees only that text.
     */
    JSONObject store(String file) throws IOException {
        Files.write(new File(app.getFilesDir(), "quaderio.json").toPath(), file.getBytes(StandardCharsets.UTF_8));
        return new Store(app).data;
    }

    /**
     * A file without settingsVersion with min 150 and max 180 comes back with min 120 and
     * settingsVersion 2. It keeps its posts and gains empty bands and results arrays. The later
     * cases show the move is limited to that unversioned 150/180 pair.
     */
    @Test public void storeMovesTheOldMinimumOnceAndFillsWhatIsMissing() throws Exception {
        JSONObject old = store("{\"min\":150,\"max\":180,\"posts\":[{\"id\":\"p\"}]}");
        assertEquals(120, old.getInt("min")); assertEquals(2, old.getInt("settingsVersion"));
        assertEquals("p", old.getJSONArray("posts").getJSONObject(0).getString("id"));
        assertEquals(0, old.getJSONArray("bands").length()); assertEquals(0, old.getJSONArray("results").length());
        // This file is already at version 2, so min 150 is left alone; this is what keeps the move
        // from happening twice.
        assertEquals(150, store("{\"settingsVersion\":2,\"min\":150,\"max\":180}").getInt("min"));
        // There is no version here, but max 200 is not the old pair, so min stays 150.
        assertEquals(150, store("{\"min\":150,\"max\":200}").getInt("min"));
        // Truncated JSON does not throw; the Store falls back to min 120, max 180 and an empty
        // posts array.
        JSONObject broken = store("{\"min\":");
        assertEquals(120, broken.getInt("min")); assertEquals(180, broken.getInt("max")); assertEquals(0, broken.getJSONArray("posts").length());
    }

    @Test public void timingSamplesBoundedRangesAndChecksTimeoutsAndPostAddresses() {
        Random random = new Random(7);
        // 300 draws from a seeded Random between 120 and 122 all stay within both inclusive ends;
        // equal bounds of 5 and 5 can only return 5.
        for (int i = 0; i < 300; i++) { int s = Timing.sample(random, 120, 122); assertTrue(s >= 120 && s <= 122); }
        assertEquals(5, Timing.sample(random, 5, 5));
        // A negative min, a min above max, and a max of 86401 each throw IllegalArgumentException.
        for (int[] bad : new int[][]{{-1, 5}, {6, 5}, {0, 86401}}) assertThrows(IllegalArgumentException.class, () -> Timing.sample(random, bad[0], bad[1]));
        // These are the asserted results: arguments (30, 60, 50) give 40000, and (30, 33, 20) give
        // 30000.
        assertEquals(40000, Timing.publishAt(30, 60, 50)); assertEquals(30000, Timing.publishAt(30, 33, 20));
        // With a limit of 3, the value 3000 counts as expired and 2999 does not, so the boundary
        // itself expires. A limit of 0 never expires, even at Long.MAX_VALUE.
        assertTrue(Timing.expired(3000, 3)); assertFalse(Timing.expired(2999, 3)); assertFalse(Timing.expired(Long.MAX_VALUE, 0));
        // A limit of 2,200,000 times 1000 is past the int range, and a small value is still not
        // expired, so the comparison does not wrap.
        assertFalse(Timing.expired(1000, 2_200_000));
        for (String url : new String[]{"https://band.us/band/123/post/45", "https://www.band.us/band/123/post/45/"}) assertEquals(url, Timing.postUrl(url, "123"));
        // A different band id, plain http, an extra path segment and null all give an empty
        // string.
        for (String url : new String[]{"https://band.us/band/1234/post/45", "http://band.us/band/123/post/45", "https://band.us/band/123/post/45/x", null}) assertEquals("", Timing.postUrl(url, "123"));
        // A band id with a letter is refused even when the URL matches it exactly, so only digit
        // ids produce an address.
        assertEquals("", Timing.postUrl("https://band.us/band/12a/post/4", "12a"));
    }
}
