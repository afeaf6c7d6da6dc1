/*
 * Binds one switch to the boolean preference named in the class comment. The switch starts from
 * the stored value, or true when nothing is stored, and each change is written back at once
 * through PrefsHelper.
 */
package com.brivanix.photo.vault.photovault.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;

import com.brivanix.photo.vault.photovault.R;

import ads.admob.PrefsHelper;

/**
 * Settings: whether a new photo in the gallery brings the offer to lock it ("show_gallery_dialog",
 * on by default).
 */
public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        SwitchCompat galleryDialogSwitch = (SwitchCompat) findViewById(R.id.switch_gallery_dialog);
        galleryDialogSwitch.setChecked(PrefsHelper.getInstance(this).getBoolean("show_gallery_dialog", true));
        // The listener is attached after setChecked, so setting the initial state is not written
        // back as a change.
        galleryDialogSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsHelper.getInstance(SettingActivity.this).putBoolean("show_gallery_dialog", isChecked);
            }
        });
    }
}
