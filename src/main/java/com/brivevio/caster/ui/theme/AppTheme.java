/*
 * Holds a theme's header background and flags, and derives its text colors from whether the header
 * uses dark text. The setters are package-private, so subclasses in this package fix the values
 * when they are built.
 */
package com.brivevio.caster.ui.theme;

public class AppTheme {

    private static final int DARK_PRIMARY = 0x8a000000;
    private static final int DARK_SECONDARY = 0x55000000;
    private static final int LIGHT_PRIMARY = 0xccffffff;
    private static final int LIGHT_SECONDARY = 0xaaffffff;

    private int headerBackground;
    private boolean headerDarkText;
    private boolean lightStatusBar;

    public int getHeaderBackground() {
        return headerBackground;
    }

    public boolean getHeaderDarkText() {
        return headerDarkText;
    }

    public boolean getLightStatusBar() {
        return lightStatusBar;
    }

    /**
     * Dark header text yields a translucent black, and otherwise a translucent white. The high
     * byte of each constant is its alpha.
     */
    public int getPrimary() {
        return headerDarkText ? DARK_PRIMARY : LIGHT_PRIMARY;
    }

    public int getSecondary() {
        return headerDarkText ? DARK_SECONDARY : LIGHT_SECONDARY;
    }

    void setHeaderBackground(int color) {
        headerBackground = color;
    }

    void setHeaderDarkText(boolean darkText) {
        headerDarkText = darkText;
    }

    void setLightStatusBar(boolean lightStatus) {
        lightStatusBar = lightStatus;
    }

}
