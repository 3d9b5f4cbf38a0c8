/*
 * Serves saved photo files from the app's private "photos" folder to other apps as read-only
 * content addresses. uri builds an address whose last segment is the file name. file turns that
 * segment back into a File after checking its form and that it exists, and openFile and query both
 * rely on that check. Inserting, updating and deleting are refused.
 */
package kr.quaderio.mobile;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

public final class PhotoProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    static Uri uri(String name) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority("kr.quaderio.mobile.photos").appendPath(name).build();
    }

    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // Only lowercase hex digits and hyphens may come before a single image extension, so no
        // slash or ".." can reach the path; "A1.jpg" or "x.txt" is reported as not found.
        if (name == null || !name.matches("[a-f0-9-]+\\.(jpg|jpeg|png|gif|webp|bmp)")) throw new FileNotFoundException();
        File file = new File(new File(getContext().getFilesDir(), "photos"), name);
        if (!file.isFile()) throw new FileNotFoundException();
        return file;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than plain "r", such as "w" or "rw", is reported as not found.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        String type = URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
        // When the extension gives no known type, callers are told "image/jpeg".
        return type == null ? "image/jpeg" : type;
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
        try {
            File file = file(uri);
            // With no projection the row gives name and size.
            if (columns == null) columns = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // Any requested column other than SIZE, even an unknown one, is filled with the
                // file name.
                row[i] = OpenableColumns.SIZE.equals(columns[i]) ? file.length() : file.getName();
            }
            cursor.addRow(row);
            return cursor;
        } catch (Exception ignored) {
            // A bad or missing file yields a null cursor instead of an exception.
            return null;
        }
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
