package com.brivevio.caster.files.components;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.animconfig.DeviceProfile;
import com.brivevio.caster.files.model.FileItem;
import com.brivevio.caster.files.model.LocalFileInfo;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.util.ParamBuilder;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.ui.views.RobotoText;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Navigation bar showing the current source and a scrollable row of
 * clickable directory breadcrumb labels.
 *
 * <p>Clicking any label in the stack calls
 * {@link Listener#onDirectoryChosen}. Clicking the source icon calls
 * {@link Listener#onRootRequested}.</p>
 *
 * <p>Visibility is height-animated. Call {@link #show()} / {@link #hide()} to
 * transition between the two states.</p>
 */
public class DirNavigationView extends RelativeLayout implements View.OnClickListener {
    /**
     * Not read or written anywhere in this class.
     */
    private byte displayState = 0;

    public interface Listener {
        /**
         * Called when a directory in the current breadcrumb stack is clicked.
         *
         * @param dir the location to navigate to
         * @param dirStack the directory stack kept up to and including {@code dir}
         */
        void onDirectoryChosen(@NonNull LocalFileInfo dir, @NonNull ArrayList<LocalFileInfo> dirStack);

        /**
         * Called when the root icon is clicked.
         */
        void onRootRequested();
    }

    /** Source currently being browsed; the view is shown while it is set. */
    private FileItem source;

    /** Ordered stack of {@link Crumb} entries — last is deepest. */
    private ArrayList<Crumb> crumbs = new ArrayList<>();

    /** Horizontal scroll view wrapping the crumb container for overflow. */
    private HorizontalScrollView scrollView;

    /** Linear layout that holds all crumb labels and arrow icons. */
    private LinearLayout crumbContainer;

    /** Source icon; clicking it requests the root. */
    private IconView homeIcon;

    /** Source name shown next to the source icon, vertically centered. */
    private RobotoText titleText;

    /**
     * Read once at construction; show() and hide() take their durations from it, while
     * setLoading() fetches fresh timings on every call.
     */
    private AnimationConfig.Timings animConfig;

    /**
     * Together with animating, this decides whether show() and hide() run: after show() both are
     * true, so repeated show() calls do nothing until hide() resets them.
     */
    private boolean expanded    = false;
    private Listener listener;
    private boolean animating = false;
    private ProgressBar loadingBar;

    /**
     * Loads the source thumbnail into homeIcon in setSource().
     */
    private ImageLoader imageLoader;

    /** Whether the crumb row is currently shown instead of the title. */
    private boolean hasCrumbs = false;

    /**
     * Creates a new instance.
     *
     * @param context application context
     * @param attrs xml attributes if any
     * @param defStyle the default style to apply
     */
    public DirNavigationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final Resources res = context.getResources();
        animConfig = AnimationConfig.getInstance().getTimings();
        // 24dp square used for both the loader and the source icon, so the two line up on the same
        // row.
        final int cellPx   = ScreenUtils.dpToPx(res, 24);

        loadingBar = new ProgressBar(context);
        ViewUtils.tintProgressBar(loadingBar, ViewUtils.resolveColor(res, R.color.dark_icon));
        // The loader is anchored to the end edge, and both content layouts are laid out relative
        // to it, so it must be added first.
        addView(loadingBar, new ParamBuilder().rel(cellPx).alignEnd().centerVertical().marginEnd(16).build());

        // outer surface, between the start edge and the loader
        final RelativeLayout top = new RelativeLayout(context);
        // -1 and -2 match the platform's MATCH_PARENT and WRAP_CONTENT values.
        addView(top, new ParamBuilder().rel(-1, -1).alignStart().startOf(loadingBar).centerVertical().build());

        // holds the source icon and title
        final RelativeLayout lower = new RelativeLayout(context);
        top.addView(lower, new ParamBuilder().rel(-2, -2).alignStart().startOf(loadingBar).centerVertical().build());


        // source icon; clicking it requests the root
        homeIcon = new IconView(context);
        // The source icon has its own listener and no Integer tag, so onClick() never treats it as
        // a crumb.
        homeIcon.setOnClickListener(new OnClickListener() {
            @Override public void onClick(final View view) { getRoot(); }
        });
        lower.addView(homeIcon, new ParamBuilder().rel(cellPx).centerVertical().build());

        // source title, hidden while crumbs are shown
        titleText = new RobotoText(context);
        titleText.setSingleLine();
        titleText.setBold();
        titleText.setTextColor(ViewUtils.resolveColor(res, R.color.primary_text));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        lower.addView(titleText, new ParamBuilder()
                .rel(-2, -2)
                .endOf(homeIcon).marginStart(ScreenUtils.dpToPx(res, 16)).centerVertical()
                .build());

        // scrollable row containing all crumb labels and arrow icons
        scrollView = new HorizontalScrollView(context);
        // Placed after the icon and title, so the crumbs start where the title would sit.
        top.addView(scrollView, new ParamBuilder()
                .rel(-1, -2)
                .centerVertical().endOf(lower).startOf(loadingBar)
                .marginStart(ScreenUtils.dpToPx(res, 16))
                .build());

        crumbContainer = new LinearLayout(context);
        crumbContainer.setOrientation(LinearLayout.HORIZONTAL);
        // Starts hidden to match hasCrumbs = false; refreshState() only swaps visibility when the
        // crumb count crosses zero.
        crumbContainer.setVisibility(GONE);
        scrollView.addView(crumbContainer, new ParamBuilder()
                .rel(-1, -1).build());

        scrollView.setHorizontalScrollBarEnabled(false);

        imageLoader = new ImageLoader(context);
    }

    /**
     * Creates a new instance.
     *
     * @param context application context
     * @param attrs xml attributes if any
     */
    public DirNavigationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Creates a new instance.
     *
     * @param context application context
     */
    public DirNavigationView(Context context) {
        this(context, null);
    }

    @Override
    public void onClick(View v) {
        // Only crumb labels carry an Integer tag, which is their index in the stack, set in
        // pushCrumb().
        if (v.getTag() instanceof Integer) {
            navigateTo((int)v.getTag());
        }
    }

    /**
     * Truncates the crumb stack to {@code stackIndex} (inclusive) and
     * notifies the listener.
     */
    private void navigateTo(final int stackIndex) {
        final int size = crumbs.size();
        // The last crumb is the current directory, so clicking it does nothing. With 4 crumbs,
        // index 3 is ignored and index 1 keeps crumbs 0 and 1.
        if (stackIndex < 0 || stackIndex >= size - 1) {
            return;
        }

        // Read before truncation; this becomes the directory reported to the listener.
        final Crumb item = crumbs.get(stackIndex);

        // build the new stack — keep [0..stackIndex]
        final int keep = stackIndex + 1;

        // remove the views of all crumbs after stackIndex
        for (int i = keep; i < size; i++) {
            // Must run while crumbs still holds the full list, because removeCrumbViews() looks
            // each crumb up by index.
            removeCrumbViews(i);
        }

        // Despite its name, this holds the kept crumbs [0..stackIndex], not the removed ones.
        final Crumb[] removed = new Crumb[keep];
        // copy the kept crumbs
        for (int i = 0; i < keep; i++) {
            removed[i] = crumbs.get(i);
        }

        // The stack is replaced rather than trimmed in place. Label tags stay valid because only
        // the tail is dropped.
        crumbs = new ArrayList();
        Collections.addAll(crumbs, removed);

        // Built in stack order, so the last element is always the chosen directory.
        final ArrayList<LocalFileInfo> locations = new ArrayList<>();
        for (int i = 0; i < removed.length; i++) {
            locations.add(crumbs.get(i).item);
        }

        if (listener != null) {
            // Called after the view's own stack is truncated, so the listener sees the view
            // already matching the list it receives.
            listener.onDirectoryChosen(item.item, locations);
        }
    }

    /**
     * Validates current UI state, and updates. Call after any crumb add, remove, or clear.
     * Swaps the title and the crumb row when crumbs appear or disappear, then shows the
     * view while a source is set and hides it otherwise.
     */
    private void refreshState() {
        // The title and the crumb row are shown exclusively. They swap only on a transition, so
        // repeated calls don't re-set visibility.
        final boolean hasItems = crumbs.size() > 0;
        if (hasItems != hasCrumbs) {
            titleText.setVisibility(hasItems ? GONE : VISIBLE);
            crumbContainer.setVisibility(hasItems ? VISIBLE : GONE);
            hasCrumbs = hasItems;
        }
        // Runs on every refresh. show() is skipped only while it is already expanded and
        // animating.
        if (source != null) {
            show();
        }
        else {
            hide();
        }
    }

    /**
     * Animates the view's height up to 52dp and marks it as shown.
     */
    public void show() {
        // Always grows from 0 up to 52dp, not from the current height.
        if (!expanded || !animating) {
            // Made visible first so the growth from zero height can be seen.
            setVisibility(VISIBLE);
            Animations.height(this, 0,
                    ScreenUtils.dpToPx(getContext(), 52),
                    null, animConfig.shortDuration, 52, animConfig);
            expanded = true;
            animating = true;
        }
    }

    /**
     * Animates the view's height down to zero. Clears all state afterwards.
     */
    public void hide() {
        if (expanded || !animating) {
            // Stays VISIBLE while collapsing; the shrink to zero height is what hides it.
            setVisibility(VISIBLE);
            Animations.height(this, getHeight(), 0,
                    null, animConfig.shortDuration, 0, animConfig);
            expanded = false;
            animating = false;
            // Crumbs are cleared before source is reset, so the refreshState() calls made while
            // clearing still see the old source.
            clearCrumbs();
            source = null;
            // The flag and the row's visibility are reset together so they keep agreeing.
            hasCrumbs = false;
            crumbContainer.setVisibility(GONE);
        }
    }

    /** Notifies the listener that the root was requested. */
    private void getRoot() {
        if (listener != null) {
            listener.onRootRequested();
        }
    }

    /**
     * Removes the most recent breadcrumb and all associated views.
     */
    public void popCrumb() {
        // Equals -1 on an empty stack; views are removed only when a crumb exists, and the refresh
        // runs either way.
        int idx = crumbs.size() - 1;
        if (idx >= 0) {
            // Views are removed before the list entry, because removeCrumbViews() looks the crumb
            // up by index.
            removeCrumbViews(idx);
            crumbs.remove(idx);
        }
        refreshState();
    }

    /**
     * Removes views for a single crumb from the container. An out-of-range
     * index leaves the views untouched.
     */
    public void removeCrumbViews(int idx) {
        // Only removes views and never touches the list; callers must drop the entry themselves.
        // An out-of-range index is ignored.
        final int size = crumbs.size();
        if (size > 0 && idx >= 0 && idx < size) {
            final Crumb crumb = crumbs.get(idx);
            if (crumb.label != null) {
                try {
                    crumbContainer.removeView(crumb.label);
                }
                catch (Exception ex) {}
            }
            // Null for the first crumb, which has no arrow in front of it.
            if (crumb.icon != null) {
                try {
                    crumbContainer.removeView(crumb.icon);
                }
                catch (Exception ex) {}
            }
        }
        refreshState();
    }

    /** Removes all crumb label and arrow views from the container and empties the stack. */
    public void clearCrumbs() {
        // The list doesn't change during this loop, so the captured size holds for every index.
        final int size = crumbs.size();
        for (int i = 0; i < size; i++) {
            removeCrumbViews(i);
        }
        // Does not call refreshState() itself; setSource() and setDirStack() refresh after
        // clearing.
        crumbs = new ArrayList<>();
    }

    /**
     * Sets the listener that will receive breadcrumb and root callbacks.
     *
     * @param listener the listener instance to use
     */
    public void setEventListener(@Nullable final Listener listener) {
        this.listener = listener;
    }

    /**
     * Sets the source being browsed, clears any existing crumbs and shows the
     * source's name and icon.
     *
     * @param session the source being browsed
     * @param sourceIcon icon used when the source has neither a thumbnail nor an icon
     */
    public void setSource(@NonNull final FileItem session, @DrawableRes final int sourceIcon) {
        // Assigned before clearing, so the refreshState() calls inside clearCrumbs() take the show
        // path.
        this.source = session;

        // clear any prior crumb state
        clearCrumbs();

        titleText.setText(session.name);

        // A non-empty thumbnail URL wins. Otherwise the item's icon is used when positive, and
        // sourceIcon is the fallback.
        if (session.thumbnailUrl != null && session.thumbnailUrl.length() > 0) {
            imageLoader.loadAnimated(session.thumbnailUrl, homeIcon, true);
        }
        else {
            homeIcon.setBlackOrWhiteVectorIcon(session.iconRes > 0 ? session.iconRes : sourceIcon, false);
        }

        refreshState();
    }

    /**
     * Replaces the breadcrumb stack with the given directories.
     *
     * @param stack the directory stack to apply
     */
    public void setDirStack(@NonNull final ArrayList<LocalFileInfo> stack) {
        clearCrumbs();
        for (LocalFileInfo item : stack) {
            pushCrumb(item);
        }

        // Also covers an empty stack, where pushCrumb() never runs and so never refreshes.
        refreshState();
    }

    /**
     * Appends a single directory crumb to the breadcrumb stack.
     *
     * @param parent the directory to be pushed to our crumb stack.
     */
    public void pushCrumb(@NonNull final LocalFileInfo parent) {
        final Resources res = getResources();

        final Crumb crumb = new Crumb();
        String name = parent.name;
        // Strips exactly one trailing slash: "Music/" becomes "Music" and "/" becomes "".
        if (name != null && name.length() > 0 && name.charAt(name.length() - 1) == '/') {
            name = name.substring(0, name.length() - 1);
        }

        // add a new label
        crumb.label = new RobotoText(getContext());
        crumb.item = parent;
        crumb.label.setText(name);
        // The tag is the index this crumb will take once added below, and onClick() passes it to
        // navigateTo().
        crumb.label.setTag(crumbs.size());
        crumb.label.setOnClickListener(this);
        crumb.label.setClickable(true);
        crumb.label.setTextColor(
                ViewUtils.resolveColor(getResources(), R.color.primary_text));
        // Crumb text is 20sp on tablets and 16sp elsewhere.
        final int textSize = DeviceProfile.getInstance().isTablet() ? 20 : 16;
        crumb.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        final int padding = ScreenUtils.dpToPx(res, 4);
        crumb.label.setPadding(padding, padding, padding, padding);
        final int textMargin = ScreenUtils.dpToPx(res, 8);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(-2, -2);
        lParams.setMargins(0, 0, textMargin, 0);
        lParams.gravity = Gravity.CENTER_VERTICAL;
        crumb.label.setLayoutParams(lParams);

        // skip adding arrow icon if this is the first in the stack
        if (crumbs.size() > 0) {
            // Every crumb but the first gets an arrow, added before its label so it sits between
            // the previous label and this one.
            crumb.icon = new IconView(getContext());
            crumb.icon.setBlackOrWhiteVectorIcon(R.drawable.vector_media_play, false);
            final int imgSize = ScreenUtils.dpToPx(res, 8);
            lParams = new LinearLayout.LayoutParams(imgSize, imgSize);
            lParams.gravity = Gravity.CENTER_VERTICAL;
            lParams.topMargin = ScreenUtils.dpToPx(res, 2);
            lParams.rightMargin = textMargin;
            crumb.icon.setLayoutParams(lParams);

            crumbContainer.addView(crumb.icon);
        }
        crumbContainer.addView(crumb.label);
        // Appended after its tag was taken from the old size, so tag and index stay equal.
        crumbs.add(crumb);

        // scroll to rightmost position after layout
        crumbContainer.post(new Runnable() {
            @Override
            public void run() {
                // Posted so the scroll runs after layout has measured the new label; scrolling
                // straight away would use the old width.
                scrollView.fullScroll(View.FOCUS_RIGHT);
            }
        });

        refreshState();
    }

    /**
     * Shows or hides the loading progress bar with alpha animation.
     *
     * @param isLoading true to show the loading indicator, false to hide it
     */
    public void setLoading(final boolean isLoading) {
        final AnimationConfig.Timings timings = AnimationConfig.getInstance().getTimings();
        // Stays VISIBLE when hiding; it only fades to alpha 0.
        loadingBar.setVisibility(VISIBLE);
        // Always starts from a fixed alpha (0 when loading, 1 otherwise), so a repeated call
        // restarts the fade.
        Animations.alpha(loadingBar, isLoading ? 0F : 1F, isLoading ? 1F : 0F,
                null, timings.shortDuration, timings);
    }

    /** A breadcrumb: its directory, its label and the arrow icon before it, if any. */
    private static final class Crumb {
        /**
         * The directory reported to the listener when this crumb's label is clicked.
         */
        LocalFileInfo item;
        TextView label;
        IconView icon;
    }
}
