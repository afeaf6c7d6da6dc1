/*
 * Forwards view clicks to WelcomeActivity.onViewClick with the activity captured at construction
 * and the clicked view.
 */
package ads.admob;

import android.view.View;

import com.bestgo.adsplugin.ads.activity.WelcomeActivity;

public class WelcomeClickListener implements View.OnClickListener {
    private final WelcomeActivity activity;
    public WelcomeClickListener(WelcomeActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        WelcomeActivity.onViewClick(activity, v);
    }
}
