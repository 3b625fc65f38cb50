/*
 * Writes a JPEG byte array into the phone's Pictures folder, inside one fixed album. The name is
 * checked first, and then one of two paths runs. Below API 29 the file is written directly and the
 * media scanner is told about it. From 29 on, a MediaStore row is inserted as pending, the bytes
 * are streamed into it, and then it is marked ready. Any IOException comes back out as an
 * IllegalStateException with the cause attached.
 */
package app.fentatix.bump;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Saves a JPEG into the phone's Pictures folder, in its own album. */
final class Gallery {

    private static final String ALBUM = "Bumplings";

    /**
     * Worked examples: "bump_3.jpg" passes, while "a/b.jpg" and "../x.jpg" fail because '/' is
     * outside the class, and "x.png" fails on the suffix.
     */
    static void save(Context c, String name, byte[] jpeg) {
        // A name goes toward a file path on the old-android branch — a "../"
        // in it would walk out of the pictures folder
        if (!name.matches("[A-Za-z0-9_.-]+\\.jpg")) throw new IllegalArgumentException("bad file name " + name);

        String dir = Environment.DIRECTORY_PICTURES;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Before Android 10 the file is written directly
                File folder = new File(Environment.getExternalStoragePublicDirectory(dir), ALBUM);
                // mkdirs returns false for a folder that already exists, so isDirectory is checked
                // first to keep an existing album from counting as a failure.
                if (!folder.isDirectory() && !folder.mkdirs())
                    throw new IllegalStateException("could not make " + folder);
                File file = new File(folder, name);
                // A file with the same name is truncated and overwritten.
                try (OutputStream out = new FileOutputStream(file)) { out.write(jpeg); }
                // Android's index has to be told, or the photo app won't see it
                MediaScannerConnection.scanFile(c, new String[]{file.getPath()}, null, null);
                return;
            }

            ContentResolver r = c.getContentResolver();
            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // This gives the album path inside Pictures, so the new row lands next to the files
            // the old-android branch writes.
            v.put(MediaStore.Images.Media.RELATIVE_PATH, dir + "/" + ALBUM);
            // Pending until the bytes are in
            v.put(MediaStore.Images.Media.IS_PENDING, 1);
            // insert returns null when the provider refuses the row, and that is turned into a
            // throw here.
            Uri uri = r.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), v);
            if (uri == null) throw new IllegalStateException("the gallery wouldn't take " + name);
            // If opening or writing fails the row goes too; once the bytes are written it stays
            boolean ok = false;
            // ok only becomes true after the write succeeds, so a null stream or an IOException
            // deletes the half-made row before the exception moves on.
            try {
                try (OutputStream out = r.openOutputStream(uri)) {
                    if (out == null) throw new IllegalStateException("the gallery wouldn't open " + name);
                    out.write(jpeg);
                    ok = true;
                }
                ContentValues done = new ContentValues();
                done.put(MediaStore.Images.Media.IS_PENDING, 0);
                // Clearing IS_PENDING is what lets other apps, such as the gallery, see the photo.
                r.update(uri, done, null, null);
                return;
            } finally {
                if (!ok) r.delete(uri, null, null);
            }
        } catch (IOException e) {
            throw new IllegalStateException("could not save " + name + " to the gallery: " + e.getMessage(), e);
        }
    }
}
