/*
 * Inflates the static setup page of on-boarding and returns it as the fragment's view; it wires no
 * listeners.
 */
package com.brivevio.caster.onboard.pages;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.R;

/**
 * Displays the setup page as part of the on-boarding process.
 */
public class OnboardSetupFragment extends OnboardFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.page_onboarding_setup, container, false);

        return view;
    }

    /**
     * No view on this page is animated, so paging applies no transform here.
     */
    @Override
    public void transformPage(float position, int currentPage) {
        // do nothing
    }
}
