/*
 * Adapts a span click to WelcomeActivity.onUrlSpanClick, passing the activity and URLSpan captured
 * at construction plus the clicked view; it keeps no other state.
 */
package ads.admob;

import android.text.style.URLSpan;
import android.view.View;

import com.bestgo.adsplugin.ads.activity.WelcomeActivity;
import com.bestgo.adsplugin.views.CustomClickUrlSpan;

public class UrlClickListener implements CustomClickUrlSpan.OnSpanClickListener {
    private final WelcomeActivity activity;
    private final URLSpan urlSpan;
    public UrlClickListener(WelcomeActivity activity, URLSpan span) {
        this.activity = activity;
        this.urlSpan = span;
    }
    @Override
    public void onSpanClick(View v) {
        WelcomeActivity.onUrlSpanClick(activity, urlSpan, v);
    }
}
