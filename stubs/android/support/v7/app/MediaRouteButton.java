// Stand-in for the support library mediarouter-v7 28.0.0 (com.android.support:mediarouter-v7, not served here):
// only the members the app calls, as plain views and dialogs that show. No route other than the phone itself
// is ever found. Its mr_* strings and mediaRoute* attrs are in res/values/stubs_mediarouter.xml.
package android.support.v7.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.view.View;

/** Shows the remote indicator drawable; a click opens the chooser dialog of the dialog factory. */
public class MediaRouteButton extends View {

    private static final String CHOOSER_FRAGMENT_TAG = "android.support.v7.mediarouter:MediaRouteChooserDialogFragment";

    private Drawable remoteIndicator;
    private MediaRouteDialogFactory dialogFactory = MediaRouteDialogFactory.getDefault();

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Unlike the library, whose constructor loads the remote indicator from the theme, this stub
     * reads no attributes. The button therefore has no drawable, and measures to its padding
     * alone, until setRemoteIndicatorDrawable is called.
     */
    public MediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
    }

    public void setRemoteIndicatorDrawable(Drawable d) {
        if (remoteIndicator != null) {
            remoteIndicator.setCallback(null);
            unscheduleDrawable(remoteIndicator);
        }
        remoteIndicator = d;
        if (d != null) {
            d.setCallback(this);
            d.setState(getDrawableState());
            d.setVisible(getVisibility() == VISIBLE, false);
        }
        refreshDrawableState();
        requestLayout();
        invalidate();
    }

    public void setDialogFactory(@NonNull MediaRouteDialogFactory factory) {
        if (factory == null) throw new IllegalArgumentException("factory must not be null");
        dialogFactory = factory;
    }

    /** Shows the chooser; no route but the phone's own exists, so no controller is ever shown. */
    public boolean showDialog() {
        // The library returns false when the button is not attached to a window and throws
        // IllegalStateException when no FragmentActivity is found. This stub skips the attach
        // check and returns false for a missing activity.
        final FragmentActivity activity = getActivity();
        if (activity == null) return false;
        final FragmentManager fm = activity.getSupportFragmentManager();
        if (fm.findFragmentByTag(CHOOSER_FRAGMENT_TAG) != null) return false;
        MediaRouter.getInstance(getContext());
        dialogFactory.onCreateChooserDialogFragment().show(fm, CHOOSER_FRAGMENT_TAG);
        return true;
    }

    @Override
    public boolean performClick() {
        final boolean handled = super.performClick();
        if (!handled) playSoundEffect(android.view.SoundEffectConstants.CLICK);
        return showDialog() || handled;
    }

    private FragmentActivity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof FragmentActivity) return (FragmentActivity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (remoteIndicator != null) {
            remoteIndicator.setState(getDrawableState());
            invalidate();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return super.verifyDrawable(who) || who == remoteIndicator;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (remoteIndicator != null) remoteIndicator.jumpToCurrentState();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (remoteIndicator != null) remoteIndicator.setVisible(getVisibility() == VISIBLE, false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = (remoteIndicator != null ? Math.max(0, remoteIndicator.getIntrinsicWidth()) : 0)
                + getPaddingLeft() + getPaddingRight();
        final int height = (remoteIndicator != null ? Math.max(0, remoteIndicator.getIntrinsicHeight()) : 0)
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (remoteIndicator != null) {
            final int left = getPaddingLeft();
            final int right = getWidth() - getPaddingRight();
            final int top = getPaddingTop();
            final int bottom = getHeight() - getPaddingBottom();
            final int w = remoteIndicator.getIntrinsicWidth() > 0 ? remoteIndicator.getIntrinsicWidth() : right - left;
            final int h = remoteIndicator.getIntrinsicHeight() > 0 ? remoteIndicator.getIntrinsicHeight() : bottom - top;
            final int l = left + (right - left - w) / 2;
            final int t = top + (bottom - top - h) / 2;
            remoteIndicator.setBounds(l, t, l + w, t + h);
            remoteIndicator.draw(canvas);
        }
    }
}
