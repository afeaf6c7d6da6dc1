/*
 * Builds the welcome text from an HTML string resource and replaces each link span with a
 * CustomClickUrlSpan, so a tap goes to a listener instead of the default link handling. The start
 * button's clicks go to WelcomeClickListener. The two static handlers do the actual work:
 * onViewClick stores KEY_SHOWN before finishing, and LockActivity's setup checks that flag;
 * onUrlSpanClick opens a link with an ACTION_VIEW intent.
 */
package com.bestgo.adsplugin.ads.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.bestgo.adsplugin.R;
import com.bestgo.adsplugin.views.CustomClickUrlSpan;

import ads.admob.PrefsHelper;
import ads.admob.UrlClickListener;
import ads.admob.WelcomeClickListener;

/**
 * Welcome page, shown once before the first setup: a text whose links open in the browser, and
 * a start button that marks the page seen and goes back to the setup underneath.
 */
public class WelcomeActivity extends AppCompatActivity {
    /**
     * LockActivity's setup reads this key. While it is false or absent, this page is started on
     * top of the first setup step on each launch.
     */
    public static final String KEY_SHOWN = "welcome_shown";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(getString(R.string.welcome_text)));
        // getSpans returns an array, so removing and adding spans inside the loop does not change
        // what is being iterated.
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            // Start, end and flags are read before removeSpan, because a removed span no longer
            // has a position in the text.
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            int flags = text.getSpanFlags(span);
            text.removeSpan(span);
            // The new span keeps the old URL, range and flags, and the original span is passed to
            // UrlClickListener together with the activity.
            text.setSpan(new CustomClickUrlSpan(span.getURL(), new UrlClickListener(this, span)), start, end, flags);
        }
        TextView textView = (TextView) findViewById(R.id.welcome_text);
        textView.setText(text);
        // Without LinkMovementMethod, the TextView does not pass taps on to the spans' onClick.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        findViewById(R.id.welcome_start).setOnClickListener(new WelcomeClickListener(this));
    }

    public static void onViewClick(WelcomeActivity activity, View v) {
        // The flag is written before finish(), so the next launch without a password goes straight
        // to setup.
        PrefsHelper.getInstance(activity).putBoolean(KEY_SHOWN, true);
        activity.finish();
    }

    public static void onUrlSpanClick(WelcomeActivity activity, URLSpan span, View v) {
        // The URL is used exactly as it appears in the string resource, and whatever app handles
        // ACTION_VIEW for it opens it.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(span.getURL())));
    }
}
