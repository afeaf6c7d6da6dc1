package ads.admob;

import android.graphics.drawable.Drawable;

/**
 * Pairs of images for the two states of a key or dot: normal, and selected (pressed).
 */
public class DrawableStates {

    public static DrawablePair create(Drawable normal, Drawable selected) {
        return new DrawablePair(normal, selected);
    }

    /**
     * The normal and the selected image of one view.
     */
    public static class DrawablePair {
        /**
         * Both fields are final, so to change an image you make a new pair.
         */
        public final Drawable normal;
        public final Drawable selected;

        public DrawablePair(Drawable normal, Drawable selected) {
            this.normal = normal;
            this.selected = selected;
        }
    }
}
