/*
 * Hosts a themed pattern-lock view, built in code at 280 by 280 dp, and ties it to the hosting
 * activity and to a reset callback. Starting a pattern calls the Resettable callback when one is
 * set. Validation goes to the activity when it implements PasswordEnteredListener. showError marks
 * the pattern as wrong and shakes the view with it disabled, then enables the view again and
 * clears the pattern.
 */
package ads.admob;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.brivanix.photo.vault.four.R;
import com.brivanix.photo.vault.photovault.view.ThemeLockPatternView;

import java.util.List;

/**
 * 手势密码输入控件
 */
public class PatternLockFragment extends Fragment {

    private ThemeLockPatternView patternView;
    private Resettable callback;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        patternView = new ThemeLockPatternView(getActivity());
        styleView(patternView);
        FragmentActivity activity = getActivity();
        // When the activity does not implement the interface, no validation listener is set on the
        // view.
        if (activity instanceof PasswordEnteredListener) {
            patternView.setOnValidatePasswordListener((PasswordEnteredListener)activity);
        }

        patternView.setOnPatternListener(new ThemeLockPatternView.PatternListener() {
            @Override
            public void onPatternStart() {
                // A missing callback is skipped here, so setCallback is optional for this
                // fragment.
                if (callback != null) {
                    callback.reset();
                }
            }

            @Override
            public void onPatternCleared() {
            }

            @Override
            public void onPatternCellAdded(List<ThemeLockPatternView.PatternCell> pattern) {
            }

            @Override
            public void onPatternDetected(List<ThemeLockPatternView.PatternCell> pattern) {
            }
        });
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Converts 280 dp to pixels with the display density; for example, density 3.0 gives 840
        // px, and the int cast truncates any fraction.
        int width = (int) TypedValue.applyDimension
                (TypedValue.COMPLEX_UNIT_DIP, 280, metrics);
        int height = (int) TypedValue.applyDimension
                (TypedValue.COMPLEX_UNIT_DIP, 280, metrics);

        // Both sides use the same value, so the view is given a fixed square size.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width,height);
        patternView.setLayoutParams(params);

        return patternView;
    }

    public void setCallback(Resettable callback) {
        this.callback = callback;
    }

    public void showError() {
        Animation shakeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
        shakeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Disabled for the length of the shake; the wrong pattern stays on screen until
                // onAnimationEnd clears it.
                patternView.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Enabled again and cleared only when the shake ends, so the next try starts
                // empty.
                patternView.setEnabled(true);
                patternView.clearPattern();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        patternView.startAnimation(shakeAnimation);
        // Set as the shake starts, so the drawn pattern shows in the wrong state while the view
        // moves.
        patternView.setDisplayMode(ThemeLockPatternView.DisplayMode.Wrong);
    }

    public void clearPattern() {
        patternView.clearPattern();
    }

    private void styleView(ThemeLockPatternView view) {
        Resources res = getActivity().getResources();
        Drawable dotNormal = res.getDrawable(R.drawable.pattern_normal);
        Drawable dotSelected = res.getDrawable(R.drawable.pattern_select);
        view.setNormalDrawable(dotNormal);
        view.setSelectedDrawable(dotSelected);
        // The line joining the selected dots is drawn in white, over the normal and selected dot
        // drawables.
        view.setPathColor(Color.WHITE);
        view.setPathSize(12);
    }
}
