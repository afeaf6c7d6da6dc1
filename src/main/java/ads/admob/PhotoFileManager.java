package ads.admob;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.brivanix.photo.vault.photovault.PhotoVaultApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Reads the device's photos from the media store and moves photos into and out of the app's
 * private vault folder. The place a photo came from is kept under its vault file name, so moving
 * it out puts it back there.
 */
public class PhotoFileManager {

    private static final String VAULT_DIR = "vault";
    private static final String ORIGINS = "vault_origins";
    /**
     * The media store tells its observers on the main thread after the change, so the app's own
     * changes stay ignored this long after a move ends.
     */
    private static final long IGNORE_DELAY_MS = 1000;
    /**
     * Counts moves begun. stopMoving compares against it to tell whether another move started
     * meanwhile.
     */
    private static int moves;

    /**
     * Returns the paths of the device's photos, newest first; an empty list when the media store
     * gives no answer.
     */
    public static List<String> loadPhotoPaths(Context context) {
        List<String> paths = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " desc");
        if (cursor == null) {
            return paths;
        }
        while (cursor.moveToNext()) {
            String path = cursor.getString(0);
            // Rows with no DATA path are skipped.
            if (path != null) {
                paths.add(path);
            }
        }
        cursor.close();
        return paths;
    }

    /**
     * Moves the photos into the vault and takes them out of the media store. Returns the paths of
     * those locked; a photo that is missing or cannot be moved stays where it is.
     */
    public static List<String> lockPhotos(Context context, List<String> paths) {
        List<String> locked = new ArrayList<>();
        File vault = getVaultDir(context);
        SharedPreferences origins = context.getSharedPreferences(ORIGINS, Context.MODE_PRIVATE);
        ContentResolver resolver = context.getContentResolver();
        // Set before the first move, so the observer ignores every change from this batch.
        startMoving();
        try {
            for (String path : paths) {
                File source = new File(path);
                // The free name is chosen before moving, so an existing vault file is never
                // overwritten.
                File target = freeFile(vault, source.getName());
                if (!source.isFile() || !move(source, target)) {
                    continue;
                }
                // The key is the vault name, which freeFile makes unique in the vault, so two
                // photos with the same name keep separate origins.
                origins.edit().putString(target.getName(), path).apply();
                // Dropping the media store row keeps the photo out of gallery listings. The vault
                // lies under getFilesDir.
                resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.Media.DATA + "=?", new String[]{path});
                locked.add(path);
            }
        } finally {
            // In finally, so the flag is still released when a move throws.
            stopMoving();
        }
        return locked;
    }

    /**
     * Returns the paths of the vault's photos, the most recently changed first.
     */
    public static List<String> loadAll(Context context) {
        File[] files = getVaultDir(context).listFiles();
        ArrayList<String> paths = new ArrayList<>();
        if (files == null) {
            return paths;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // The arguments are reversed so the newest files sort first.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (File file : files) {
            // Subfolders are left out.
            if (file.isFile()) {
                paths.add(file.getAbsolutePath());
            }
        }
        return paths;
    }

    /**
     * Deletes the files and returns the paths of those deleted.
     */
    public static List<String> delete(List<String> paths) {
        List<String> deleted = new ArrayList<>();
        for (String path : paths) {
            if (new File(path).delete()) {
                deleted.add(path);
            }
        }
        return deleted;
    }

    /**
     * Moves vault photos back to the folder they came from (under a free name there) and into the
     * media store. Returns the vault paths of those moved; a photo whose origin is unknown stays.
     */
    public static List<String> moveOut(Context context, List<String> paths) {
        List<String> moved = new ArrayList<>();
        SharedPreferences origins = context.getSharedPreferences(ORIGINS, Context.MODE_PRIVATE);
        ContentResolver resolver = context.getContentResolver();
        startMoving();
        try {
            for (String path : paths) {
                File source = new File(path);
                // Only files moved in by lockPhotos have an origin. Any other file is skipped.
                String origin = origins.getString(source.getName(), null);
                if (origin == null || !source.isFile()) {
                    continue;
                }
                File folder = new File(origin).getParentFile();
                // The origin folder may be gone since locking, so it is made again. mkdirs
                // returning false because it exists does no harm.
                folder.mkdirs();
                // e.g. if a.jpg is back at its origin already, the photo comes out as 1_a.jpg.
                File target = freeFile(folder, new File(origin).getName());
                if (!move(source, target)) {
                    continue;
                }
                // The origin is removed only after a successful move, so a failed one can be tried
                // again.
                origins.edit().remove(source.getName()).apply();
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, target.getAbsolutePath());
                values.put(MediaStore.Images.Media.DISPLAY_NAME, target.getName());
                // Guessed from the file extension; unknown extensions give null.
                values.put(MediaStore.Images.Media.MIME_TYPE, URLConnection.guessContentTypeFromName(target.getName()));
                // DATE_ADDED is in seconds, hence the division by 1000.
                values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
                resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                moved.add(path);
            }
        } finally {
            stopMoving();
        }
        return moved;
    }

    private static File getVaultDir(Context context) {
        // Internal app storage, which the media store does not index.
        File vault = new File(context.getFilesDir(), VAULT_DIR);
        vault.mkdirs();
        return vault;
    }

    /**
     * The file of that name in the folder, or "1_name", "2_name"... when the name is taken.
     */
    private static File freeFile(File folder, String name) {
        File file = new File(folder, name);
        // e.g. a.jpg, then 1_a.jpg, 2_a.jpg. The number goes in front of the whole name.
        for (int i = 1; file.exists(); i++) {
            file = new File(folder, i + "_" + name);
        }
        return file;
    }

    /**
     * Renames the file, or copies it and deletes the source where the two lie on other storage.
     */
    private static boolean move(File source, File target) {
        // renameTo fails across file systems, and the copy below takes over then.
        if (source.renameTo(target)) {
            return true;
        }
        try {
            InputStream in = new FileInputStream(source);
            try {
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A half-written copy is removed so that neither a partial file nor a taken name is
            // left behind.
            target.delete();
            return false;
        }
        // Keeps the photo's time, which loadAll sorts by.
        target.setLastModified(source.lastModified());
        // If the source cannot be deleted, the copy is removed, so the photo never ends up in both
        // places.
        if (!source.delete()) {
            target.delete();
            return false;
        }
        return true;
    }

    private static void startMoving() {
        moves++;
        // Tells the app's media observer to ignore changes while files move.
        PhotoVaultApplication.ignoreChanges = true;
    }

    private static void stopMoving() {
        // A later startMoving changes moves, so this run then leaves the flag on for that move.
        final int move = moves;
        // The delay lets the media store's notice for this move arrive, and be ignored, before the
        // flag drops.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // A move begun since then keeps the flag on.
                if (moves == move) {
                    PhotoVaultApplication.ignoreChanges = false;
                }
            }
        }, IGNORE_DELAY_MS);
    }
}
