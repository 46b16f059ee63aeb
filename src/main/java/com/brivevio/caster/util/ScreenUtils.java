/*
 * Screen and view geometry helpers. getScreenSize reads the display's real size and falls back to
 * resource metrics. The navigation bar methods act only on devices with neither a permanent menu
 * key nor a back key, and they look up platform dimension resources by name. The width lookup is
 * checked against the screen width from getScreenSize. getAbsolutePosition sums offsets up the
 * parent chain to the view with the activity_root id, and getViewBounds packs those sums with
 * sizes into a ViewBounds for one or two views.
 */
package com.brivevio.caster.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.WindowManager;

import com.brivevio.caster.R;

/**
 * various util methods for screens, sizes and positioning
 */
public final class ScreenUtils {

    /* ***********************
     * Screen Size and Position
     *************************/

    public static int[] getScreenSize(final Context contextIn) {
        if (contextIn != null) {
            // Null only when the context is null; the two-argument form always returns a
            // two-element array.
            return getScreenSize(contextIn, (WindowManager) contextIn.getSystemService(Context.WINDOW_SERVICE));
        } else {
            return null;
        }
    }

    public static int[] getScreenSize(final Context contextIn, final WindowManager windowsManagerIn) {
        final DisplayMetrics displaySize = new DisplayMetrics();

        if (windowsManagerIn != null) {
            final Display display = windowsManagerIn.getDefaultDisplay();
            if (display != null) {
                try {
                    // Real metrics include the areas used by system decorations; if this fails,
                    // the metrics stay at zero and the fallback below runs.
                    display.getRealMetrics(displaySize);
                } catch (Throwable ignored) {
                }
            }
        }

        // check if getting refined display size failed
        if ((displaySize.widthPixels == 0 || displaySize.heightPixels == 0) && contextIn != null) {
            try {
                // Reached when the real metrics gave a zero width or height.
                final DisplayMetrics resourceDisplaySize = contextIn.getResources().getDisplayMetrics();
                return new int[]{resourceDisplaySize.widthPixels, resourceDisplaySize.heightPixels};
            } catch (Exception e) {
                // don't crash - return display metrics regardless of size
            }
        }
        // Reached when the fallback was skipped or threw, so {0, 0} is possible.
        return new int[]{displaySize.widthPixels, displaySize.heightPixels};
    }

    public static int getStatusBarHeight(final Resources resIn) {
        try {
            // Looks up the platform's own dimension by name; an id of 0 means it is not defined,
            // which gives 0.
            final int resId = resIn.getIdentifier("status_bar_height", "dimen", "android");
            return (resId > 0) ? resIn.getDimensionPixelSize(resId) : 0;

        } catch (Exception e) {
            return 0;
        }
    }

    public static int getNavigationBarHeight(final Context contextIn) {
        if (contextIn != null) {
            try {
                boolean hasMenuKey = ViewConfiguration.get(contextIn).hasPermanentMenuKey();
                boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

                // A device with a hardware menu or back key is treated as having no on-screen bar,
                // so 0 is returned.
                if (!hasMenuKey && !hasBackKey) {
                    Resources resources = contextIn.getResources();
                    int orientation = resources.getConfiguration().orientation;
                    int resourceId = 0;

                    // In landscape a tablet reads the landscape bar height while a phone reads the
                    // bar width; in portrait both read the plain height.
                    if (resources.getBoolean(R.bool.isTablet)) {
                        resourceId = resources.getIdentifier((orientation == Configuration.ORIENTATION_PORTRAIT)
                                ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");

                    } else {
                        resourceId = resources.getIdentifier((orientation == Configuration.ORIENTATION_PORTRAIT)
                                ? "navigation_bar_height" : "navigation_bar_width", "dimen", "android");
                    }

                    if (resourceId > 0) {
                        return resources.getDimensionPixelSize(resourceId);
                    }
                }
            } catch (Exception e) {
                // don't crash - simply skip this if something went wrong
            }
        }

        return 0;
    }

    public static int getNavigationBarWidth(final Context contextIn) {
        if (contextIn != null) {
            // A null context gives 0.
            return getNavigationBarWidth(contextIn, (WindowManager) contextIn.getSystemService(Context.WINDOW_SERVICE));
        } else {
            return 0;
        }
    }

    public static int getNavigationBarWidth(final Context contextIn, final WindowManager windowsManagerIn) {
        if (contextIn != null) {

            final Resources res = contextIn.getResources();
            int orientation = res.getConfiguration().orientation;

            // Portrait always gives 0.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                try {

                    boolean hasMenuKey = ViewConfiguration.get(contextIn).hasPermanentMenuKey();
                    boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

                    // if keycodes, no navigation bar
                    if (!hasMenuKey && !hasBackKey) {
                        int[] displaySize = getScreenSize(contextIn, windowsManagerIn);

                        int resourceId = 0;
                        // A zero screen width skips the lookup. Example: on a 1920-pixel-wide
                        // screen, filterBarSize accepts widths below 480 and turns a value equal
                        // to the screen width into 0.
                        if (displaySize != null && displaySize.length == 2 && displaySize[0] > 0) {
                            if (res.getBoolean(R.bool.isTablet)) {
                                resourceId = res.getIdentifier("navigation_bar_width_landscape", "dimen", "android");
                            } else {
                                resourceId = res.getIdentifier("navigation_bar_width", "dimen", "android");
                            }

                            // resource was retrieved
                            if (resourceId > 0) {
                                // the resource may hold the width of the screen rather than the width of the bar
                                return filterBarSize(res.getDimensionPixelSize(resourceId), displaySize[0]);
                            }
                        }
                    }

                } catch (Exception e) {
                    // prevent a crash
                }
            }
        }

