/*
 * Screen where the user sets a number PIN. The keypad reports each complete entry to
 * onPasswordEntered, which keeps the first entry, asks for it again and accepts it once both
 * match. On a match, the PIN becomes readable through getPassword, and a host activity
 * implementing SelectionCallback is told through onSelect. A mismatch shakes the keypad but keeps
 * the first entry, so only the confirmation is retried. The reset button starts over, and the
 * switch button swaps this screen for the pattern screen in the same container.
 */
package ads.admob;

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
import com.brivanix.photo.vault.photovault.view.PasswordKeypadView;
import com.brivanix.photo.vault.photovault.view.ThemePasswordKeypadView;

import java.util.ArrayList;
import java.util.List;

/**
 * Desc: show and complete number password.
 *
 */
public class NumberPasswordFragment
        extends Fragment
        implements PasswordKeypadView.OnFirstDigitListener,
        PasswordHolder, PasswordEnteredListener {

    /**
     * Confirms a number PIN by asking for it twice; the confirmed value is exposed through
     * getPassword.
     */
    private ThemePasswordKeypadView keypadView;
    private TextView promptView;
    private Button resetButton, switchButton;
    /**
     * firstEntry is null until the first PIN is entered and is cleared again after a match or a
     * reset. confirmedPassword holds the last matched PIN.
     */
    private String firstEntry, confirmedPassword;

    public NumberPasswordFragment(){
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_number, container, false);
        keypadView = (ThemePasswordKeypadView) view.findViewById(R.id.password_view);
        setupKeypadImages(keypadView);

        promptView = (TextView) view.findViewById(R.id.password_prompt);
        resetButton = (Button) view.findViewById(R.id.reset_password);
        switchButton = (Button) view.findViewById(R.id.switch_password);
        // Listeners and the first prompt are set only after every view is found, because the
        // handlers use keypadView and promptView.
        bindKeypadListener();
        showFirstPrompt();
        setupResetButton();
        setupSwitchButton();
        return view;
    }

    @Override
    public String getPassword() {
        return confirmedPassword;
    }

    /**
     * The title id is kept in the arguments bundle so getTitleResId can read it back; calling this
     * again replaces the whole bundle.
     */
    public void setTitleRes(@StringRes int titleId){
        Bundle bundle = new Bundle();
        bundle.putInt("wizard:title", titleId);
        setArguments(bundle);
    }

    @Override
    public int getTitleResId(){
        return getArguments().getInt("wizard:title");
    }


    private void bindKeypadListener() {
        keypadView.setOnValidatePasswordListener(this);
        keypadView.setOnNumberListener(this);
    }

    @Override
    public void onPasswordEntered(String password) {
        if (firstEntry == null) {
            firstEntry = password;
            // The keypad is cleared 200 ms later through the view's message queue rather than at
            // once, while the prompt switches to the confirm text straight away.
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    keypadView.reset();
                }
            }, 200);
            promptView.setText(R.string.confirm_pin);
            AnalyticsTracker.getInstance(getContext()).logProperty("数字引导","新密码");
        } else if (firstEntry.equals(password)) {
            showFirstPrompt();
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    keypadView.reset();
                }
            }, 200);
            firstEntry = null;
            confirmedPassword = password;
            FragmentActivity activity = getActivity();
            // Only an activity implementing SelectionCallback is told; any other host gets no
            // notice, although getPassword still returns the PIN.
            if (activity instanceof SelectionCallback) {
                ((SelectionCallback) activity).onSelect(this);
            }
            AnalyticsTracker.getInstance(getContext()).logProperty("数字引导","确认密码");
        } else {
            promptView.setText(R.string.error_wrong_pin);
            playShakeAnimation();
            AnalyticsTracker.getInstance(getContext()).logPropertyPair("数字引导",
                    "验证数字密码","失败");
        }

    }

    private void showFirstPrompt() {
        promptView.setText(R.string.first_pin);
    }

    /**
     * Key shuffling is switched off while the shake plays. When the shake ends, shuffling is
     * switched back on and the keypad is cleared, ready for a new try.
     */
    public void playShakeAnimation() {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                keypadView.setKeysShuffled(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                keypadView.setKeysShuffled(true);
                keypadView.reset();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        keypadView.startAnimation(animation);
    }

    private void setupResetButton() {
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing firstEntry discards a half-finished pair; confirmedPassword is left as
                // it was.
                showFirstPrompt();
                keypadView.reset();
                firstEntry = null;
            }
        });
    }

    private void setupSwitchButton() {
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pattern screen replaces this one in the container through
                // commitAllowingStateLoss, so the swap goes through even after state is saved, at
                // the cost of not being kept in that saved state.
                PatternPasswordFragment fragment = new PatternPasswordFragment();
                fragment.setTitleRes(R.string.wizard_step_1);
                getFragmentManager().beginTransaction().replace(android.support.design.R.id.container, fragment)
                        .commitAllowingStateLoss();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called when typing starts. It restores the prompt for the current stage, replacing any error
     * message left by a mismatch.
     */
    @Override
    public void onFirstDigit() {
        if (firstEntry == null) {
            promptView.setText(R.string.first_pin);
        } else {
            promptView.setText(R.string.confirm_pin);
        }
    }

    /**
     * Sets the drawables the keypad draws: a normal and a pressed delete key, four entry
     * indicators that all share the same two Drawable objects, and ten digit keys.
     */
    private void setupKeypadImages(ThemePasswordKeypadView keypadView) {
        keypadView.setDeleteImage(DrawableStates.create(
                getActivity().getResources().getDrawable(R.drawable.del_normal),
                getActivity().getResources().getDrawable(R.drawable.del_press)));
        List<DrawableStates.DrawablePair> passwordImages = new ArrayList<>();
        Drawable passwordNormal = getResources().getDrawable(R.drawable.password_bg);
        Drawable passwordSelect = getResources().getDrawable(R.drawable.password_selected);
        for (int i = 0; i < 4; i++) {
            passwordImages.add(DrawableStates.create(passwordNormal, passwordSelect));
        }
        keypadView.setPasswordImages(passwordImages);

        List<DrawableStates.DrawablePair> digitImages = new ArrayList<>();
        // normalIds and selectedIds are parallel arrays in key order 1 to 9, then 0. Index i pairs
        // the two images of one key, so both arrays must keep the same length and order.
        int[] normalIds = {R.drawable.num_1_bg, R.drawable.num_2_bg, R.drawable.num_3_bg,
                R.drawable.num_4_bg, R.drawable.num_5_bg, R.drawable.num_6_bg, R.drawable.num_7_bg,
                R.drawable.num_8_bg, R.drawable.num_9_bg, R.drawable.num_0_bg};
        int[] selectedIds = {R.drawable.num_select_1, R.drawable.num_select_2, R.drawable.num_select_3,
                R.drawable.num_select_4, R.drawable.num_select_5, R.drawable.num_select_6, R.drawable.num_select_7,
                R.drawable.num_select_8, R.drawable.num_select_9, R.drawable.num_select_0};
        for (int i = 0; i < normalIds.length; i++) {
            digitImages.add(DrawableStates.create(getResources().getDrawable(normalIds[i]),
                    getResources().getDrawable(selectedIds[i])));
        }
        keypadView.setNumberImages(digitImages);
    }
}
