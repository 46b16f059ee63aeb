/*
 * Inflates the first on-boarding page, whose get-started button reports to the page listener.
 * transformPage moves and fades the title and the button as the pager scrolls.
 */
package com.brivevio.caster.onboard.pages;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brivevio.caster.R;
import com.brivevio.caster.ui.views.RobotoText;

/**
 * Displays the intro page for on-boarding.
 */
public class OnboardIntroFragment extends OnboardFragment {

    /*
     * Views with transformations
     */
    private RobotoText titleView;
    private RelativeLayout getStartedButton;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view returned by the base call is discarded; the page's own layout is inflated just
        // below.
        super.onCreateView(inflater, container, savedInstanceState);

        // inflate view
        View view = inflater.inflate(R.layout.page_onboarding_intro, container, false);

        // setup member views
        this.titleView = view.findViewById(R.id.onboarding_intro_title);
        this.getStartedButton = view.findViewById(R.id.onboarding_intro_get_started);

        this.getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (OnboardIntroFragment.this.listener != null) {
                    OnboardIntroFragment.this.listener.onGetStarted();
                }
            }
        });

        return view;
    }

    @Override
    public void transformPage(float position, int currentPage) {
        // The shift depends only on currentPage and is truncated to whole pixels: pages 0 to 3
        // give 0, and page 7 gives 2.
        float xPosition = (int) Math.floor(currentPage / 3.5f);

        this.titleView.setTranslationX(xPosition);
        this.getStartedButton.setTranslationX(xPosition);

        // Both views take the raw position as alpha, so 0 hides them and 1 shows them fully.
        // titleView and getStartedButton are set in onCreateView, which must run first.
        this.titleView.setAlpha(position);
        this.getStartedButton.setAlpha(position);
    }
}
