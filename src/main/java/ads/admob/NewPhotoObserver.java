/*
 * Watches the media store and tells a handler when a new photo appears. On each change it checks
 * the gallery-dialog preference and an app-wide ignore flag. It then queries the images table
 * newest first, and if the newest image was added recently, it sends that image's file path to the
 * handler as message 1234. The same handler is passed to the ContentObserver superclass, so
 * onChange also runs on it.
 */
package ads.admob;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.brivanix.photo.vault.photovault.PhotoVaultApplication;

public class NewPhotoObserver extends ContentObserver {

    private Context context;
    private Handler handler;
    /**
     * Wall-clock time of the last message sent. It is set only when a message goes out, so checks
     * that find nothing recent do not start the 2000 ms quiet period.
     */
    private long lastChangeTime;

    public NewPhotoObserver(Context context, Handler handler) {
        super(handler);
        this.context = context;
        this.handler = handler;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        if (!PrefsHelper.getInstance(context).getBoolean("show_gallery_dialog", true)
                || PhotoVaultApplication.ignoreChanges) {
            return;
        }
        // Changes within 2000 ms of the last report are dropped: the media store sends several for
        // one new photo.
        if (System.currentTimeMillis() - lastChangeTime > 2000) {
            // read the newest image in the results
            Uri targetUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Cursor cursor = context.getContentResolver().query(targetUri
                    , null // Which columns return
                    , null // Which rows return
                    , null // selectionArgs
                    , MediaStore.Images.Media.DATE_ADDED + " desc");

            if (cursor != null) {
                if (cursor.getColumnCount() != 0 && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    long changeTime = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
                    // DATE_ADDED is stored in seconds, so the current time is converted to seconds
                    // before comparing; the 5000 limit is therefore in seconds too.
                    long now = System.currentTimeMillis() / 1000;
                    if (Math.abs(now - changeTime) < 5000) {
                        AnalyticsTracker.getInstance(context).logProperty("新照片加锁","检测到新增，发送Handler");
                        // The message's obj is the newest image's file path, read from the DATA
                        // column.
                        Message msg = handler.obtainMessage(1234, cursor
                                .getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
                        msg.sendToTarget();
                        lastChangeTime = System.currentTimeMillis();
                    }
                }
                cursor.close();
            }
        }
    }
}
