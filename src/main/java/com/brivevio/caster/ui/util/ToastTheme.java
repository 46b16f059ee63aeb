/*
 * An immutable set of toast colors plus an optional icon resource, where an icon of zero means no
 * icon. The default and the icon variant share a white background and translucent black text.
 */
package com.brivevio.caster.ui.util;

import android.graphics.Color;

public class ToastTheme {

    public static final ToastTheme DEFAULT = new ToastTheme(Color.WHITE, 0x8a000000, 0);

    public final int backgroundColor, textColor, icon;

    private ToastTheme(int background, int text, int drawable) {
        backgroundColor = background;
        textColor = text;
        icon = drawable;
    }

    public static ToastTheme defaultWithIcon(int iconId) {
        return new ToastTheme(Color.WHITE, 0x8a000000, iconId);
    }

}
