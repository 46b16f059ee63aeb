/*
 * Presents a form to write, reply to or edit a comment, driven by the ViewState passed in through
 * setCallback. onCreateView inflates the form and restores unsent text saved under the "body" key.
 * It also raises the header on Lollipop and later, and fills the views when a ViewState is
 * present. Posting writes the text into the state's token and hands the state to the pager
 * listener, while the back button asks that listener to clear. setCallback has to be called before
 * the view is created for the avatar, header and buttons to be set up.
 */
package com.brivevio.caster.youtube.pages2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.json.FeedJson.ViewState;
import com.brivevio.caster.hqcp.addtoplaylist.PagerBaseFragment;
import com.brivevio.caster.ui.views.CircleImageView;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.youtube.api.YouTubeParser.ChannelInfo;

/**
 * Class {@code AddCommentFragment} lets the user write a comment, reply to one or edit one.
 */
public class AddCommentFragment extends PagerBaseFragment {

    /**
     * Kept from onAttach; bindViews reaches the application and its channel info through it.
     */
    private Context context; // fragment context
    private View rootView; // root view containing all other views.
    /**
     * Its flags choose the header text and its token carries the posted text.
     */
    private ViewState viewState; // comment being written.

    /**
     * Assign the comment being written.
     *
     * @param viewState the comment being written.
     */
    public void setCallback(ViewState viewState) {
        this.viewState = viewState;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Saves the draft only when non-empty, so an empty box restores nothing; it reads rootView, so
     * onCreateView must have run first.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        EditText edit;
        final String body; // body of comment the user wrote.
        edit = (EditText) rootView.findViewById(R.id.hqcp_fragment_add_comment_body);
        if (edit != null) {
            body = edit.getText().toString();
            if (body.length() > 0) {
                outState.putString("body", body);
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.hqcp_fragment_add_comment, container, false);
        // The draft is restored before bindViews, which then moves focus to the same box.
        if (savedInstanceState != null && savedInstanceState.containsKey("body")) {
            String body = savedInstanceState.getString("body");
            EditText edit;
            if (body != null && body.length() > 0) {
                edit = (EditText) rootView.findViewById(R.id.hqcp_fragment_add_comment_body);
                edit.setText(body);
            }
        }
        adjustHeader();
        if (viewState != null) {
            bindViews();
        }
        return rootView;
    }

    /**
     * Add data to the views.
     */
    private void bindViews() {
        // Avatar and name come from the channel info stored on the application; empty values leave
        // those views unchanged.
        ChannelInfo info = ((ExtendedApp) context.getApplicationContext()).getChannelInfo();
        if (info != null) {
            CircleImageView userImage;
            TextView userName;
            userImage = (CircleImageView) rootView.findViewById(R.id.hqcp_fragment_add_comment_user_image);
            userName = (TextView) rootView.findViewById(R.id.hqcp_fragment_add_comment_user_name);
            if (info.imageUrl != null && info.imageUrl.length() > 0) {
                ImageLoader loader = new ImageLoader(context);
                loader.loadAnimated(info.imageUrl, userImage, false);
            }
            if (info.displayName != null && info.displayName.length() > 0) {
                userName.setText(info.displayName);
            }
        }

        ImageView backButton;
        TextView headerTitle;
        EditText body;
        Button postButton;
        String headerText;
        backButton = (ImageView) rootView.findViewById(R.id.hqcp_fragment_add_comment_back_button);
        headerTitle = (TextView) rootView.findViewById(R.id.hqcp_fragment_add_comment_header_title);
        body = (EditText) rootView.findViewById(R.id.hqcp_fragment_add_comment_body);
        postButton = (Button) rootView.findViewById(R.id.hqcp_fragment_add_comment_post_button);
        // header text depends on whether the comment is edited, new or a reply.
        headerText = viewState.isError ? getResources().getString(R.string.editing_comment) :
                viewState.isLoaded ? getResources().getString(R.string.add_a_comment) :
                        getResources().getString(R.string.reply_to_comment);
        backButton.setOnClickListener(backClickListener);
        // isError is checked before isLoaded, so a state with both set gets the editing title and
        // one with neither gets the reply title.
        headerTitle.setText(headerText);
        postButton.setOnClickListener(postClickListener);
        body.requestFocus();
    }

    /**
     * Adjust the header to take advantage of Material Design.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void adjustHeader() {
        // On Lollipop and later the drawn mock shadow is hidden and the header gets an elevation
        // of 8 instead; older versions keep the mock shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View mockShadow = rootView.findViewById(R.id.fragment_mock_top_shadow);
            RelativeLayout layout;
            if (mockShadow != null) {
                mockShadow.setVisibility(View.GONE); // remove mock shadow
            }
            layout = (RelativeLayout) rootView.findViewById(R.id.hqcp_fragment_add_comment_header);
            ViewUtils.setElevationCompat(layout, 8.0F);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes all children of the parent holding rootView, not only rootView; any exception is
        // swallowed so teardown continues.
        if (rootView != null) {
            try {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                if (parent != null) {
                    parent.removeAllViews();
                }
            } catch (Exception ex) {
                // do nothing
            }
        }
    }

    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Does nothing without a pager listener.
            if (listener != null) {
                listener.onClear();
            }
        }
    };

    private final View.OnClickListener postClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EditText edit = (EditText) rootView.findViewById(R.id.hqcp_fragment_add_comment_body);
            if (edit != null) {
                String body = edit.getText().toString();
                // Empty text is not posted; otherwise the text overwrites the state's token before
                // the listener receives the state.
                if (body.length() > 0) {
                    if (listener != null) {
                        viewState.token = body; // token is body of message the user wrote.
                        listener.onSectionSelected(viewState);
                    }
                }
            }
        }
    };
}
