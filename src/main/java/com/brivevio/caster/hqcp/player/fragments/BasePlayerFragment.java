package com.brivevio.caster.hqcp.player.fragments;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;

import com.brivevio.caster.hqcp.player.BaseHQCPPlayerActivity;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastStateListener;

import java.util.concurrent.ExecutorService;

/**
 * base player fragment delegate
 */

public class BasePlayerFragment extends Fragment {

    /**
     * Stores references for subclasses; the cast arguments are accepted but not kept here. The
     * pager calls this again on reattach, so these fields can change during the fragment's life.
     */
    public void attach(Context context, BaseHQCPPlayerActivity.PlayerControls host, ExecutorService executor, Handler handler,
                       CastContext castContext, CastStateListener castListener) {
        // reference host
        this.host = host;

        // init context
        this.context = context;

        // init executor
        this.executor = executor;

        // init handler
        this.handler = handler;
    }

    // reference host
    protected BaseHQCPPlayerActivity.PlayerControls host;

    // reference context
    protected Context context;

    // executor service
    protected ExecutorService executor;

    // handler used to post updates to ui thread
    protected Handler handler;
}
