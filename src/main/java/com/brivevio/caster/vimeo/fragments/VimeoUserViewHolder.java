/*
 * Shows the details of the profile user held by the application: portrait, name, location and bio.
 * onAttach caches the context and that user, onCreateView inflates the layout and binds it, and
 * onDestroyView detaches the view from its parent.
 */
package com.brivevio.caster.vimeo.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.ui.views.CircleImageView;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;

/**
 * {@link PageFragment} subclass.
 * shows the details of the vimeo user
 */
public class VimeoUserViewHolder extends PageFragment {

    /**
     * two items of note
     * 1) user: the vimeo user entry shown here
     * 2) user view: the root view of the fragment
     */
    private VimeoJsonParser.BrandedUser user;
    private View userView;
    private Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Read once per attach, so a change to the app's profile user shows only after the
        // fragment is attached again.
        this.user = ((ExtendedApp) context.getApplicationContext()).getProfileUser();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //throw into our view
        userView = inflater.inflate(R.layout.vimeo_user_view_holder, container, false);
        this.bindUser();

        return userView;
    }

    private void bindUser() {
        // Binds nothing, and never calls onLoadStarted, when the context, the entry or its inner
        // user is missing.
        if (context != null && user != null && user.user != null) {
            final CircleImageView thumb = (CircleImageView) userView.findViewById(R.id.vimeo_user_thumb);
            TextView name = (TextView) userView.findViewById(R.id.vimeo_user_name);
            TextView details = (TextView) userView.findViewById(R.id.vimeo_user_location);
            TextView description = (TextView) userView.findViewById(R.id.vimeo_user_description);
            RelativeLayout followButton = (RelativeLayout) userView.findViewById(R.id.vimeo_user_follow_button);

            // hide follow button
            if (followButton != null) {
                followButton.setVisibility(View.GONE);
            }

            if (thumb != null && name != null && details != null && description != null) {
                ImageLoader imageLoader = new ImageLoader(context);

                // load the thumb image
                if (user.user.portraitLarge == null && user.user.portrait == null) {
                    thumb.setImageResource(R.drawable.default_user_vimeo);
                } else {
                    // Prefers the large portrait and falls back to the small one; the default
                    // drawable is used only when both are null.
                    imageLoader.loadAnimated((user.user.portraitLarge != null ? user.user.portraitLarge : user.user.portrait), thumb, false);
                }

                // load the name of the user under the image
                name.setText(user.user.name != null ? user.user.name : "");

                //load the location of the user
                details.setText(user.user.location != null ? user.user.location : "");

                //load the description under the user
                description.setText((user.user.bio != null && user.user.bio.length() > 0 && !user.user.bio.equals("null") ? user.user.bio : ""));
            }

            // Fires after binding even when some views were not found, as long as the user data
            // exists.
            if (this.listener != null) {
                this.listener.onLoadStarted();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (userView != null) {
            try {
                ViewGroup parent = (ViewGroup) userView.getParent();

                if (parent != null) {
                    // Clears every child of the parent, not only userView; any exception is
                    // swallowed so teardown goes on.
                    parent.removeAllViews();
                }
            } catch (Exception ignored) {
            }
        }
    }
}
