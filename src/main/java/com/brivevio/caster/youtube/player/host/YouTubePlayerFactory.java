package com.brivevio.caster.youtube.player.host;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.FragmentManager;

import com.brivevio.caster.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.caster.hqcp.player.adapters.PlayerPagerAdapter;
import com.brivevio.caster.hqcp.player.fragments.LoadableMultiPageFragment;
import com.brivevio.caster.hqcp.player.fragments.LoadablePageFragment;
import com.brivevio.caster.youtube.player.pages.YouTubeMultiPageFragment;
import com.brivevio.caster.youtube.player.pages.YouTubePageFragment;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastStateListener;

import java.util.concurrent.ExecutorService;

/**
 * Pager adapter that supplies the youtube pages hosted in the player layout.
 */
public class YouTubePlayerFactory extends PlayerPagerAdapter {

    /**
     * Creation.
     *
     * @param p_exeService executor service to be used to load media assets.
     * @param p_handler handler to allow the layout to post ui updates.
     * @param p_context valid activity context.
     * @param p_fragmentManager layout fragment manager used to host the pages within the layout.
     * @param p_tabs tab layout resource and functionality identifiers.
     * @param p_feedItem item describing the current media.
     * @param p_playerControls player controls passed on to the base adapter.
     * @param p_sessionListener cast framework object passed on to the base adapter.
     * @param p_castContext cast framework object passed on to the base adapter.
     */
    public YouTubePlayerFactory(final ExecutorService p_exeService, final Handler p_handler,
                                final Context p_context, final FragmentManager p_fragmentManager,
                                final BaseHQCPPlayerActivity.TabInfo[] p_tabs,
                                final BaseHQCPPlayerActivity.HQCPPlayerParams p_feedItem,
                                final BaseHQCPPlayerActivity.PlayerControls p_playerControls,
                                final CastContext p_sessionListener,
                                final CastStateListener p_castContext) {

        // Everything is passed to the base adapter, and this class only chooses which YouTube
        // fragment backs each page.
        super(p_exeService, p_handler, p_context, p_fragmentManager, p_tabs, p_feedItem,
                p_playerControls, p_sessionListener, p_castContext);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected LoadableMultiPageFragment createActionsPage() {
        // Each call returns a new fragment, so no two pages share an instance.
        return new YouTubeMultiPageFragment();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected LoadableMultiPageFragment createSearchPage() {
        // The search page uses the same multi-page fragment type as the actions page.
        return new YouTubeMultiPageFragment();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected LoadablePageFragment createListPage() {
        // The list, grid and detail pages all use YouTubePageFragment, and nothing here gives any
        // of them a page-specific setup.
        return new YouTubePageFragment();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected LoadablePageFragment createGridPage() {
        return new YouTubePageFragment();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected LoadablePageFragment createDetailPage() {
        return new YouTubePageFragment();
    }
}
