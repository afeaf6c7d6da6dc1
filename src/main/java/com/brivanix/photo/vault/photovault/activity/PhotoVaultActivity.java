package com.brivanix.photo.vault.photovault.activity;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.brivanix.photo.vault.photovault.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ads.admob.AdManager;
import ads.admob.FragmentTabAdapter;
import ads.admob.HomeFragment;
import ads.admob.NewPhotoObserver;
import ads.admob.PhotoFileManager;
import ads.admob.RecentPhotosFragment;

/**
 * The app's main screen: the vault (HomeFragment) and the recent photos as two tabbed pages. While
 * it lives it watches the media store and offers to lock each new photo.
 */
public class PhotoVaultActivity extends AppCompatActivity {

    /**
     * 1: photos were locked (from the recent list or a new-photo offer), so the vault is read again;
     * 2: the vault changed, so the recent photos are read again; 1234: a new photo (obj: its path)
     * to offer for locking.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler is created with the activity on the main thread, so its messages run
            // there and may touch the fragments.
            switch (msg.what) {
                case 1:
                    homeFragment.refreshImages();
                    break;
                case 2:
                    recentFragment.reload();
                    break;
                case 1234:
                    offerLock((String) msg.obj);
                    break;
            }
        }
    };

    private HomeFragment homeFragment;
    private RecentPhotosFragment recentFragment;
    private NewPhotoObserver photoObserver;
    /**
     * The last photo offered, so the observer's later reports of the same newest photo ask once.
     */
    private String offeredPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_vault);
        AdManager.getInstance(this).getUnityAdManager().init(this);

        homeFragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putInt("flag", 0);
        homeFragment.setArguments(args);
        recentFragment = new RecentPhotosFragment();
        // After a restart the pager shows the fragments it restored, so those get the messages.
        if (savedInstanceState != null && getSupportFragmentManager().getFragments() != null) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof HomeFragment) {
                    homeFragment = (HomeFragment) fragment;
                } else if (fragment instanceof RecentPhotosFragment) {
                    recentFragment = (RecentPhotosFragment) fragment;
                }
            }
        }
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(homeFragment);
        fragments.add(recentFragment);
        String[] titles = {getString(R.string.vault_tab_vault), getString(R.string.vault_tab_recent)};
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        // The pager gets the same instances the handler refers to, so messages reach the pages on
        // screen.
        viewPager.setAdapter(new FragmentTabAdapter(getSupportFragmentManager(), titles, fragments));
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        photoObserver = new NewPhotoObserver(this, handler);
        // true also reports changes to the URIs below this one, such as single images.
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                true, photoObserver);
    }

    @Override
    protected void onDestroy() {
        // Unregistering and dropping queued messages keeps the observer and handler from reaching
        // the fragments after destroy.
        getContentResolver().unregisterContentObserver(photoObserver);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void offerLock(final String path) {
        // No dialog for a null path, for the path just offered, or while finishing, so no dialog
        // is attached to a closing window.
        if (path == null || path.equals(offeredPath) || isFinishing()) {
            return;
        }
        // Set before the dialog shows, so a cancelled offer also counts and the same path is not
        // asked about again.
        offeredPath = path;
        new AlertDialog.Builder(this, R.style.DialogStyle)
                .setTitle(R.string.vault_new_photo_title)
                .setMessage(getString(R.string.vault_new_photo_message, path))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.vault_lock, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        lockNewPhoto(path);
                    }
                })
                .show();
    }

    private void lockNewPhoto(final String path) {
        new AsyncTask<Void, Void, List<String>>() {
            @Override
            protected List<String> doInBackground(Void... params) {
                return PhotoFileManager.lockPhotos(PhotoVaultActivity.this, Collections.singletonList(path));
            }

            @Override
            protected void onPostExecute(List<String> locked) {
                // Both pages are refreshed only if something was locked. The vault is refreshed
                // first, then the recent list.
                if (!locked.isEmpty()) {
                    handler.sendEmptyMessage(1);
                    handler.sendEmptyMessage(2);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
