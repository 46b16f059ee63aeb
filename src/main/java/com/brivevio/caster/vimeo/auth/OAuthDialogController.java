/*
 * Shows an OAuth authorization page in a fragment and makes a background thread wait for its
 * result. The requestAuthorization overloads post a transaction that adds an AuthDialogFragment
 * tagged "oauth_dialog", and that fragment gets this controller. Results come back through set,
 * which stores the code, error and response URL under a lock and can signal a condition. The
 * waitFor methods block on that condition, dismiss the fragment and return the code or URL, or
 * throw on an error. UI work is posted through a Handler, so the waiting threads never touch
 * fragments directly.
 */
package com.brivevio.caster.vimeo.auth;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.brivevio.caster.R;
import com.brivevio.caster.ui.views.CircleIconView;
import com.brivevio.caster.util.ScreenUtils;
import com.google.api.client.auth.oauth.OAuthAuthorizeTemporaryTokenUrl;
import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.BrowserClientRequestUrl;
import com.google.api.client.http.GenericUrl;
import com.wuman.android.auth.AuthorizationDialogController;
import com.wuman.android.auth.oauth2.implicit.ImplicitResponseUrl;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

public class OAuthDialogController
    implements AuthorizationDialogController
{

    static final Logger LOG = Logger.getLogger("OAuthAndroid");

    private final Handler handler;
    private final Lock lock;
    private final Condition condition;
    private final int containerId;
    private final FragmentManager fragmentManager;

    /**
     * authError, authCode and responseUrl are written only inside set and read only while the lock
     * is held. A non-null code or error ends the wait in waitForExplicitCode.
     */
    private String authError;
    private String authCode;
    private ImplicitResponseUrl responseUrl;

    public OAuthDialogController(final FragmentManager fragmentManager, final int containerId)
    {
        this.fragmentManager = fragmentManager;

        // A no-argument Handler binds to the Looper of the constructing thread, so every posted
        // fragment transaction runs on that thread.
        handler = new Handler();

        lock = new ReentrantLock();

        // The condition belongs to the lock above: set signals it and waitForExplicitCode waits on
        // it, so both must hold the same lock.
        condition = lock.newCondition();

        this.containerId = containerId;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstance)
    {
        final Context context = inflater.getContext();

        // get dimens
        final int closeMenuWidthHeight = ScreenUtils.dpToPx(context, 32);
        final int marginBottomLeft = ScreenUtils.dpToPx(context, 16);

        // get the frame layout
        final FrameLayout fl = new FrameLayout(context);

        final int[] screenSize = ScreenUtils.getScreenSize(context);

        // Entry 0 of the screen-size array is used as the width and entry 1 as the height.
        fl.setLayoutParams(new FrameLayout.LayoutParams(screenSize[0], screenSize[1]));

        // get the webview
        final WebView wv = new WebView(context);

        wv.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        wv.setId(android.R.id.primary);

        // get the close button
        final CircleIconView closeMenu = new CircleIconView(context);

        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(closeMenuWidthHeight, closeMenuWidthHeight);

        // Places the 32dp close circle over the WebView's bottom-start corner, with a 16dp inset
        // on the left and bottom.
        layoutParams.gravity = Gravity.BOTTOM | Gravity.START;
        layoutParams.leftMargin = marginBottomLeft;
        layoutParams.bottomMargin = marginBottomLeft;

        closeMenu.setCircleBackgroundColor(Color.WHITE);
        closeMenu.setBlackOrWhiteVectorIcon(R.drawable.vector_close_circle, false);
        closeMenu.setLayoutParams(layoutParams);

        // on click, cancel the authorization
        closeMenu.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(final View view)
            {
                try
                {
                    // Any exception from stop is thrown away, so a failure while cancelling cannot
                    // escape the click handler.
                    stop();
                }
                catch (Exception e)
                {
                    // ignore
                }
            }
        });

        fl.addView(wv);

        fl.addView(closeMenu);

        return fl;
    }

    private void postOnUiThread(final Runnable action)
    {
        handler.post(action);
    }

    /**
     * Method to dismiss the login dialog.
     */
    private void dismissDialog()
    {
        // dismiss the dialog
        postOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                // remove the floating fragment
                final Fragment f = fragmentManager.findFragmentByTag("oauth_dialog");

                if (f != null)
                {
                    try
                    {
                        // commit can throw IllegalStateException once the activity state has been
                        // saved; the removal is simply skipped then.
                        fragmentManager.beginTransaction().remove(f).commit();
                    }
                    catch (Exception e)
                    {
                        // do nothing; we're removing anyway
                    }
                }
            }

        });
    }

    @Override
    public boolean isJavascriptEnabledForWebView()
    {
        // Always enabled, so the authorization page in the WebView can run its scripts.
        return true;
    }

    @Override
    public void onPrepareDialog(final Dialog dialog)
    {
        // no op
    }

    /**
     * Returns true without showing anything; this controller has no progress indicator.
     */
    @Override
    public boolean setProgressShown(final String url, final View view, final int newProgress)
    {
        // no op
        return true;
    }

    @Override
    public void set(final String code, final String error, final ImplicitResponseUrl responseUrl, final boolean notify)
    {
        lock.lock();

        try
        {
            // set all variables
            authError = error;

            authCode = code;

            this.responseUrl = responseUrl;

            // With notify false the values are only stored, and a waiting thread stays blocked
            // until some later signal. signal wakes a single waiter.
            if (notify)
            {
                // signal that we have an auth response
                condition.signal();
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public void requestAuthorization(final AuthorizationCodeRequestUrl authorizationUrl)
    {
        // show the dialog
        showDialog(authorizationUrl);
    }

    @Override
    public void requestAuthorization(final OAuthAuthorizeTemporaryTokenUrl authorizationUrl)
    {
        // show the dialog
        showDialog(authorizationUrl);
    }

    @Override
    public void requestAuthorization(final BrowserClientRequestUrl authorizationUrl)
    {
        // show the dialog
        showDialog(authorizationUrl);
    }

    private void showDialog(final GenericUrl oauthUrl)
    {
        // show the dialog on the ui thread
        postOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                final Fragment prev = fragmentManager.findFragmentByTag("oauth_dialog");

                // Removing the old fragment in the same transaction leaves at most one
                // "oauth_dialog" fragment after the commit.
                if (prev != null)
                {
                    fragmentTransaction.remove(prev);
                }

                // The fragment receives this controller so it can report the result back through
                // set.
                final AuthDialogFragment dialogFragment = AuthDialogFragment.newInstance(oauthUrl, OAuthDialogController.this);

                fragmentTransaction.add(containerId, dialogFragment, "oauth_dialog");

                fragmentTransaction.commit();
            }

        });
    }

    @Override
    public String waitForExplicitCode()
        throws IOException
    {
        lock.lock();

        try
        {
            // The loop repeats after a spurious wakeup, and after a signal that left both values
            // null. awaitUninterruptibly ignores thread interrupts, so only a code or an error
            // ends the wait. The dialog is then dismissed on success and on error alike.
            while (authCode == null && authError == null)
            {
                condition.awaitUninterruptibly();
            }

            // close the dialog
            dismissDialog();

            // decide which action to take
            if (authError != null)
            {
                // Example: error "user_cancelled" throws CancellationException, while error
                // "access_denied" throws IOException with the message "User authorization failed
                // (access_denied)". An error wins even if a code was also set.
                if (TextUtils.equals("user_cancelled", authError))
                {
                    throw new CancellationException("User authorization failed (" + authError + ")");
                }
                else
                {
                    throw new IOException("User authorization failed (" + authError + ")");
                }
            }

            // Reached only when the error is null, so the loop guarantees a non-null code here.
            return authCode;
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public String waitForVerifierCode()
        throws IOException
    {
        // The OAuth 1.0a verifier arrives through set like the explicit code.
        return waitForExplicitCode();
    }

    @Override
    public ImplicitResponseUrl waitForImplicitResponseUrl()
        throws IOException
    {
        // Waits like waitForExplicitCode; the response URL is read under the same lock.
        lock.lock();

        try
        {
            // The lock is a ReentrantLock, so taking it again inside waitForExplicitCode works,
            // and the await there releases every hold while waiting. Only the code-or-error check
            // is reused; its returned code is dropped.
            waitForExplicitCode();

            // Still under the lock, so this is the URL stored by the same set call that ended the
            // wait.
            return responseUrl;
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Stores nulls for all three values with notify true, then posts removal of the dialog
     * fragment.
     */
    @Override
    public void stop()
    {
        // clear the response and signal waiting threads
        set(null, null, null, true);

        // dismiss the dialog
        dismissDialog();
    }

    @Override
    public String getRedirectUri()
    {
        // The fixed redirect URI for the authorization flow; it must match the redirect URI the
        // provider expects for this client.
        return "http://localhost/Callback";
    }

}
