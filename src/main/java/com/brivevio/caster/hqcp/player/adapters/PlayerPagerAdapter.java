package com.brivevio.caster.hqcp.player.adapters;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.caster.hqcp.player.fragments.LoadableMultiPageFragment;
import com.brivevio.caster.hqcp.player.fragments.LoadablePageFragment;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastStateListener;

import java.util.concurrent.ExecutorService;

/**
 * viewpager adapter that populates the player pages
 */

public abstract class PlayerPagerAdapter extends FragmentStatePagerAdapter {

    // tab definitions
    private final BaseHQCPPlayerActivity.TabInfo[] pages;

    // page callback
    private final BaseHQCPPlayerActivity.HQCPPlayerParams pageCallback;

    // cast manager
    private final CastContext castContext;

    // cast listener
    private final CastStateListener castListener;

    // reference to static elements used in pages
    private Context context;
    /**
     * Not final because attach swaps in new references. Fragments created afterwards pick up the
     * latest values.
     */
    private BaseHQCPPlayerActivity.PlayerControls activityListener;
    private ExecutorService executor;
    private Handler handler;

    // references to our custom fragments
    private LoadableMultiPageFragment actionsPage;
    /**
     * Each tab type keeps at most one cached fragment, filled by createFragment or
     * instantiateItem.
     */
    private LoadableMultiPageFragment searchPage;
    private LoadablePageFragment listPage;
    private LoadablePageFragment gridPage;
    private LoadablePageFragment detailPage;

    /**
     * default constructor
     * @param manager is the fragment manager reference
     * @param pages is a list of page definitions
     */
    protected PlayerPagerAdapter(ExecutorService executor, Handler handler, Context context, FragmentManager manager,
                                 BaseHQCPPlayerActivity.TabInfo[] pages, BaseHQCPPlayerActivity.HQCPPlayerParams pageCallback,
                                 BaseHQCPPlayerActivity.PlayerControls activityListener, CastContext castContext,
                                 CastStateListener castListener) {
        super(manager);

        // init executor
        this.executor = executor;

        // init handler
        this.handler = handler;

        // init context
        this.context = context;

        // init tabs
        this.pages = pages;

        // reference listener
        this.activityListener = activityListener;

        // share desired callback with pages
        this.pageCallback = pageCallback;

        // reference cast manager
        this.castContext = castContext;

        // reference cast listener
        this.castListener = castListener;
    }

    // validate the current page
    public boolean canNavigateBack(int index) {
        // Back navigation is consumed only for the search (5) or actions (0) tab, and only when
        // that page has a pending adapter; tryReload then starts the reload. Any other tab or
        // index returns false.
        if(pages != null && index >= 0 && index < pages.length) {
            byte type = pages[index].type;

            // check for section type
            if (type == 5 && searchPage != null) {
                // validate any current tasks and determine if we can attempt to reload data
                return searchPage.tryReload();
            } else if(type == 0 && actionsPage != null) {
                // validate current fragment
                return actionsPage.tryReload();
            }
        }

        return false;
    }

    /**
     * notifies all related fragments about the change in references
     * @param context to provide a reference to
     * @param activityListener is the player activity listener
     * @param executor is the active thread pool executor
     * @param handler is the current ui thread handler
     * @param callback is the page callback
     */
    public void attach(Context context, BaseHQCPPlayerActivity.PlayerControls activityListener, ExecutorService executor,
                       Handler handler, BaseHQCPPlayerActivity.HQCPPlayerParams callback) {
        // reference variables
        this.context = context;
        this.activityListener = activityListener;
        this.executor = executor;
        this.handler = handler;

        // Only fragments that already exist are updated here. The new callback reaches the
        // actions, search and detail pages, while pageCallback keeps the constructor's value for
        // fragments created later.
        if(actionsPage != null) {
            // reference actions page
            actionsPage.attach(context, activityListener, executor, handler, castContext, castListener);
            actionsPage.setCallback(callback);
        }

        if(searchPage != null) {
            // reference search page
            searchPage.setCallback(callback);
            searchPage.attach(context, activityListener, executor, handler, castContext, castListener);
        }

        // reference pager fragments
        if(listPage != null) {
            // attach pages
            listPage.attach(context, activityListener, executor, handler, castContext, castListener);
        }

        // The grid page reloads after attach so loading uses the new executor and handler. reload
        // acts only for page type 0, which grid pages are given.
        if(gridPage != null) {
            // attach pages
            gridPage.attach(context, activityListener, executor, handler, castContext, castListener);

            // reload page contents
            gridPage.reload();
        }

        if(detailPage != null) {
            // share page callback
            detailPage.setCallback(callback);

            // attach pages
            detailPage.attach(context, activityListener, executor, handler, castContext, castListener);
        }
    }

    // create the actions page
    protected abstract LoadableMultiPageFragment createActionsPage();

    // create the search page
    protected abstract LoadableMultiPageFragment createSearchPage();

    // create the list page
    protected abstract LoadablePageFragment createListPage();

    // create the grid page
    protected abstract LoadablePageFragment createGridPage();

    // create the detail page
    protected abstract LoadablePageFragment createDetailPage();

