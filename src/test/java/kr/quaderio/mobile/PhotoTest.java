/*
 * Exercises the app's read-only photo provider through the ContentResolver, and the importer that
 * copies picked images into the files/photos folder. A test Gallery provider, registered under the
 * gallery authority before each test, serves files from the cache directory, so put can create an
 * image of any content and length for the importer to read. Tests check the served bytes, type and
 * metadata, the refusal of bad names and of every write, and that refused imports leave the photos
 * folder empty.
 */
package kr.quaderio.mobile;

import static org.junit.Assert.*;
import android.app.Application;
import android.content.*;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import java.io.*;
import java.nio.file.Files;
import java.util.Base64;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

/** PhotoProvider (GUIDE job 17) through the content resolver, and PhotoImporter's rules. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    /**
     * Bytes of a valid PNG image, used wherever a readable photo is needed; NativeHomeTest reuses
     * them.
     */
    static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    final Application app = RuntimeEnvironment.getApplication();
    final ContentResolver resolver = app.getContentResolver();
    /**
     * Folder that the provider serves and the importer writes into; tests that seed files create
     * it themselves.
     */
    final File photos = new File(app.getFilesDir(), "photos");

    /** The picker's side: cache files as content://gallery/NAME, typed by extension; a missing one is refused without a message. */
    public static final class Gallery extends ContentProvider {
        /**
         * Truncates, then writes the bytes; when size exceeds the byte count the file is extended
         * to size without holding that much in memory, which is how the importer's limits are
         * reached. A size of 0 leaves the exact bytes.
         */
        static Uri put(String name, byte[] bytes, long size) throws IOException {
            try (RandomAccessFile f = new RandomAccessFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), name), "rw")) { f.setLength(0); f.write(bytes); if (size > bytes.length) f.setLength(size); }
            return Uri.parse("content://gallery/" + name);
        }
        @Override public boolean onCreate() { return true; }
        /**
         * Type comes from the last segment's extension; anything other than .png or .jpg is
         * reported as image/heic.
         */
        @Override public String getType(Uri uri) { String n = uri.getLastPathSegment(); return n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") ? "image/jpeg" : "image/heic"; }
        /**
         * A name never put throws, which is how NativeHomeTest produces a failed import.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException { File f = new File(getContext().getCacheDir(), uri.getLastPathSegment()); if (!f.exists()) throw new FileNotFoundException(); return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY); }
        /**
         * One row with only DISPLAY_NAME, taken from the last path segment; no SIZE column is
         * offered.
         */
        @Override public Cursor query(Uri uri, String[] c, String s, String[] a, String o) { MatrixCursor m = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME}); m.addRow(new Object[]{uri.getLastPathSegment()}); return m; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    }

    @Before public void gallery() { Robolectric.setupContentProvider(Gallery.class, "gallery"); }

    /**
     * The provider must return the file bytes, image/png, a DISPLAY_NAME and a SIZE equal to the
     * file length; its manifest entry is not exported but grants URI permissions.
     */
    @Test public void providerServesASavedPhotoReadOnlyUnderItsAuthority() throws Exception {
        photos.mkdirs(); Files.write(new File(photos, "0af3-9c.png").toPath(), PNG);
        Uri uri = Uri.parse("content://kr.quaderio.mobile.photos/0af3-9c.png");
        try (InputStream in = resolver.openInputStream(uri)) { assertArrayEquals(PNG, in.readAllBytes()); }
        assertEquals("image/png", resolver.getType(uri));
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("0af3-9c.png", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(PNG.length, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        ProviderInfo info = app.getPackageManager().resolveContentProvider("kr.quaderio.mobile.photos", 0);
        assertFalse(info.exported); assertTrue(info.grantUriPermissions);
    }

    @Test public void providerRefusesBadNamesMissingFilesAndEveryWrite() throws Exception {
        // Saving a Store first makes the traversal target exist, and the three seeded files exist
        // too, so each refusal below comes from the name rule rather than a missing file.
        photos.mkdirs(); new Store(app).save();
        for (String name : new String[]{"0af3.png", "0AF3.png", "0af3.txt"}) Files.write(new File(photos, name).toPath(), PNG);
        // the store beside the photos folder, an uppercase name, another extension, a missing file
        for (String name : new String[]{"../quaderio.json", "0AF3.png", "0af3.txt", "0af4.png"}) {
            // Every refused name yields null from query and FileNotFoundException from opening.
            Uri bad = PhotoProvider.uri(name);
            assertNull(name, resolver.query(bad, null, null, null, null));
            assertThrows(name, FileNotFoundException.class, () -> resolver.openInputStream(bad));
        }
        Uri good = PhotoProvider.uri("0af3.png");
        // Opening in rw mode fails with FileNotFoundException, insert, update and delete throw
        // UnsupportedOperationException, and the file keeps its bytes afterwards.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(good, "rw"));
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(good, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(good, new ContentValues(), null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(good, null, null));
        assertArrayEquals(PNG, Files.readAllBytes(new File(photos, "0af3.png").toPath()));
        // A name with no extension is typed image/jpeg, and getType answers even though no such
        // file exists.
        assertEquals("image/jpeg", resolver.getType(PhotoProvider.uri("0af3")));
    }

    /**
     * copy returns a generated file name of lowercase hex and dashes ending in .png, the original
     * display name and converted false; the bytes are copied unchanged and only that one file
     * appears.
     */
    @Test public void importerKeepsListedTypes() throws Exception {
        JSONObject kept = PhotoImporter.copy(app, Gallery.put("IMG_1.png", PNG, 0));
        assertTrue(kept.getString("file").matches("[a-f0-9-]+\\.png"));
        assertEquals("IMG_1.png", kept.getString("name")); assertFalse(kept.getBoolean("converted"));
        assertArrayEquals(PNG, Files.readAllBytes(new File(photos, kept.getString("file")).toPath()));
        assertEquals(1, photos.list().length);
    }

    @Test public void importerRefusesOversizeAndDamagedPhotosLeavingNothing() throws Exception {
        // One byte over INPUT_LIMIT on a .jpg is refused with the 50MB message, and a .png one
        // byte over OUTPUT_LIMIT with the 25MB message for posting.
        assertEquals("사진 한 장은 50MB 이하여야 합니다", refused(Gallery.put("big.jpg", PNG, PhotoImporter.INPUT_LIMIT + 1)));
        assertEquals("게시할 사진 한 장은 25MB 이하여야 합니다", refused(Gallery.put("wide.png", PNG, PhotoImporter.OUTPUT_LIMIT + 1)));
        ShadowBitmapFactory.setAllowInvalidImageData(false); // else Robolectric makes 100x100 of any bytes
        assertEquals("사진 파일이 손상되었거나 지원하지 않는 형식입니다", refused(Gallery.put("bad.jpg", new byte[]{1, 2, 3}, 0)));
        // No partial copy remains after any of the three refusals.
        assertEquals(0, photos.list().length);
    }

    /**
     * Returns the message of the IOException thrown by copy; the test fails if copy returns
     * normally or throws another type.
     */
    String refused(Uri uri) { return assertThrows(IOException.class, () -> PhotoImporter.copy(app, uri)).getMessage(); }
}
