package com.brivevio.caster.hqcp.viewholders;

import android.view.View;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.ui.views.CircleImageView;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.youtube.api.YouTubeParser;

/**
 * Header row for the signed-in channel: thumb, display name, title and a signout button.
 * bindInvalidDataSet hides it and only bindData shows it again.
 */
public class HQCPAccountHeaderViewHolder extends BaseViewHolder {

    // this holds user account info if we want to display it
    private final View viewRoot;
    private final CircleImageView userThumb;
    /**
     * Despite the field names, bindData fills userName with displayName and userEmail with the
     * channel title. A null value leaves the previous text in place.
     */
    private final TextView userName;
    private final TextView userEmail;

    // signout button
    private final TextView signoutButton;

    // the event listener
    private BaseViewHolder.HeaderViewHolderEventListener eventListener;

    @Override
    public void setInitialDisplay(int index) {

    }

    @Override
    public boolean useRipple() {
        // No ripple on this header; only the signout button reacts to taps.
        return false;
    }

    /*
        Releases the event listener

     */

    @Override
    public void destroy() {
        // After this, signout taps are ignored until bindData supplies a new listener.
        this.eventListener = null;
    }

    /**
     * viewRoot is the same view passed to super. Child views are looked up once here and reused on
     * every bind.
     */
    public HQCPAccountHeaderViewHolder(View rootView) {
        super(rootView);

        // find all the views
        this.viewRoot = rootView;
        this.userThumb = (CircleImageView)this.viewRoot.findViewById(R.id.hqcp_account_header_thumb);
        this.userName = (TextView)this.viewRoot.findViewById(R.id.hqcp_account_header_display_name);
        this.userEmail = (TextView)this.viewRoot.findViewById(R.id.hqcp_account_header_display_email);
        this.signoutButton = (TextView)this.viewRoot.findViewById(R.id.hqcp_account_header_signout);
    }

    /*
        Main method for binding data to the viewholder. The eventual user interaction logic
        is setup here.
     */

    public void bindData(YouTubeParser.ChannelInfo userInfo, ImageLoader imageLoader, HeaderViewHolderEventListener headerListener) {

        // save the listener
        this.eventListener = headerListener;

        // load the user thumb
        if(userInfo.imageUrl != null && userInfo.imageUrl.length() > 0) {

            // load the image
            imageLoader.loadAnimated(userInfo.imageUrl, this.userThumb, false);
        }

        // name
        if(userInfo.displayName != null) {

            // set the text
            this.userName.setText(userInfo.displayName);
        }

        // title
        if(userInfo.title != null) {

            // set the text
            this.userEmail.setText(userInfo.title);
        }

        // apply the listeners
        this.signoutButton.setOnClickListener(this.signoutClick);

        // show the view
        if(this.viewRoot.getVisibility() != View.VISIBLE) {

            // show it
            this.viewRoot.setVisibility(View.VISIBLE);
        }
    }

    /**
     * GONE rather than INVISIBLE, so the header takes no space in the list.
     */
    @Override
    public void bindInvalidDataSet() {

        // hide the view
        if(this.viewRoot != null) {

            // set the visibility to GONE
            this.viewRoot.setVisibility(View.GONE);
        }
    }

    /*
        Listener for the signout click
     */

    private final View.OnClickListener signoutClick = new View.OnClickListener() {
        // Reads the listener at click time, so taps follow whichever listener the latest bindData
        // stored.
        @Override
        public void onClick(View view) {

            // now here is where we make the call back
            if(eventListener != null) {

                // let the caller know what has happened.
                eventListener.onSignout();
            }
        }
    };
}
