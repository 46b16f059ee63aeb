package com.brivevio.caster.onboard.pages;

import android.support.v4.app.Fragment;

/**
 * Abstract fragment which allows parallax effects while switching fragments.
 * Each fragment has a dedicated job during on-boarding.
 */
public abstract class OnboardFragment extends Fragment {
    /**
     * interactive state listener which allows this interface
     * to communicate directly with the current on-boarding host
     */
    PageListener listener;

    /**
     * listener for page events of on-boarding fragments
     */
    public interface PageListener {
        void onSkip();

        void onServiceSelected(byte serviceType);

        void onGetStarted();
    }

    /**
     * sets dedicated fragment listener
     *
     * @param listener listener
     */
    public void setListener(PageListener listener) {
        // Subclass click handlers read this at click time and null-check it, so it can be set
        // before or after the view is created.
        this.listener = listener;
    }

    /**
     * method for allowing transforms to occur on UI items within the fragment.
     * This allows custom animations while paging
     *
     * @param position    relative position of view
     * @param currentPage current page we are viewing
     */
    public abstract void transformPage(float position, int currentPage);
}
