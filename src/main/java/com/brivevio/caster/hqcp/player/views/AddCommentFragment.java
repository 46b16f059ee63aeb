/*
 * Shows a screen for writing a comment. The host calls setup with a view state, a listener and an
 * optional button colour before the view is created. onCreateView then inflates the layout,
 * restores any unsent text, and fills in the author's avatar, name, title and header colour from
 * that state. The view state's state field picks which account source on the application object is
 * read, and its isError and isLoaded flags pick the title. Typed text is kept under the "body" key
 * across recreation. Tapping post writes the non-empty text into the view state's token field and
 * hands that same object to the listener, while back is passed straight through.
 */
package com.brivevio.caster.hqcp.player.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.ui.views.CircleImageView;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;
import com.brivevio.caster.youtube.api.YouTubeParser;

public class AddCommentFragment extends Fragment {
    private Context context;
    private AddCommentListener listener;
    /**
     * Shared with the listener: the post button writes the typed text into this object and passes
     * it back, so the caller gets its own instance back, modified.
     */
    private FeedJson.ViewState viewState;
    private View rootView;
    /**
     * Zero means the post button keeps its layout colour; any other value is applied as a colour
     * in populateViews.
     */
    private int fabColor;

    /**
     * Must run before onCreateView. If viewState is still null then, populateViews is skipped, so
     * the texts keep their layout defaults and neither the back nor the post button gets a click
     * listener.
     */
    public void setup(FeedJson.ViewState viewState,
                      AddCommentListener listener,
                      int fabColor) {
        this.viewState = viewState;
        this.listener = listener;
        this.fabColor = fabColor;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Kept for populateViews, which does nothing while this is null.
        this.context = context;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        EditText body = (EditText) rootView.findViewById(R.id.hqcp_fragment_add_comment_body);
        if (null != body) {
            String bodyText = body.getText().toString();
            // Empty text is not stored, so a blank field comes back blank with no saved key.
            if (bodyText.length() > 0) {
                outState.putString("body", bodyText);
            }
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.hqcp_fragment_add_comment, container, false);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("body")) {
                String body = savedInstanceState.getString("body");
                // Applies only non-empty saved text; onSaveInstanceState writes the key only when
                // there was text.
                if (null != body && body.length() > 0) {
                    ((EditText) rootView.findViewById(R.id.hqcp_fragment_add_comment_body)).setText(body);
                }
            }
        }

        // Runs even without a view state, so the header elevation is set in every case.
        configureHeader();
        if (viewState != null) {
            populateViews();
        }

        return rootView;
    }

    private void populateViews() {
        if (null != context) {
            Resources resources = context.getResources();
            ExtendedApp app = (ExtendedApp) context.getApplicationContext();
            CircleImageView profileImage = (CircleImageView) rootView.findViewById(R.id.hqcp_fragment_add_comment_user_image);
            TextView name = (TextView) rootView.findViewById(R.id.hqcp_fragment_add_comment_user_name);

            if (null != profileImage && name != null) {
                // State 0 reads the app's channel info and any other value reads the profile user.
                // Each image or name is applied only when present, so missing data leaves the
                // layout default in place.
                if (viewState.state == 0) {
                    YouTubeParser.ChannelInfo channelInfo = app.getChannelInfo();
                    if (channelInfo != null) {
                        if (null != channelInfo.imageUrl && channelInfo.imageUrl.length() > 0) {
                            new ImageLoader(context).loadAnimated(channelInfo.imageUrl, profileImage, false);
                        }
                        if (null != channelInfo.displayName && channelInfo.displayName.length() > 0) {
                            name.setText(channelInfo.displayName);
                        }
                    }
                } else {
                    VimeoJsonParser.BrandedUser user = app.getProfileUser();
                    if (user != null && user.user != null) {
                        if (user.user.portrait != null) {
                            new ImageLoader(context).loadAnimated(user.user.portrait, profileImage, false);
                        }

                        if (user.user.name != null) {
                            name.setText(user.user.name);
                        }
                    }
                }
            }

            IconView back = (IconView) rootView.findViewById(R.id.hqcp_fragment_add_comment_back_button);
            TextView title = (TextView) rootView.findViewById(R.id.hqcp_fragment_add_comment_header_title);
            EditText body = (EditText) rootView.findViewById(R.id.hqcp_fragment_add_comment_body);
            Button post = (Button) rootView.findViewById(R.id.hqcp_fragment_add_comment_post_button);
            RelativeLayout header = (RelativeLayout) rootView.findViewById(R.id.hqcp_fragment_add_comment_header);

            String titleText;
            // isError is checked first, so it wins over isLoaded; with neither flag set, the title
            // is the reply text.
            if (viewState.isError) {
                titleText = resources.getString(R.string.editing_comment);
            } else if (viewState.isLoaded) {
                titleText = resources.getString(R.string.add_a_comment);
            } else {
                titleText = resources.getString(R.string.reply_to_comment);
            }

            int headerColorRes;
            // The same state value that chose the account source also picks the header colour: 0
            // gives primary_red, anything else primary_vimeo.
            if (viewState.state == 0) {
                headerColorRes = R.color.primary_red;
            } else {
                headerColorRes = R.color.primary_vimeo;
            }

            header.setBackgroundColor(ViewUtils.resolveColor(resources, headerColorRes));

            back.setOnClickListener(backClickListener);
            title.setText(titleText);

            post.setOnClickListener(postClickListener);
            // Puts the cursor in the body field as soon as the view is filled in.
            body.requestFocus();

            if (fabColor != 0) {
                post.setBackgroundColor(fabColor);
            }
        }
    }

    @SuppressLint("NewApi")
    @TargetApi(21)
    private void configureHeader() {
        // From API 21 the header gets an 8-unit elevation, and the separate shadow view is hidden
        // in its place; older versions keep that shadow view.
        if (Build.VERSION.SDK_INT >= 21) {
            View shadow = rootView.findViewById(R.id.fragment_mock_top_shadow);
            if (null != shadow) {
                shadow.setVisibility(View.GONE);
            }

            ViewUtils.setElevationCompat((RelativeLayout) rootView.findViewById(R.id.hqcp_fragment_add_comment_header), 8.0F);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (null != rootView) {
            // When the view is torn down, all children of rootView's parent are removed, rootView
            // included. Any exception here is swallowed so teardown continues.
            try {
                ViewGroup parentViewGroup = (ViewGroup) rootView.getParent();
                if (null != parentViewGroup) {
                    parentViewGroup.removeAllViews();
                }
            } catch (Exception ignored) {
            }
        }
    }

    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (null != listener) {
                listener.onBackClicked();
            }
        }
    };

    private final View.OnClickListener postClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            EditText body = (EditText) rootView.findViewById(R.id.hqcp_fragment_add_comment_body);
            if (body != null) {
                String commentBody = body.getText().toString();
                // Empty text is ignored. The listener receives the view state only after token
                // holds the text.
                if (commentBody.length() > 0 && listener != null) {
                    viewState.token = commentBody;
                    listener.onCommentPosted(viewState);
                }
            }
        }
    };

    public interface AddCommentListener {
        void onBackClicked();

        void onCommentPosted(FeedJson.ViewState comment);
    }
}