        return 0;
    }

    // the bar width should be a decent integer less than the screen dimension
    private static int filterBarSize(final int navWidthIn, final int screenSizeIn) {
        // only accept a bar width below 25% of the screen width
        return (navWidthIn < Math.round(screenSizeIn * 0.25f)) ? navWidthIn : 0;
    }

    public static int dpToPx(final Context contextIn, final int dpIn) {
        // Scales by display density and truncates: at density 2.0, 16 dp gives 32 px, and at 1.5,
        // 5 dp gives 7.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dpIn, contextIn.getResources().getDisplayMetrics());
    }

    public static int dpToPx(final Resources resIn, final int dpIn) {
        // Same conversion, taking a Resources object instead of a Context.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dpIn, resIn.getDisplayMetrics());
    }

    public static float[] getAbsolutePosition(final View viewIn) {
        if (viewIn != null) {
            // Starts from the view's own x and y, which include its translation and are relative
            // to its parent.
            float[] position = new float[]{viewIn.getX(), viewIn.getY()};
            View parent = viewIn; // use reference to elevate x,y if parents found

            // get all parent positions for reference
            boolean stopSearch = false;
            int safeCount = 0;
            while (stopSearch == false) {
                ViewParent testParent = parent.getParent();

                if (testParent != null) {
                    if (testParent instanceof View) {
                        parent = (View) testParent;

                        // The activity_root view's own offset is not added, so the sums are
                        // relative to it.
                        if (parent.getId() != R.id.activity_root) {
                            position[0] += parent.getX();
                            position[1] += parent.getY();
                        } else {
                            stopSearch = true;
                        }
                    } else if (safeCount > 100) {
                        // A parent that is not a View leaves parent unchanged, so that same parent
                        // is seen again on each pass until the counter passes 100.
                        stopSearch = true; // guard against infinite loop
                    }
                } else {
                    // Reaching the top of the hierarchy without finding activity_root keeps the
                    // sums up to the topmost view.
                    stopSearch = true;
                }
                // manage safety net.
                safeCount++;
            }
            return position;
        } else {
            return null;
        }
    }

    public static ViewBounds getViewBounds(final View target, final View otherViewIn, final boolean subtractPaddingIn) {
        if (target != null) {
            final ViewBounds returnVal = new ViewBounds();
            // x and y here are relative to the target's parent.
            returnVal.x = target.getX();
            returnVal.y = target.getY();
            returnVal.width = target.getWidth();
            returnVal.height = target.getHeight();

            // get positional reference
            float[] position = getAbsolutePosition(target);
            if (position != null) {
                // These receive the summed position from getAbsolutePosition, which already
                // includes the target's own x and y.
                returnVal.parentX = position[0];
                returnVal.parentY = position[1];
            }

            // main w/h
            if (subtractPaddingIn) {
                // Example: width 100 with left and right padding of 8 each gives 84.
                returnVal.width -= target.getPaddingLeft() + target.getPaddingRight();
                returnVal.height -= target.getPaddingTop() + target.getPaddingBottom();

                // Both horizontal paddings are added to x and both vertical paddings to y, so x 10
                // with those paddings becomes 26.
                returnVal.x += (target.getPaddingLeft() + target.getPaddingRight());
                returnVal.y += (target.getPaddingTop() + target.getPaddingBottom());
            }

            // other view available?
            if (otherViewIn != null) {
                returnVal.otherX = otherViewIn.getX();
                returnVal.otherY = otherViewIn.getY();
                returnVal.otherWidth = otherViewIn.getWidth();
                returnVal.otherHeight = otherViewIn.getHeight();

                // get other view's position
                float[] otherPosition = getAbsolutePosition(otherViewIn);
                if (otherPosition != null) {
                    returnVal.otherParentX = otherPosition[0];
                    returnVal.otherParentY = otherPosition[1];
                }
                // Without another view hasOther stays false and the other fields stay 0; startX is
                // never set here.
                returnVal.hasOther = true;
            }

            return returnVal;
        } else {
            return null;
        }
    }

    /**
     * rectangle bounds dump of a view's metrics for screen/position reference/sizing
     */
    public static final class ViewBounds {
        // target view
        public float x, y;
        /**
         * Pixel sizes from getWidth and getHeight, reduced by padding when that is requested.
         */
        public int width, height;
        // target view's parent (if available)
        public float parentX, parentY;
        // other view's (if available) metrics
        public float otherX, otherY;
        public int otherWidth, otherHeight;
        // other view's parent's metrics (if available)
        public float otherParentX, otherParentY;
        // target view dictates -if- other properties are valid
        public boolean hasOther;
        // x position at the start of a player launch transition
        public float startX;
    }
}
