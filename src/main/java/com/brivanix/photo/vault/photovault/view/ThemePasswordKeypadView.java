package com.brivanix.photo.vault.photovault.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.photo.vault.photovault.R;

import java.util.ArrayList;
import java.util.List;

import ads.admob.DrawableStates;

/**
 * PasswordKeypadView with themed images: the delete key, the PIN dots and the ten digit keys each
 * show a normal image and a selected one while pressed (dots: while filled).
 */
public class ThemePasswordKeypadView extends PasswordKeypadView {

    public ThemePasswordKeypadView(Context context) {
        super(context, null);
    }

    public ThemePasswordKeypadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDeleteImage(DrawableStates.DrawablePair pair) {
        findViewById(R.id.touch_key_delete).setBackground(toStateList(pair));
    }

    /**
     * One pair per dot, in dot order.
     */
    public void setPasswordImages(List<DrawableStates.DrawablePair> pairs) {
        List<ImageView> dots = childrenOf(R.id.password_list, ImageView.class);
        // The shorter list decides how many dots get an image; extra pairs or extra dots are left
        // as they are.
        for (int i = 0; i < dots.size() && i < pairs.size(); i++) {
            dots.get(i).setImageDrawable(toStateList(pairs.get(i)));
        }
    }

    /**
     * One pair per digit key, in key order 1 to 9, then 0 (the delete key after them is left).
     */
    public void setNumberImages(List<DrawableStates.DrawablePair> pairs) {
        List<TextView> keys = childrenOf(R.id.touch_keypad, TextView.class);
        // As with the dots, the shorter list decides how many keys are themed.
        for (int i = 0; i < keys.size() && i < pairs.size(); i++) {
            keys.get(i).setBackground(toStateList(pairs.get(i)));
        }
    }

    private <T extends View> List<T> childrenOf(int parentId, Class<T> type) {
        // A missing id gives null here, and getChildCount then throws. An id that is not a
        // ViewGroup fails the cast.
        ViewGroup parent = (ViewGroup) findViewById(parentId);
        List<T> children = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Children of other types are skipped, so list positions count only matching children,
            // not positions in the parent.
            if (type.isInstance(child)) {
                children.add(type.cast(child));
            }
        }
        return children;
    }

    private StateListDrawable toStateList(DrawableStates.DrawablePair pair) {
        StateListDrawable states = new StateListDrawable();
        Drawable selected = copy(pair.selected);
        // Pressed and selected share one copy. A key shows the selected image while touched, and a
        // dot shows it while marked selected.
        states.addState(new int[]{android.R.attr.state_pressed}, selected);
        states.addState(new int[]{android.R.attr.state_selected}, selected);
        // The empty state set matches every state, so it must stay last. A StateListDrawable picks
        // the first matching entry, so if this were added first the pressed and selected images
        // would never show.
        states.addState(new int[0], copy(pair.normal));
        return states;
    }

    // Callers share one Drawable between several views; each view gets its own copy.
    private Drawable copy(Drawable drawable) {
        Drawable.ConstantState state = drawable.getConstantState();
        // Without a constant state the shared original is returned, so its state changes reach
        // every view using it. mutate() keeps a copy's later changes from spreading to the other
        // copies.
        return state == null ? drawable : state.newDrawable(getResources()).mutate();
    }
}
