package com.brivanix.photo.vault.photovault;

import android.app.Application;

/**
 * The photo vault's application. It holds the flag that tells NewPhotoObserver to ignore media
 * store changes while the app itself moves photos in or out of the vault.
 */
public class PhotoVaultApplication extends Application {

    /**
     * On while the app moves photos, so the changes it makes to the media store bring no offer to
     * lock a "new" photo.
     */
    public static boolean ignoreChanges = false;
}
