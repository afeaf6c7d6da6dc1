/*
 * Reads the device's photo paths on a pool thread, groups them by parent folder, and shows each
 * folder as an album in one grid; tapping an album fills a second grid and shows the lock button.
 * The albums and albumPhotos lists are filled in the same order, so one album grid position
 * indexes both. The photos and photoAdapter fields always describe the album currently open, and
 * lockSelected reads the checked paths from them. Locking runs PhotoFileManager.lockPhotos off the
 * main thread behind a progress dialog, then finishes.
 */
package com.brivanix.photo.vault.photovault.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.brivanix.photo.vault.photovault.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ads.admob.Album;
import ads.admob.AlbumGridAdapter;
import ads.admob.GridPhotoAdapter;
import ads.admob.PhotoFileManager;

/**
 * Adds photos to the vault from the device's albums: a grid of albums (one per folder), then the
 * photos of the album tapped, where taps select. Locking the selected ones ends with RESULT_OK.
 */
public class ImageGalleryActivity extends AppCompatActivity {

    private GridView albumGrid;
    private GridView photoGrid;
    private View lockButton;
    private List<Album> albums = new ArrayList<>();
    /**
     * Parallel to albums: entry i holds the paths of album i, and its first path is that album's
     * cover.
     */
    private List<List<String>> albumPhotos = new ArrayList<>();
    /**
     * Set by openAlbum and null before the first album has been opened.
     */
    private List<String> photos;
    private GridPhotoAdapter photoAdapter;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gallery);
        setTitle(R.string.vault_gallery_title);
        albumGrid = (GridView) findViewById(R.id.album_grid);
        photoGrid = (GridView) findViewById(R.id.photo_grid);
        lockButton = findViewById(R.id.lock);
        albumGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openAlbum(position);
            }
        });
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lockSelected();
            }
        });
        loadAlbums();
    }

    @Override
    public void onBackPressed() {
        // Back from an album's photos goes back to the albums.
        if (photoGrid.getVisibility() == View.VISIBLE) {
            showAlbums();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Groups the device's photos, newest first, by folder; an album's cover is its newest photo.
     */
    private void loadAlbums() {
        new AsyncTask<Void, Void, Map<String, List<String>>>() {
            @Override
            protected Map<String, List<String>> doInBackground(Void... params) {
                // LinkedHashMap keeps folders in the order their first path appears in the list,
                // and each folder's paths stay in list order.
                Map<String, List<String>> folders = new LinkedHashMap<>();
                for (String path : PhotoFileManager.loadPhotoPaths(ImageGalleryActivity.this)) {
                    String folder = new File(path).getParent();
                    if (!folders.containsKey(folder)) {
                        folders.put(folder, new ArrayList<String>());
                    }
                    folders.get(folder).add(path);
                }
                return folders;
            }

            @Override
            protected void onPostExecute(Map<String, List<String>> folders) {
                // A folder list is only created together with the path that adds it, so every list
                // has at least one path and get(0) always finds a cover.
                for (Map.Entry<String, List<String>> folder : folders.entrySet()) {
                    Album album = new Album();
                    album.setName(new File(folder.getKey()).getName());
                    album.setCoverPath(folder.getValue().get(0));
                    album.setCount(folder.getValue().size());
                    albums.add(album);
                    albumPhotos.add(folder.getValue());
                }
                albumGrid.setAdapter(new AlbumGridAdapter(ImageGalleryActivity.this, albums, albumGrid));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void openAlbum(int position) {
        // This is the same list object held in albumPhotos, so positions in the photo grid index
        // it directly.
        photos = albumPhotos.get(position);
        photoAdapter = new GridPhotoAdapter(this, photos, photoGrid);
        photoGrid.setAdapter(photoAdapter);
        setTitle(albums.get(position).getName());
        // Hiding the album grid and showing the photo grid is what onBackPressed tests to decide
        // whether back returns to the albums.
        albumGrid.setVisibility(View.GONE);
        photoGrid.setVisibility(View.VISIBLE);
        lockButton.setVisibility(View.VISIBLE);
    }

    private void showAlbums() {
        setTitle(R.string.vault_gallery_title);
        photoGrid.setVisibility(View.GONE);
        lockButton.setVisibility(View.GONE);
        albumGrid.setVisibility(View.VISIBLE);
    }

    private void lockSelected() {
        // Maps each checked grid position back to a path in the open album.
        final List<String> selected = new ArrayList<>();
        for (int position : photoAdapter.getCheckedPositions()) {
            selected.add(photos.get(position));
        }
        // With nothing checked, the button does nothing: no dialog appears and the activity stays
        // open.
        if (selected.isEmpty()) {
            return;
        }
        progressDialog = ProgressDialog.show(this, getString(R.string.progress_dlg_title),
                getString(R.string.progress_dlg_locking));
        new AsyncTask<Void, Void, List<String>>() {
            @Override
            protected List<String> doInBackground(Void... params) {
                // The returned list is handed to onPostExecute but not used there.
                return PhotoFileManager.lockPhotos(ImageGalleryActivity.this, selected);
            }

            @Override
            protected void onPostExecute(List<String> locked) {
                // The result is RESULT_OK with no data intent, whatever lockPhotos returned, so
                // the caller must reload the vault itself.
                progressDialog.dismiss();
                setResult(RESULT_OK);
                finish();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
