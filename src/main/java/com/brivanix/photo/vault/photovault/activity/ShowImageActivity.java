/*
 * Reads the list of paths from the "entities" extra and the path to open from "entity", or builds
 * a one-item list from "data" when no list was passed. The list goes to PhotoPagerAdapter. Both
 * buttons go through confirm: only the positive button builds the result and finishes, while
 * cancel leaves the viewer open with no result set.
 */
package com.brivanix.photo.vault.photovault.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.brivanix.photo.vault.photovault.R;

import java.util.ArrayList;
import java.util.List;

import ads.admob.PhotoPagerAdapter;

/**
 * Shows vault photos full size, one per page, opened at the one tapped. Deleting or moving out
 * the shown photo ends with RESULT_OK, "action" (delete or unlock) and "data" (its path); the
 * vault screen does the work.
 */
public class ShowImageActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private List<String> entities;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image);
        entities = getIntent().getStringArrayListExtra("entities");
        String entity = getIntent().getStringExtra("entity");
        // The grids that start it with only "data" show that one photo.
        if (entities == null) {
            // entity is replaced along with the list, so the indexOf call below finds position 0.
            entity = getIntent().getStringExtra("data");
            entities = new ArrayList<>();
            entities.add(entity);
        }
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new PhotoPagerAdapter(this, entities));
        // indexOf returns -1 when entity is not in the list, and ViewPager treats a negative item
        // as the first page.
        viewPager.setCurrentItem(entities.indexOf(entity));

        findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm(R.string.delete, R.string.delete_alert, "delete");
            }
        });
        findViewById(R.id.unlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm(R.string.move_out, R.string.vault_move_out_one, "unlock");
            }
        });
    }

    /**
     * title and message are string resources; action is the value placed in the "action" extra of
     * the result.
     */
    private void confirm(int title, int message, final String action) {
        new AlertDialog.Builder(this, R.style.DialogStyle)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent data = new Intent();
                        data.putExtra("action", action);
                        // The path is taken from the page shown when the user confirms, so the
                        // result names the photo that is on screen.
                        data.putExtra("data", entities.get(viewPager.getCurrentItem()));
                        setResult(RESULT_OK, data);
                        finish();
                    }
                })
                .show();
    }
}
