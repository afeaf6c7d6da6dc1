/*
 * Picks a flow in onCreate from two stored preferences. With no KEY_PASSWORD, it puts the first
 * setup step, a NumberPasswordFragment, in R.id.container and may start WelcomeActivity on top.
 * With a password stored, it puts a PIN keypad or a pattern fragment there, chosen by
 * KEY_IS_PATTERN. Through its two callbacks, onSelect saves a confirmed setup password with its
 * kind, and onPasswordEntered compares an attempt with the stored string. Both successful paths
 * end in openVault.
 */
package com.brivanix.photo.vault.photovault.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.bestgo.adsplugin.ads.activity.WelcomeActivity;
import com.brivanix.photo.vault.photovault.R;

import ads.admob.NumberPasswordFragment;
import ads.admob.PasswordEnteredListener;
import ads.admob.PasswordHolder;
import ads.admob.PasswordKeypadFragment;
import ads.admob.PatternLockFragment;
import ads.admob.PatternPasswordFragment;
import ads.admob.PrefsHelper;
import ads.admob.Resettable;
import ads.admob.SelectionCallback;
import ads.admob.TitledStep;

/**
 * Launcher. With no password stored it shows the welcome page once and then the setup wizard
 * (PIN first, pattern on switch) and stores the confirmed password; otherwise it asks for the
 * stored PIN or pattern. A right password opens the vault.
 */
public class LockActivity extends AppCompatActivity implements SelectionCallback, PasswordEnteredListener {
    /**
     * A null value for this key on launch is what sends the app to setup instead of the lock
     * screen.
     */
    public static final String KEY_PASSWORD = "lock_password";
    /** The kind of the stored password: true for a pattern, false for a PIN. */
    public static final String KEY_IS_PATTERN = "lock_is_pattern";

    private TextView promptView;
    private String password;
    private boolean isPattern;
    private PasswordKeypadFragment keypadFragment;
    private PatternLockFragment patternFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock);
        promptView = (TextView) findViewById(R.id.lock_prompt);
        PrefsHelper prefs = PrefsHelper.getInstance(this);
        password = prefs.getString(KEY_PASSWORD, null);
        isPattern = prefs.getBoolean(KEY_IS_PATTERN, false);
        if (password == null) {
            showSetup(prefs);
        } else {
            showLock();
        }
    }

    private void showSetup(PrefsHelper prefs) {
        promptView.setVisibility(View.GONE);
        NumberPasswordFragment step = new NumberPasswordFragment();
        step.setTitleRes(R.string.wizard_step_1);
        // The title resource comes from the step itself, so the window title matches the step
        // being shown.
        setTitle(step.getTitleResId());
        showFragment(step);
        // The welcome page is started on top of the setup step, so finishing it returns to that
        // step.
        if (!prefs.getBoolean(WelcomeActivity.KEY_SHOWN, false)) {
            startActivity(new Intent(this, WelcomeActivity.class));
        }
    }

    private void showLock() {
        // clearError restores the plain prompt. It runs once right away to set the initial text,
        // and it is also given to the fragment as its callback.
        Resettable clearError = new Resettable() {
            @Override
            public void reset() {
                promptView.setText(isPattern ? R.string.lock_draw_pattern : R.string.lock_enter_pin);
            }
        };
        clearError.reset();
        if (isPattern) {
            patternFragment = new PatternLockFragment();
            patternFragment.setCallback(clearError);
            showFragment(patternFragment);
        } else {
            keypadFragment = new PasswordKeypadFragment();
            keypadFragment.setCallback(clearError);
            showFragment(keypadFragment);
        }
    }

    private void showFragment(Fragment fragment) {
        // replace removes whatever fragment was in the container, so only one step or lock pad is
        // shown at a time.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * The setup wizard's step confirmed its password.
     */
    @Override
    public void onSelect(TitledStep step) {
        PrefsHelper prefs = PrefsHelper.getInstance(this);
        // The step must also be a PasswordHolder, or the cast throws. KEY_IS_PATTERN is true only
        // for a PatternPasswordFragment; any other step is stored as a PIN.
        prefs.putString(KEY_PASSWORD, ((PasswordHolder) step).getPassword());
        prefs.putBoolean(KEY_IS_PATTERN, step instanceof PatternPasswordFragment);
        openVault();
    }

    /**
     * A PIN or pattern was entered on the lock screen.
     */
    @Override
    public void onPasswordEntered(String entered) {
        // equals returns false for a null password, so no attempt can succeed until one is stored.
        // On a wrong attempt, isPattern picks the fragment field, the same flag that decided which
        // fragment showLock created.
        if (entered.equals(password)) {
            openVault();
        } else if (isPattern) {
            promptView.setText(R.string.lock_wrong_pattern);
            patternFragment.showError();
        } else {
            promptView.setText(R.string.lock_wrong_pin);
            keypadFragment.showError();
        }
    }

    private void openVault() {
        // finish() follows startActivity, so back from the vault does not return to the lock
        // screen.
        startActivity(new Intent(this, PhotoVaultActivity.class));
        finish();
    }
}
