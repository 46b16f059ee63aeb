/*
 * Supplies the player pager's page fragments. All constructor arguments go to PlayerPagerAdapter,
 * and the five factory methods it calls are overridden. The actions and search pages each get a
 * VimeoPlayerFragment, and the list, grid and detail pages each get a VimeoControlFragment. Each
 * call builds a new instance, and nothing is cached here.
 */
package com.brivevio.caster.vimeo.player.sources;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.FragmentManager;

import com.brivevio.caster.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.caster.hqcp.player.adapters.PlayerPagerAdapter;
import com.brivevio.caster.hqcp.player.fragments.LoadableMultiPageFragment;
import com.brivevio.caster.hqcp.player.fragments.LoadablePageFragment;
import com.brivevio.caster.vimeo.player.ui.VimeoControlFragment;
import com.brivevio.caster.vimeo.player.ui.VimeoPlayerFragment;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastStateListener;

import java.util.concurrent.ExecutorService;

public class VimeoSourceFactory extends PlayerPagerAdapter {


    /**
     * The executor, handler, cast objects and page table are all held by the base class, and this
     * subclass adds no state of its own.
     */
    public VimeoSourceFactory(ExecutorService executor, Handler handler, Context context, FragmentManager manager, BaseHQCPPlayerActivity.TabInfo[] pages, BaseHQCPPlayerActivity.HQCPPlayerParams config, BaseHQCPPlayerActivity.PlayerControls callback, CastContext castSessionManager, CastStateListener castContext) {
        super(executor, handler, context, manager, pages, config, callback, castSessionManager, castContext);

    }

    @Override
    protected LoadableMultiPageFragment createActionsPage() {
        return new VimeoPlayerFragment();
    }

    @Override
    protected LoadableMultiPageFragment createSearchPage() {
        return new VimeoPlayerFragment();
    }

    @Override
    protected LoadablePageFragment createListPage() {
        return new VimeoControlFragment();
    }

    @Override
    protected LoadablePageFragment createGridPage() {
        return new VimeoControlFragment();
    }

    @Override
    protected LoadablePageFragment createDetailPage() {
        return new VimeoControlFragment();
    }


}
