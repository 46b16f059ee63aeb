package com.brivevio.caster.vimeo.browse;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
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
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.vimeo.api.VimeoRequest;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;

import java.util.concurrent.Executors;

/**
 * Page that shows the profile of the user held as the app's current Vimeo item, with a
 * follow/unfollow button. The user is read from the application each time it is needed, not kept
 * in this fragment.
 */
public class UserViewHolder
    extends PageFragment
{

    private View rootView;
    private Context context;
    private boolean following = false;

    @Override
    public void onAttach(final Context context)
    {
        super.onAttach(context);

        // Every method here checks this field first; until onAttach has run, nothing is bound or
        // updated.
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // inflate the user view layout
        rootView = inflater.inflate(R.layout.vimeo_user_view_holder, container, false);

        // Binding runs before the view is returned. The follow button is either set at once from
        // the application's stored state or left for the asynchronous check to update.
        bindUser();

        return rootView;
    }

    private void bindUser()
    {
        // make sure the context is present
        if (context != null)
        {
            // get the vimeo item we are going to bind
            final VimeoJsonParser.BrandedUser brandedUser = ((ExtendedApp)context.getApplicationContext()).getBrandedUser();

            // make sure required info is present
            if (brandedUser != null && brandedUser.user != null)
            {
                // get ui items
                final CircleImageView thumb = (CircleImageView)rootView.findViewById(R.id.vimeo_user_thumb);
                final TextView nameView = (TextView)rootView.findViewById(R.id.vimeo_user_name);
                final TextView locationView = (TextView)rootView.findViewById(R.id.vimeo_user_location);
                final TextView descriptionView = (TextView)rootView.findViewById(R.id.vimeo_user_description);
                final RelativeLayout followButton = (RelativeLayout)rootView.findViewById(R.id.vimeo_user_follow_button);

                // make sure ui is present
                if (thumb != null && nameView != null && locationView != null && descriptionView != null && followButton != null)
                {
                    // set the thumb nail of the user
                    final ImageLoader imageLoader;

                    imageLoader = new ImageLoader(context);

                    // The large picture is preferred and the small one is the fallback. The
                    // default drawable is shown only when both URLs are null.
                    if (brandedUser.user.portraitLarge == null && brandedUser.user.portrait == null)
                    {
                        // no picture available, use the default one
                        thumb.setImageResource(R.drawable.default_user_vimeo);
                    }
                    else
                    {
                        imageLoader.loadAnimated(brandedUser.user.portraitLarge != null ? brandedUser.user.portraitLarge : brandedUser.user.portrait, thumb, false);
                    }

                    // set text values
                    nameView.setText(brandedUser.user.name != null ? brandedUser.user.name : "");
                    locationView.setText(brandedUser.user.location != null ? brandedUser.user.location : "");
                    // A description that is null, empty or the literal text "null" is shown as
                    // empty.
                    descriptionView.setText(brandedUser.user.bio != null && brandedUser.user.bio.length() > 0 && !brandedUser.user.bio.equals("null") ? brandedUser.user.bio : "");

                    // on click, follow/unfollow the user
                    followButton.setOnClickListener(followClickListener);

                    // check to see if we are already following the user
                    checkFollowing(brandedUser.user.id);
                }
            }
        }
    }

    /**
     * The current user is read again on each click. The local flag is flipped and the button
     * redrawn only when canHandleList returns true; a false return leaves the button as it
     * was.
     */
    private final View.OnClickListener followClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(final View view)
        {
            // make sure the context is present
            if (context != null)
            {
                // we are going to follow or unfollow the user; get the brandeduser
                final VimeoJsonParser.BrandedUser brandedUser = ((ExtendedApp)context.getApplicationContext()).getBrandedUser();

                if (listener != null && brandedUser != null && brandedUser.user != null)
                {
                    if (listener.canHandleList(brandedUser.user))
                    {
                        // toggle the following switch
                        following = !following;

                        // update the ui
                        updateFollowButton(following);
                    }
                }
            }
        }

    };

    /**
     * Method to check if the currently authenticated user is following the user we are viewing.
     * This will update ui as well as lazy load the data if needed.
     *
     * @param uri the uri of the user to follow
     */
    private void checkFollowing(final String uri)
    {
        // make sure the context and the uri are present
        if (context != null && uri != null)
        {
            // get the extended application
            final ExtendedApp extendedApp = (ExtendedApp)context.getApplicationContext();

            // make sure the user is authenticated
            if (extendedApp.isLicensed())
            {
                // check to see if it is already in the following list
                if (extendedApp.isVimeoFollowStateKnown(uri))
                {
                    // the following state is already known, so update ui
                    updateFollowButton(extendedApp.isFollowingVimeoUser(uri));
                }
                else
                {
                    // new VimeoRequest
                    final VimeoRequest request = new VimeoRequest(context);

                    // request type 8 asks whether the user is followed
                    request.configure((byte)8, uri, null, null);

                    // get the runnable for the request
                    final Runnable runnable = request.createTask(extendedApp.getHttpClient(), new Handler(), new VimeoRequest.ResultCallback()
                    {

                        // Success and failure go to the same handler, which takes the follow state
                        // from the result itself.
                        @Override
                        public void onSuccess(final VimeoRequest.VimeoResult vimeoResult)
                        {
                            handleFollowResult(uri, vimeoResult);
                        }

                        @Override
                        public void onFailure(final VimeoRequest.VimeoResult vimeoResult)
                        {
                            handleFollowResult(uri, vimeoResult);
                        }

                    });

                    // execute the request
                    if (runnable != null)
                    {
                        // Runs the request off the calling thread on its own single-thread
                        // executor. If no task was created, nothing runs and the button keeps its
                        // current state.
                        Executors.newSingleThreadExecutor().execute(runnable);
                    }
                }
            }
            else
            {
                // no user, ui should be set to not following
                updateFollowButton(false);
            }
        }
    }

    /**
     * Method to handle the follow result taking place so the proper following state can be set for the button and the global state.
     *
     * @param uri          the uri of the user you are following result applies to
     * @param vimeoResult the result
     */
    private void handleFollowResult(final String uri, final VimeoRequest.VimeoResult vimeoResult)
    {
        // get the following state
        final boolean following;

        // A null result counts as not following; otherwise the result's cached flag is taken as
        // the follow state.
        following = vimeoResult != null && vimeoResult.cached;

        // The result is stored in the application so later views skip the request. Without a
        // context, neither the stored state nor the button is updated.
        if (context != null)
        {
            // set the following state
            ((ExtendedApp)context.getApplicationContext()).setFollowingVimeoUser(uri, following);

            // update ui
            updateFollowButton(following);
        }
    }

    /**
     * Method to update the follow button ui.
     *
     * @param following true if the user is following this user, false if not
     */
    private void updateFollowButton(final boolean following)
    {
        // make sure the context is available
        if (context != null)
        {
            // store the following state
            this.following = following;

            // get the brandeduser from the current vimeo item
            final VimeoJsonParser.BrandedUser user = ((ExtendedApp)context.getApplicationContext()).getBrandedUser();

            // get the follow ui items
            final TextView followButtonText = (TextView)rootView.findViewById(R.id.vimeo_user_follow_button_text);
            // The flag above is stored even when these views or the user are missing and nothing
            // is redrawn.
            final TextView followerCount = (TextView)rootView.findViewById(R.id.vimeo_user_follower_count);
            final IconView followButtonIcon = (IconView)rootView.findViewById(R.id.vimeo_user_follow_button_icon);
            final Resources res = context.getResources();

            // make sure we can update the ui
            if (user != null && user.user != null &&
                res != null &&
                followButtonText != null &&
                followerCount != null &&
                followButtonIcon != null)
            {
                // Text and icon switch together. Following shows the stop label with the remove
                // icon; otherwise the follow label with the add icon.
                followButtonText.setText(res.getString(following ? R.string.stop_following_user : R.string.follow_user));
                followButtonIcon.setBlackOrWhiteVectorIcon(following ? R.drawable.vector_remove : R.drawable.vector_add, false);
                // The count is shown only when it is above zero. For example, 1200 followers
                // formats count_followers with "1200"; zero leaves the text blank.
                followerCount.setText(user.user.followerCount > 0 ? res.getString(R.string.count_followers, Integer.toString(user.user.followerCount)) : "");
            }
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // remove all the views in this fragment from the view hierarchy
        if (rootView != null)
        {
            // This removes every child of the parent container, not only this fragment's view. Any
            // failure, such as a parent that is not a ViewGroup, is ignored.
            try
            {
                final ViewGroup parent = (ViewGroup)rootView.getParent();

                if (parent != null)
                {
                    parent.removeAllViews();
                }
            }
            catch (Exception e)
            {
                // ignore
            }
        }
    }

}
