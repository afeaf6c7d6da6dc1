/*
 * Implements a four-digit numeric keypad view that inflates its own layout, collects the dot
 * ImageViews and up to ten digit keys, and labels the keys 1 to 9 then 0. Each digit press fills
 * the next dot and stores the pressed key as that dot's tag. The fourth press rebuilds the code
 * from those tags and passes it to the validate listener, so that listener has to be set before a
 * full code is typed. The delete key, reset() and clearInput() all move the shared filledIndex
 * back. clearInput() disables the view while a shake animation plays, then resets it.
 */
package com.brivanix.photo.vault.photovault.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivanix.photo.vault.photovault.R;

import ads.admob.PasswordEnteredListener;
import ads.admob.TactilePasswordView;

import java.util.ArrayList;
import java.util.Random;

public class PasswordKeypadView extends LinearLayout implements
        View.OnClickListener, TactilePasswordView {

    /**
     * Dots in layout order: a selected dot is filled, and its tag is the TextView key that filled
     * it.
     */
    private ArrayList<ImageView> dotViews;
    private ArrayList<TextView> keyButtons;

    /**
     * Index of the last filled dot, shared by the digit handler, the delete handler and reset().
     */
    private int filledIndex;

    private boolean keypadReady;
    private boolean tactileFeedback;

    private int highlightColor;

    private PasswordEnteredListener validatePasswordListener;

    public PasswordKeypadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(attrs, 0);
    }

    public PasswordKeypadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(attrs, defStyle);
    }

    private void initViews(AttributeSet attrs, int defStyle) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.password_keypad_layout, this, true);

        // Only ImageView children count as dots, so other children of the row are skipped.
        ViewGroup dotList = (ViewGroup) findViewById(R.id.password_list);
        int count = dotList.getChildCount();
        dotViews = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            View view = dotList.getChildAt(i);
            if (view instanceof ImageView) {
                dotViews.add((ImageView) view);
            }
        }

        ViewGroup keypad = (ViewGroup) findViewById(R.id.touch_keypad);
        int keys = keypad.getChildCount();
        // This ten-key count is assumed by the labelling and by the shuffle in setKeysShuffled.
        int keyCount = 10;
        keyButtons = new ArrayList<>(keyCount);
        for (int i = 0; i < keys; i++) {
            View view = keypad.getChildAt(i);
            if (view instanceof TextView) {
                keyButtons.add((TextView) view);
                if (keyButtons.size() >= keyCount) {
                    break;
                }
            }
        }

        keypadReady = true;
        for (int i = 0; i < keyButtons.size(); i++) {
            // Label formula: i = 0 gives "1", i = 8 gives "9", and i = 9 gives 10 % 10, so "0"
            // sits on the last key.
            String numCharacter = String.valueOf((i + 1) % 10);
            TextView button = keyButtons.get(i);
            button.setText(numCharacter);
            button.setOnClickListener(this);
        }

        keypad.findViewById(R.id.touch_key_delete).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // At -1 nothing is entered, so delete only gives haptic feedback; during the shake
                // the keypad is disabled and the wrong entry stays.
                if (filledIndex > -1 && isEnabled()) {
                    // The post-decrement clears the current dot and then steps back. With two
                    // digits entered, dot 1 is cleared and filledIndex becomes 0.
                    ImageView dot = dotViews.get(filledIndex--);
                    dot.setSelected(false);
                    dot.setTag(null);
                }
                if (tactileFeedback) {
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                            HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING |
                                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                }
            }
        });

        // Starting at -1 makes the first digit press fill dot 0.
        filledIndex = -1;
    }

    @Override
    public void setOnValidatePasswordListener(PasswordEnteredListener listener) {
        validatePasswordListener = listener;
    }

    public PasswordEnteredListener getValidatePasswordListener() {
        return validatePasswordListener;
    }

    @Override
    public void onClick(View view) {
        if (view instanceof TextView) {
            // filledIndex runs from -1 (empty) to 3 (four digits). Presses after the fourth dot is
            // filled, and during the shake, are ignored until reset() runs.
            if (filledIndex < 3 && isEnabled()) {
                // The pre-increment moves from the last filled dot to the next empty one before
                // selecting it.
                ImageView dot = dotViews.get(++filledIndex);
                dot.setSelected(true);
                // The key view is stored rather than its text, so the digit is read from the key's
                // label only when getPassword runs.
                dot.setTag(view);
                if ((filledIndex == 0) && (numberListener != null)) {
                    numberListener.onFirstDigit();
                } else if (filledIndex == 3) {
                    validatePasswordListener.onPasswordEntered(getPassword());
                }
            }

            if (tactileFeedback) {
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                        HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING |
                                HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            }
        }
    }

    /**
     * Appends the label of the key tagged on each dot, in dot order. This needs every dot to carry
     * a tag, which holds only once the fourth dot has been filled.
     */
    private String getPassword() {
        StringBuilder builder = new StringBuilder();
        for (ImageView dot : dotViews) {
            TextView key = (TextView) dot.getTag();
            builder.append(key.getText());
        }
        return builder.toString();
    }

    public void setHighlightColor(int color) {
        highlightColor = color;
    }

    @Override
    public void reset() {
        for (ImageView dot : dotViews) {
            dot.setSelected(false);
            dot.setTag(null);
        }
        filledIndex = -1;
    }

    @Override
    public void clearInput() {
        Animation shakeAnim = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        shakeAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The isEnabled() checks in both click handlers read this flag, so input is frozen
                // while the view shakes.
                PasswordKeypadView.this.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                PasswordKeypadView.this.setEnabled(true);
                // Resetting only at the end of the animation keeps the wrong entry visible for the
                // whole shake.
                reset();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(shakeAnim);
    }

    @Override
    public void setTactileFeedbackEnabled(boolean feedback) {
        tactileFeedback = feedback;
    }

    // true swaps the first six keys with random ones; false restores the ordered digits
    @Override
    public void setKeysShuffled(boolean shuffled) {
        int keyCount = 10;
        if (shuffled) {
            Random random = new Random();
            // Each of positions 0 to 5 swaps labels with a random position from 0 to 9, possibly
            // itself. For example, i = 2 and index = 7 swaps "3" and "8". Only the text moves; the
            // buttons and their listeners stay where they are.
            for (int i = 0; i < 6; i++) {
                TextView key = keyButtons.get(i);
                CharSequence text = key.getText();
                int index = random.nextInt(keyCount);
                TextView otherKey = keyButtons.get(index);
                key.setText(otherKey.getText());
                otherKey.setText(text);
            }
        } else {
            // Reapplies the same label formula as initViews, putting 1 to 9 and then 0 back in
            // order.
            for (int i = 0; i < keyButtons.size(); i++) {
                String numCharacter = String.valueOf((i + 1) % 10);
                TextView button = keyButtons.get(i);
                button.setText(numCharacter);
                button.setOnClickListener(this);
            }
        }
        // Requests a redraw so the swapped labels are shown.
        postInvalidate();
    }

    public void setOnNumberListener(OnFirstDigitListener listener) {
        numberListener = listener;
    }

    /**
     * Optional listener; onClick checks it for null before calling it.
     */
    private OnFirstDigitListener numberListener;

    /**
     * Called each time the first dot is filled from the empty state, including after a delete back
     * to empty or a reset.
     */
    public interface OnFirstDigitListener {

        void onFirstDigit();
    }
}
