/*
 * Static view helpers: styling for floating action buttons, cards, seek bars and progress bars,
 * plus compatibility wrappers that check Build.VERSION.SDK_INT before API-specific calls. Most of
 * them swallow exceptions, so a styling failure is dropped instead of thrown. No state is kept;
 * each method acts only on the view, context or resources passed in.
 */
package com.brivevio.caster.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brivevio.caster.viewholders.BaseViewHolder;

public class ViewUtils {

    /* ***********************
	 * Floating Action Buttons
	 *************************/

    public static void styleFab(final FloatingActionButton fabIn, final int[] fabColors, final BaseViewHolder.RefTag fabTag,
                                final View.OnClickListener fabListener) {
        // Needs more than two colors, but only index 0 (background tint) and index 1 (ripple) are
        // read.
        if (fabIn != null && fabColors != null && fabColors.length > 2) {
            // background color
            fabIn.setBackgroundTintList(ColorStateList.valueOf(fabColors[0]));
            fabIn.setRippleColor(fabColors[1]);
            // tag (or reference to what the button represents)
            if (fabTag != null) {
                // A null tag or listener leaves the button's current one in place.
                fabIn.setTag(fabTag);
            }
            // click listener
            if (fabListener != null) {
                fabIn.setOnClickListener(fabListener);
            }
        }
    }

    /* ***********************
	 * Cards
	 *************************/

    public static void styleCard(final CardView viewIn, final float radiusIn, final int bgColor, final float elevationIn) {
        // API 21 and up uses the given radius; older versions get square corners.
        if (Build.VERSION.SDK_INT >= 21) {
            applyCardStyle(viewIn, radiusIn, bgColor, elevationIn);
        } else {
            applyLegacyCardStyle(viewIn, bgColor, elevationIn);
        }
    }

    @SuppressLint("NewApi")
    private static void applyCardStyle(final CardView viewIn, final float radiusIn, final int bgColor, final float elevationIn) {
        if (viewIn != null) {
            try {
                viewIn.setRadius(radiusIn);           // corner radius
                viewIn.setCardBackgroundColor(bgColor);     // background color
                viewIn.setCardElevation(elevationIn);       // elevation
            } catch (Exception ignored) {
            }
        }
    }

    private static void applyLegacyCardStyle(final CardView viewIn, final int bgColor, final float elevationIn) {
        if (viewIn != null) {
            try {
                viewIn.setRadius(0);                        // corner radius
                viewIn.setPreventCornerOverlap(false);
                viewIn.setCardBackgroundColor(bgColor);     // background color
                viewIn.setCardElevation(elevationIn);       // elevation
            } catch (Exception ignored) {
            }
        }
    }

    @SuppressLint("NewApi")
    public static void addRippleForeground(final View viewIn) {
        // View.setForeground exists only from API 23, so earlier versions are skipped.
        if (viewIn != null && Build.VERSION.SDK_INT >= 23) {
            try {
                // The single empty state set matches every state, so the ripple has one fixed
                // color; with null content and mask the ripple is unbounded.
                viewIn.setForeground(
                        new RippleDrawable(new ColorStateList(new int[][]{new int[]{}}, new int[]{0xAA334455}), null, null)
                );
            } catch (Exception ignored) {
            }
        }
    }

    /* ***********************
	 * Drawables/Colors/Views
	 *************************/