    /**
     * method to attempt to update an existing comment on the UI
     * @param comment to potentially update
     */
    public void updateComment(FeedJson.Comment comment) {
        if(comment != null) {
            if(actionsPage != null) {
                // notify actions page
                actionsPage.updateComment(comment);
            }

            if(searchPage != null) {
                // notify search page
                searchPage.updateComment(comment);
            }
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titleAt(position);
    }

    @Override
    public Fragment getItem(int pos) {
        if(pages != null && pos >= 0 && pos < pages.length) {
            // getItem runs when the pager holds no fragment for the position. Tabs sharing a type
            // get the same cached instance.
            return createFragment(pages[pos].type);
        }

        return null;
    }

    private Fragment createFragment(byte type) {
        switch (type) {
            // actions tab
            case 0: {
                if(actionsPage == null) {
                    actionsPage = createActionsPage();
                }
                if(actionsPage != null) {
                    // Only the actions page is marked ready.
                    actionsPage.markReady();
                    actionsPage.setCallback(pageCallback);
                    actionsPage.attach(context, activityListener, executor, handler, castContext, castListener);
                }

                return actionsPage;
            }

            // search tab
            case 5: {
                if(searchPage == null) {
                    searchPage = createSearchPage();
                }
                if(searchPage != null) {
                    searchPage.setCallback(pageCallback);
                    searchPage.attach(context, activityListener, executor, handler, castContext, castListener);
                }

                return searchPage;
            }

            // list tab
            case 1: {
                if(listPage == null) {
                    listPage = createListPage();
                }
                if(listPage != null) {
                    // Page types given to fragments differ from tab types: list 1, grid 0, detail
                    // 2.
                    listPage.setPageType((byte) 1);
                    listPage.attach(context, activityListener, executor, handler, castContext, castListener);
                }

                return listPage;
            }

            // grid tab
            case 2: {
                if(gridPage == null) {
                    gridPage = createGridPage();
                }
                if(gridPage != null) {
                    gridPage.setPageType((byte) 0);
                    gridPage.attach(context, activityListener, executor, handler, castContext, castListener);
                }

                return gridPage;
            }

            // detail tab
            case 4: {
                if(detailPage == null) {
                    detailPage = createDetailPage();
                }
                if(detailPage != null) {
                    detailPage.setCallback(pageCallback);
                    detailPage.setPageType((byte) 2);
                    detailPage.attach(context, activityListener, executor, handler, castContext, castListener);
                }

                return detailPage;
            }
        }

        // Tab types other than 0, 1, 2, 4 and 5 get no fragment.
        return null;
    }

    @NonNull
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        byte type = -1;

        //Create new fragment from our own Fragment class
        Object page;
        if(pages != null && position >= 0 && position < pages.length) {
            BaseHQCPPlayerActivity.TabInfo tab = pages[position];
            type = tab.type;
            // The base class may return a fragment restored from saved state without calling
            // getItem. The cached field and setup are therefore re-applied below to whatever
            // instance comes back.
            page = super.instantiateItem(container, position);
        } else {
            page = null;
        }

        // Out-of-range positions return null without calling the base class.
        if(type != -1 && page != null) {
            switch (type) {
                case 0: {
                    if(page instanceof LoadableMultiPageFragment) {
                        // reference actions page
                        actionsPage = (LoadableMultiPageFragment) page;
                        actionsPage.markReady();
                        actionsPage.setCallback(pageCallback);
                        actionsPage.attach(context, activityListener, executor, handler, castContext, castListener);
                        page = actionsPage;
                    }
                    break;
                } case 1: {
                    if(page instanceof LoadablePageFragment) {
                        // reference pager fragments
                        listPage = (LoadablePageFragment) page;

                        // set index
                        listPage.setPageType((byte) 1);

                        // attach pages
                        listPage.attach(context, activityListener, executor, handler, castContext, castListener);

                        // set return value
                        page = listPage;
                    }
                    break;
                } case 5: {
                    if(page instanceof LoadableMultiPageFragment) {
                        // reference search page
                        searchPage = (LoadableMultiPageFragment) page;
                        searchPage.setCallback(pageCallback);
                        searchPage.attach(context, activityListener, executor, handler, castContext, castListener);
                        page = searchPage;
                    }
                    break;
                } case 2: {
                    if(page instanceof LoadablePageFragment) {
                        // reference pager fragments
                        gridPage = (LoadablePageFragment) page;

                        // set index
                        gridPage.setPageType((byte) 0);

                        // attach pages
                        gridPage.attach(context, activityListener, executor, handler, castContext, castListener);

                        // set return value
                        page = gridPage;
                    }
                    break;
                } case 4: {
                    if(page instanceof LoadablePageFragment) {
                        // reference pager fragments
                        detailPage = (LoadablePageFragment) page;

                        // share page callback
                        detailPage.setCallback(pageCallback);

                        // set index
                        detailPage.setPageType((byte) 2);

                        // attach pages
                        detailPage.attach(context, activityListener, executor, handler, castContext, castListener);

                        // set return value
                        page = detailPage;
                    }
                    break;
                }
            }
        }

        return page;
    }

    /**
     * gets the requested position's page title
     * @param position of the desired title
     * @return the found position's page title as a string
     */
    public String titleAt(int position) {
        if(pages != null && position >= 0 && position < pages.length) {
            BaseHQCPPlayerActivity.TabInfo tab = pages[position];
            return tab.title;
        }

        // Out-of-range positions have no title.
        return null;
    }

    @Override
    public int getCount() {
        return pages != null ? pages.length : 0;
    }
}
