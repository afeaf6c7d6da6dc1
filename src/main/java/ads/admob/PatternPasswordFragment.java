/*
 * Screen where the user sets an unlock pattern. The pattern view reports each finished pattern to
 * onPasswordEntered, which rejects patterns shorter than 4 characters, keeps the first valid one,
 * asks for it again and accepts it when both match. A match exposes the pattern through
 * getPassword and calls onSelect on a host activity implementing SelectionCallback. The reset
 * button starts over, and the switch button replaces this screen with the number PIN screen.
 */
package ads.admob;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.brivanix.photo.vault.four.R;
import com.brivanix.photo.vault.photovault.view.ThemeLockPatternView;

import java.util.List;

/**
 * Desc: show and complete pattern password page.
 *
 */
public class PatternPasswordFragment extends Fragment implements PasswordHolder, PasswordEnteredListener {
    private ThemeLockPatternView patternView;
    private TextView promptView;
    private Button resetButton, switchButton;
    /**
     * firstPattern is null until a first valid pattern is drawn; confirmedPattern holds the last
     * matched one.
     */
    private String firstPattern, confirmedPattern;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pattern, container, false);
        patternView = (ThemeLockPatternView) view.findViewById(R.id.password_view);
        stylePatternView(patternView);
        promptView = (TextView) view.findViewById(R.id.password_prompt);
        resetButton = (Button) view.findViewById(R.id.reset_password);
        switchButton = (Button) view.findViewById(R.id.switch_password);
        setupPatternListener();
        showFirstPrompt();
        setupResetButton();
        setupSwitchButton();
        return view;
    }

    public void setTitleRes(@StringRes int titleId){
        Bundle bundle = new Bundle();
        bundle.putInt("wizard:title", titleId);
        setArguments(bundle);
    }

    @Override
    public int getTitleResId(){
        return getArguments().getInt("wizard:title");
    }


    private void setupPatternListener() {
        patternView.setOnValidatePasswordListener(this);
        // Only the start of a drag is used, to show the release prompt; the other callbacks are
        // left empty.
        patternView.setOnPatternListener(new ThemeLockPatternView.PatternListener() {
            @Override
            public void onPatternStart() {
                promptView.setText(R.string.release_finger);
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
    }

    @Override
    public void onPasswordEntered(String password) {
        // The length check runs first, so a too-short pattern never becomes the first entry or
        // counts as a wrong confirmation. Example: a 3-character string shakes the view and shows
        // the at-least-4 message at either stage.
        if (password.length() < 4) {
            playShakeAnimation();
            promptView.setText(R.string.error_at_least_4);
            AnalyticsTracker.getInstance(getContext()).logProperty("手势引导","长度错误");
        } else if (firstPattern == null) {
            // Unlike on the number screen, the view is cleared at once here, not after a delay.
            firstPattern = password;
            patternView.reset();
            promptView.setText(R.string.confirm_pattern);
            AnalyticsTracker.getInstance(getContext()).logProperty("手势引导","新密码");

        } else if (firstPattern.equals(password)) {
            // On a match, firstPattern is cleared so another drawing starts a new pair, and
            // confirmedPattern keeps the accepted value.
            patternView.reset();
            firstPattern = null;
            confirmedPattern = password;

            FragmentActivity activity = getActivity();
            if (activity instanceof SelectionCallback) {
                ((SelectionCallback) activity).onSelect(this);
            }
            AnalyticsTracker.getInstance(getContext()).logProperty("手势引导","确认密码");
        } else {
            playShakeAnimation();
            promptView.setText(R.string.try_again);
            AnalyticsTracker.getInstance(getContext()).logProperty("手势引导","验证错误");
        }

    }

    private void showFirstPrompt() {
        promptView.setText(R.string.first_pattern);
    }

    /**
     * The view is disabled while the shake plays and is shown in the wrong-pattern display mode,
     * which is set right after the animation starts. When the shake ends, the view is enabled
     * again and reset, clearing the drawing.
     */
    public void playShakeAnimation() {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                patternView.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                patternView.setEnabled(true);
                patternView.reset();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        patternView.startAnimation(animation);
        patternView.setDisplayMode(ThemeLockPatternView.DisplayMode.Wrong);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public String getPassword() {
        return confirmedPattern;
    }

    private void setupResetButton() {
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing firstPattern drops a half-finished pair; confirmedPattern is left
                // untouched.
                showFirstPrompt();
                patternView.reset();
                firstPattern = null;
            }
        });
    }

    private void setupSwitchButton() {
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new number screen gets the same wizard_step_1 title and takes this screen's
                // place in the container.
                NumberPasswordFragment fragment = new NumberPasswordFragment();
                fragment.setTitleRes(R.string.wizard_step_1);
                getFragmentManager().beginTransaction().replace(android.support.design.R.id.container, fragment)
                        .commitAllowingStateLoss();
            }
        });
    }

    /**
     * Loads the normal and selected cell drawables through the activity, so it needs the fragment
     * attached; onCreateView calls it before anything else touches the view.
     */
    private void stylePatternView(ThemeLockPatternView patternView) {
        Drawable normalDrawable = getActivity().getResources().getDrawable(R.drawable.pattern_normal);
        Drawable selectedDrawable = getActivity().getResources().getDrawable(R.drawable.pattern_select);
        patternView.setNormalDrawable(normalDrawable);
        patternView.setSelectedDrawable(selectedDrawable);
        patternView.setPathColor(Color.WHITE);
        patternView.setPathSize(12);
    }
}
