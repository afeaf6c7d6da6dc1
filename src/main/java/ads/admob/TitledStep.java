/*
 * A wizard step that reports the string resource id of its title.
 */
package ads.admob;

import android.support.annotation.StringRes;

public interface TitledStep {
    @StringRes
    int getTitleResId();
}
