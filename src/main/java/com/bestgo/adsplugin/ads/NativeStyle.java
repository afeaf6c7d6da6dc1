package com.bestgo.adsplugin.ads;

/**
 * Layout style of a native ad view. StyleNull picks the layout by height; the others pick a fixed
 * layout (the game styles and the one for translate apps).
 */
public enum NativeStyle {
    /**
     * StyleNull is the only style with no fixed layout.
     */
    StyleNull,
    Style1,
    Style2,
    Style3,
    Style4,
    StyleForTranslate
}
