/*
 * Hosts a themed numeric keypad, built in code, and ties it to the hosting activity and to a reset
 * callback. onCreateView styles the keypad with a delete key, four password-dot images and ten key
 * images. It makes the activity the validation listener when the activity implements
 * PasswordEnteredListener. Typing the first digit calls the Resettable callback, so setCallback
 * must run before input starts, because onFirstDigit calls it directly. showError shakes the
 * keypad and then empties it.
 */
package ads.admob;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.brivanix.photo.vault.four.R;
import com.brivanix.photo.vault.photovault.view.PasswordKeypadView;
import com.brivanix.photo.vault.photovault.view.ThemePasswordKeypadView;

import java.util.ArrayList;
import java.util.List;

/**
 * 数字密码输入控件
 */
public class PasswordKeypadFragment extends Fragment implements PasswordKeypadView.OnFirstDigitListener {

    /**
     * Created in onCreateView; showError and clearInput use it, so they need the view to exist
     * first.
     */
    private ThemePasswordKeypadView keypadView;
    private Resettable callback;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        keypadView = new ThemePasswordKeypadView(getActivity());
        keypadView.setOnNumberListener(this);
        styleKeypad(keypadView);
        FragmentActivity activity = getActivity();
        // When the activity does not implement the interface, no validation listener is set on the
        // keypad.
        if (activity instanceof PasswordEnteredListener) {
            keypadView.setOnValidatePasswordListener((PasswordEnteredListener)activity);
        }
        return keypadView;
    }

    public void setCallback(Resettable callback) {
        this.callback = callback;
    }

    /**
     * Puts the keys in order while the shake plays, then shuffles them again and clears the digits
     * so the next try starts empty.
     */
    public void showError() {
        Animation shakeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
        shakeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                keypadView.setKeysShuffled(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                keypadView.setKeysShuffled(true);
                clearInput();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        keypadView.startAnimation(shakeAnimation);
    }

    public void clearInput() {
        keypadView.clearInput();
    }

    @Override
    public void onFirstDigit() {
        // Runs when the first digit of a new entry is typed; callback must already be set.
        callback.reset();
    }

    private void styleKeypad(ThemePasswordKeypadView keypadView) {
        // The delete key gets a normal drawable and a pressed drawable.
        keypadView.setDeleteImage(DrawableStates.create
                (getResources().getDrawable(R.drawable.del_normal),
                        getResources().getDrawable(R.drawable.del_press)));
        List<DrawableStates.DrawablePair> images = new ArrayList<>();
        Drawable pwdNormal = getResources().getDrawable(R.drawable.password_bg);
        Drawable pwdSelected = getResources().getDrawable(R.drawable.password_selected);
        // Four indicator slots, each paired from the same two Drawable objects.
        for(int i = 0; i < 4; ++i) {
            images.add(DrawableStates.create(pwdNormal, pwdSelected));
        }
        keypadView.setPasswordImages(images);

        images = new ArrayList<>();
        // Keys run 1 to 9, then 0. Index i pairs resList with selectedList, so both arrays must
        // keep the same length and order.
        int[] resList = new int[]{R.drawable.num_1_bg, R.drawable.num_2_bg, R.drawable.num_3_bg, R.drawable.num_4_bg, R.drawable.num_5_bg,
                R.drawable.num_6_bg, R.drawable.num_7_bg, R.drawable.num_8_bg, R.drawable.num_9_bg, R.drawable.num_0_bg};
        int[] selectedList = new int[]{R.drawable.num_select_1, R.drawable.num_select_2, R.drawable.num_select_3, R.drawable.num_select_4, R.drawable.num_select_5,
                R.drawable.num_select_6, R.drawable.num_select_7, R.drawable.num_select_8, R.drawable.num_select_9, R.drawable.num_select_0};
        for (int i = 0; i < resList.length; ++i) {
            Drawable normal = getResources().getDrawable(resList[i]);
            Drawable selected = getResources().getDrawable(selectedList[i]);
            images.add(DrawableStates.create(normal, selected));
        }
        keypadView.setNumberImages(images);
    }
}
