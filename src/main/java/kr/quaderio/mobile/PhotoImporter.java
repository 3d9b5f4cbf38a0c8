/*
 * Copies a picked content URI into the app's photos directory and returns a JSON record describing
 * the saved file. The stream first goes to a uniquely named .tmp file, capped at 50 MB. The
 * decoded header then decides whether the bytes are kept as they are, renamed with an extension
 * matching their MIME type, or decoded and re-encoded as JPEG at most 3072 px on the long side.
 * The result must stay under 25 MB, and on any failure both the temporary and the output file are
 * removed. The stored "file" name is the one NativeBand later checks and shares.
 */
package kr.quaderio.mobile;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

final class PhotoImporter {
    static final long INPUT_LIMIT = 50L * 1024L * 1024L;
    static final long OUTPUT_LIMIT = 25L * 1024L * 1024L;

    static JSONObject copy(Context context, Uri uri) throws Exception {
        // This default display name is used when the provider returns no name or the query fails.
        String name = "사진";
        try (Cursor cursor = context.getContentResolver().query(
                uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
                name = cursor.getString(0);
        } catch (RuntimeException ignored) {
            // Keep the default name when the provider cannot be queried.
        }
        File directory = new File(context.getFilesDir(), "photos");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("휴대폰 저장 공간을 확인해주세요");
        File temporary = new File(directory, UUID.randomUUID() + ".tmp");
        File output = null;
        try (InputStream input = context.getContentResolver().openInputStream(uri);
             FileOutputStream saved = new FileOutputStream(temporary)) {
            if (input == null) throw new IOException("사진을 열지 못했습니다");
            byte[] buffer = new byte[32768];
            long total = 0;
            int count;
            while ((count = input.read(buffer)) != -1) {
                // The running total is checked before each write, so a stream over 52,428,800
                // bytes is aborted before the excess reaches disk.
                total += count;
                if (total > INPUT_LIMIT) throw new IOException("사진 한 장은 50MB 이하여야 합니다");
                saved.write(buffer, 0, count);
            }
        } catch (Throwable error) {
            // A partial copy is deleted before the error propagates.
            temporary.delete();
            throw error;
        }

        boolean converted = false;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // A bounds-only decode reads the header to fill outMimeType, outWidth and outHeight
            // without allocating pixels.
            BitmapFactory.decodeFile(temporary.getPath(), bounds);
            // If BitmapFactory cannot identify the format, the provider's declared type is used
            // instead.
            String mime = bounds.outMimeType == null
                    ? context.getContentResolver().getType(uri)
                    : bounds.outMimeType;
            if (mime == null) mime = "";
            String extension = switch (mime.toLowerCase(Locale.ROOT)) {
                case "image/jpeg" -> "jpg";
                case "image/png" -> "png";
                case "image/gif" -> "gif";
                case "image/webp" -> "webp";
                case "image/bmp", "image/x-ms-bmp" -> "bmp";
                default -> "";
            };
            // Any type outside the listed ones, such as image/heic, is marked converted and
            // re-encoded as JPEG.
            converted = extension.isEmpty();
            if (!converted) {
                // A listed type whose header yields no dimensions is rejected as damaged or
                // unsupported rather than stored.
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
                    throw new IOException("사진 파일이 손상되었거나 지원하지 않는 형식입니다");
                output = new File(directory, UUID.randomUUID() + "." + extension);
                // Renaming keeps the original bytes; afterwards the temp file no longer exists, so
                // the later deletes do nothing.
                if (!temporary.renameTo(output))
                    throw new IOException("사진 저장에 실패했습니다");
            } else {
                Bitmap bitmap;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    BitmapFactory.Options scaled = new BitmapFactory.Options();
                    scaled.inSampleSize = 1;
                    // The sample size doubles until the long side fits, e.g. 8000 px: 1 → 2 (4000)
                    // → 4 (2000); unreadable bounds of -1 skip the loop.
                    while (Math.max(bounds.outWidth, bounds.outHeight) / scaled.inSampleSize > 3072)
                        scaled.inSampleSize *= 2;
                    bitmap = BitmapFactory.decodeFile(temporary.getPath(), scaled);
                } else {
                    bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(temporary), (decoder, info, source) -> {
                        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                        int width = info.getSize().getWidth(), height = info.getSize().getHeight();
                        // For example, a 6000×4000 image gives ratio 0.512, so it is decoded at
                        // 3072×2048; images already within 3072 keep ratio 1, and Math.max keeps
                        // each side at least 1 px.
                        double ratio = Math.min(1.0, 3072.0 / Math.max(width, height));
                        decoder.setTargetSize(Math.max(1, (int) (width * ratio)), Math.max(1, (int) (height * ratio)));
                    });
                }
                if (bitmap == null) throw new IOException("이 사진을 읽을 수 없습니다. 갤러리에서 JPG로 저장해주세요");
                output = new File(directory, UUID.randomUUID() + ".jpg");
                try (FileOutputStream saved = new FileOutputStream(output)) {
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, saved))
                        throw new IOException("사진 변환에 실패했습니다");
                } finally {
                    // Pixel memory is released whether or not compression succeeds.
                    bitmap.recycle();
                }
                // Only the last extension is swapped, so "IMG.heic" becomes "IMG.jpg" and a name
                // without a dot simply gets ".jpg" appended.
                name = name.replaceFirst("\\.[^.]+$", "") + ".jpg";
            }
            // The 26,214,400-byte cap applies to kept and converted files alike.
            if (output.length() > OUTPUT_LIMIT) throw new IOException("게시할 사진 한 장은 25MB 이하여야 합니다");
            JSONObject photo = new JSONObject();
            PostLibrary.put(photo, "file", output.getName());
            PostLibrary.put(photo, "name", name);
            PostLibrary.put(photo, "converted", converted);
            PostLibrary.put(photo, "bytes", output.length());
            return photo;
        } catch (Throwable error) {
            // An output file already written is removed too, so a failed import leaves nothing in
            // the photos directory.
            temporary.delete();
            if (output != null) output.delete();
            throw error;
        } finally {
            // This also removes the temp file on the conversion path, which never renames it.
            temporary.delete();
        }
    }
}
