/*
 * Stands in for the media store's images table inside Robolectric, keeping rows of id, file path
 * and date added in memory. install registers it under the media authority, and addPhoto writes a
 * real file and inserts its row through the resolver. query and delete accept no selection or only
 * "_data=?". Inserts and deletes that change rows notify observers of the URI, and paths() lets
 * tests inspect what the table holds.
 */
package ads.admob;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Test stand-in for the media store's images table: rows of _id, _data, date_added. */
public class VaultMediaStore extends ContentProvider {
    /**
     * Each row array follows this order: index 0 is the id, 1 the path, 2 the date added.
     */
    static final List<String> COLUMNS = Arrays.asList("_id", "_data", "date_added");
    /**
     * Rows and nextId are only touched while holding this object's monitor.
     */
    private final List<Object[]> rows = new ArrayList<>();
    private long nextId = 1;

    static VaultMediaStore install() {
        // Registering under MediaStore.AUTHORITY routes resolver calls on media URIs to this
        // provider.
        return Robolectric.setupContentProvider(VaultMediaStore.class, MediaStore.AUTHORITY);
    }

    /** Writes a photo file and adds its row through the resolver, as a camera app would. */
    static File addPhoto(android.content.Context context, File dir, String name, long dateAdded) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        // The file's content is its own name, so it is never empty.
        out.write(name.getBytes());
        out.close();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.Media.DATE_ADDED, dateAdded);
        // The row goes in through the resolver, so observers of the images URI get notified as
        // they would on a device.
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    /**
     * A new list of paths in insertion order; later changes to the table do not alter it.
     */
    synchronized List<String> paths() {
        List<String> paths = new ArrayList<>();
        for (Object[] row : rows) paths.add((String) row[1]);
        return paths;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Selection: none or "_data=?"; any sort order sorts by date_added ("... desc": newest first). */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        checkSelection(selection);
        List<Object[]> found = new ArrayList<>();
        // With "_data=?" a row matches only if its path equals args[0] exactly.
        for (Object[] row : rows) if (selection == null || row[1].equals(args[0])) found.add(row);
        // Only a trailing " desc", in any case, reverses the order. For example "date_added DESC"
        // on dates 100 and 200 gives 200 first. Collections.sort is stable, so rows with equal
        // dates keep their insertion order.
        final int order = sort != null && sort.toLowerCase().endsWith(" desc") ? -1 : 1;
        if (sort != null) Collections.sort(found, new Comparator<Object[]>() {
            public int compare(Object[] a, Object[] b) {
                return order * Long.compare((Long) a[2], (Long) b[2]);
            }
        });
        // A null projection returns all three columns.
        String[] columns = projection == null ? COLUMNS.toArray(new String[0]) : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] row : found) {
            Object[] out = new Object[columns.length];
            // Each requested column is looked up by its position in COLUMNS, so requested names
            // must be among _id, _data and date_added.
            for (int i = 0; i < columns.length; i++) out[i] = row[COLUMNS.indexOf(columns[i])];
            cursor.addRow(out);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id;
        // The id is taken and the row added under the lock, while the notification goes out after
        // the lock is released.
        synchronized (this) {
            id = nextId++;
            rows.add(new Object[]{id, values.getAsString("_data"), values.getAsLong("date_added")});
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        checkSelection(selection);
        int count = 0;
        synchronized (this) {
            // Walking backwards means that removing row i does not shift the rows still to be
            // checked.
            for (int i = rows.size() - 1; i >= 0; i--) {
                if (selection == null || rows.get(i)[1].equals(args[0])) {
                    rows.remove(i);
                    count++;
                }
            }
        }
        // Observers hear of a delete only when at least one row went.
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /** The app's selections must take their values as parameters. */
    private static void checkSelection(String selection) {
        // Any other selection string throws, so a selection with an inline value makes the calling
        // test fail.
        if (selection != null && !selection.equals("_data=?")) throw new IllegalArgumentException(selection);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Updates change nothing and report 0 rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