    @SuppressLint("NewApi")
    public static Drawable getDrawableCompat(final Resources resIn, final int drawResIn) {
        // A zero id or any lookup failure gives null.
        if (resIn != null && drawResIn != 0) {
            try {
                if (Build.VERSION.SDK_INT >= 21) {
                    // The two-argument form takes a theme; passing null means no theme attributes
                    // are resolved.
                    return resIn.getDrawable(drawResIn, null);
                } else {
                    return resIn.getDrawable(drawResIn);
                }
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    public static int getColorCompat(final Context contextIn, @ColorRes final int colorResIn) {
        // The context must not be null; resolveColor checks only the Resources it is given.
        return resolveColor(contextIn.getResources(), colorResIn);
    }

    @SuppressLint("NewApi")
    public static int resolveColor(final Resources resIn, @ColorRes final int colorResIn) {
        // A zero id or a failure gives 0, the same int as fully transparent, so callers cannot
        // tell it apart from a real transparent color.
        if (resIn != null && colorResIn != 0) {
            try {
                if (Build.VERSION.SDK_INT >= 23) {
                    return resIn.getColor(colorResIn, null);
                } else {
                    return resIn.getColor(colorResIn);
                }
            } catch (Exception e) {
                // something went bad, but we won't crash
                return 0;
            }
        } else {
            return 0;
        }
    }

    @SuppressLint("NewApi")
    @TargetApi(21)
    public static void setElevationCompat(final View viewIn, final float elevationIn) {
        // Below API 21 nothing happens.
        if (Build.VERSION.SDK_INT >= 21) {
            viewIn.setElevation(elevationIn);
        }
    }

    public static void showToastRes(final Context c, final int toastMsgIn) {
        // The string lookup happens here, outside the guard in showToast, so a bad resource id
        // still throws.
        showToast(c, c.getString(toastMsgIn));
    }

    public static void showToast(final Context c, final String toastMsgIn) {
        try {
            Toast.makeText(c, toastMsgIn, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // don't show the toast (as it is !important)
        }
    }

    public static void removeLayoutListener(final View targetView, final ViewTreeObserver.OnGlobalLayoutListener layoutListener) {
        try {
            // Exceptions from the removal are swallowed, so callers need no try block.
            removeLayoutListenerSafe(targetView, layoutListener);
        } catch (Exception e) {
            // don't throw an exception
        }
    }

    @TargetApi(16)
    private static void removeLayoutListenerSafe(final View targetView, final ViewTreeObserver.OnGlobalLayoutListener layoutListener) {
        if (targetView != null && layoutListener != null) {
            // A null view or listener does nothing.
            targetView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    @SuppressLint("NewApi")
    @TargetApi(21)
    public static void tintSeekBar(final AppCompatSeekBar seekbarIn, final int secondaryColor, final int primaryColor) {
        // A color of 0 counts as not given and skips all tinting.
        if (Build.VERSION.SDK_INT >= 21 && seekbarIn != null && secondaryColor != 0 && primaryColor != 0) {
            try {
                seekbarIn.setBackgroundColor(Color.TRANSPARENT);
                // background
                seekbarIn.setProgressBackgroundTintList(ColorStateList.valueOf(secondaryColor));
                // SRC_IN keeps each drawable's shape and alpha and replaces its color with the
                // tint.
                seekbarIn.setProgressBackgroundTintMode(PorterDuff.Mode.SRC_IN);
                // thumb
                seekbarIn.setThumbTintList(ColorStateList.valueOf(primaryColor));
                seekbarIn.setThumbTintMode(PorterDuff.Mode.SRC_IN);
                // progress
                seekbarIn.setProgressTintList(ColorStateList.valueOf(primaryColor));
                seekbarIn.setProgressTintMode(PorterDuff.Mode.SRC_IN);
            } catch (Exception exceptionIn) {
                // won't barf the tintSeekBar out - not all as important
            }
        }
    }

    @SuppressLint("NewApi")
    @TargetApi(21)
    public static void tintProgressBar(final ProgressBar barIn, final int primaryColor) {
        if (Build.VERSION.SDK_INT >= 21 && barIn != null && primaryColor != 0) {
            try {
                // Only the indeterminate drawable is tinted, so a determinate bar keeps its
                // colors.
                barIn.setIndeterminateTintList(ColorStateList.valueOf(primaryColor));
                barIn.setIndeterminateTintMode(PorterDuff.Mode.SRC_IN);
            } catch (Exception exceptionIn) {
                // won't barf the tintProgressBar out - not all as important
            }
        }
    }

    @TargetApi(11)
    public static void setRotationCompat(final View viewIn, final float degrees) {
        if (viewIn != null) {
            try {
                // Any Throwable, errors included, is swallowed; setAlphaCompat below works the
                // same way.
                viewIn.setRotation(degrees);
            } catch (Throwable ignored) {
            }
        }
    }

    @TargetApi(11)
    public static void setAlphaCompat(final View viewIn, final float alpha) {
        if (viewIn != null) {
            try {
                viewIn.setAlpha(alpha);
            } catch (Throwable ignored) {
            }
        }
    }

}
