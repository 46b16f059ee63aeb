/*
 * Shows one pager page of feed content: a colored header with a title and optional icon, a
 * progress bar while loading, then a recycler list filled from a YouTubeLoader result. The host
 * first hands over its executor and handler with setWorkers and the section and header values with
 * setSection, or with setSectionWithTitle, which also reloads. onCreateView restores those values
 * from saved state when present and calls loadContent. loadContent turns sectionType, and for type
 * 4 a numeric sub-section held in relevantId, into one loader request. The loader answers through
 * loadListener, and showResult then builds a fresh ItemAdapter for the list.
 */
package com.brivevio.caster.youtube.pages2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.hqcp.json.FeedJson.Section;
import com.brivevio.caster.hqcp.json.FeedJson.MediaItem;
import com.brivevio.caster.hqcp.addtoplaylist.PagerBaseFragment;
import com.brivevio.caster.hqcp.addtoplaylist.LoadablePageFragment.PageArgs;
import com.brivevio.caster.youtube.api.YouTubeParser.ChannelBundle;
import com.brivevio.caster.youtube.api.YouTubeParser.IdFilters;
import com.brivevio.caster.youtube.api.YouTubeParser.ResultPage;
import com.brivevio.caster.youtube.feed.YouTubeLoader;
import com.brivevio.caster.youtube.loader.ItemAdapter;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.ui.util.SupportRecyclerView;
import com.brivevio.caster.ui.views.IconView;

import java.util.concurrent.ExecutorService;

/**
 * The page content is chosen only by sectionType and relevantId, and the header only by the stored
 * color, height, icon and title.
 */
public class SectionFragment extends PagerBaseFragment {
    // header height
    private int headerHeight;

    // current context
    private Context context;

    // request config
    private IdFilters requestConfig;

    // account settings
    private SettingsStore account;

    // adapter
    private ItemAdapter adapter;

    // current header color
    private int headerColor;

    // current header drawable
    private int headerDrawable;

    // current selection title
    private String currentTitle;

    // currently selected section and related id
    private byte sectionType;
    /**
     * Its meaning depends on sectionType: types 0 to 3 send it as the request id, while type 4
     * needs the decimal text of a sub-section number, since loadContent parses it with
     * Byte.parseByte and a non-numeric value throws NumberFormatException.
     */
    private String relevantId;

    // root view
    private View rootView;

    // whether data has been loaded
    private boolean sectionLoaded = false;

    // channel info, may be null (setup via brand info)
    private Section channelInfo;

    // channel id resolved from brand info
    private String resolvedId;

    // executor reference
    private ExecutorService executor;

    // handler reference
    private Handler handler;

    /**
     * A non-empty result goes through showResult, which also notifies the parent on the first
     * load; an empty result only hides the spinner and sends no such notification.
     */
    private final YouTubeLoader.Callback loadListener = new YouTubeLoader.Callback() {
        @Override
        public void onLoaded(final ResultPage result) {
            showResult(result);
        }

        @Override
        public void onEmpty() {
            setLoading(false);
        }
    };

    /**
     * Takes the context, the shared account store and the id filters from the application object;
     * loadContent and showResult pass these fields to every loader and adapter they create.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // store context
        this.context = context;

        // store stuff
        final ExtendedApp app = (ExtendedApp) context.getApplicationContext();

        // store preference info
        account = app.getYoutubeStore();

        // store request config
        requestConfig = app.getIdFilters();
    }

    /**
     * Saves the six values that onCreateView reads back, so the keys here must match the ones used
     * there.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putByte("sectionType", sectionType);
        outState.putString("relevantId", relevantId);
        outState.putInt("headerColor", headerColor);
        outState.putInt("headerHeight", headerHeight);
        outState.putInt("headerDrawable", headerDrawable);
        outState.putString("currentTitle", currentTitle);
    }

    /**
     * Describes the current tab to the pager from the stored type, title and header icon resource.
     */
    @Override
    public PageArgs getCurrentTab() {
        return new PageArgs(sectionType, currentTitle, headerDrawable);
    }

    /**
     * Stores the padding even while no view exists; showResult applies the stored value again each
     * time it sets up the list, so padding set early still takes effect.
     */
    public void setBottomPadding(int bottomPadding) {
        this.bottomPadding = bottomPadding;
        if(rootView != null) {
            final SupportRecyclerView rv = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            if(rv != null) {
                rv.setBottomPadding(bottomPadding);
            }
        }
    }

    /**
     * The adapter is released here and also in showResult, just before it is replaced.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // release adapter
        if(adapter != null) {
            adapter.release();
        }
    }

    /**
     * Every loader request and adapter created afterwards receives these two, so this call must
     * come before loading for them to be used.
     */
    public void setWorkers(ExecutorService executor, Handler handler) {
        this.executor = executor;
        this.handler = handler;
    }

    /**
     * Only stores values and does not load; when called before the view exists, onCreateView
     * starts the load with them.
     */
    public void setSection(byte section, String relevantId,
                                        HeaderInfo headerInfo) {
        // get arguments
        this.sectionType = section;
        this.relevantId = relevantId;
        this.headerColor = headerInfo.color;
        this.headerHeight = headerInfo.height;
        this.headerDrawable = headerInfo.drawable;
        this.currentTitle = headerInfo.title;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate view
        rootView = inflater.inflate(R.layout.hqcp_fragment_section, container, false);

        // After recreation the saved values override anything setSection stored, so the restored
        // section is the one loadContent requests.
        if(savedInstanceState != null) {
            // get arguments
            this.sectionType = savedInstanceState.getByte("sectionType");
            this.relevantId = savedInstanceState.getString("relevantId");
            this.headerColor = savedInstanceState.getInt("headerColor");
            this.headerHeight = savedInstanceState.getInt("headerHeight");
            this.headerDrawable = savedInstanceState.getInt("headerDrawable");
            this.currentTitle = savedInstanceState.getString("currentTitle");
        }

        // load content
        loadContent();

        // return view
        return rootView;
    }

    /**
     * Tints the spinner with the header color so loading matches the section theme.
     */
    private void setProgress(int color) {
        ViewUtils.tintProgressBar((ProgressBar) rootView.findViewById(R.id.hqcp_fragment_section_loading),
                    color);
    }

    /**
     * The shadow view is hidden only on API 21 or later; on older versions it keeps its layout
     * visibility.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void hideTopShadow() {
        // fetch shadow
        if(Build.VERSION.SDK_INT >= 21) {
            final View v = rootView.findViewById(R.id.fragment_mock_top_shadow);
            if(v != null) {
                // hide
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing when rootView is null. Otherwise it styles the header, shows the spinner and
     * starts one request capped at 20 results: section types 0, 1, 2 and 3 map to loader types 1,
     * 5, 4 and 2 for relevantId, type 4 goes to loadSection, and any other type starts no request.
     */
    private void loadContent() {
        // first we need to see if we're loading anything based off
        // the user's channel id....
        final ExtendedApp app;

        // Type 4 needs the user's own channel: resolvedId comes from the branding of the app's
        // channel bundle, and channelInfo supplies the channel and playlist id lists that
        // loadSection joins.
        if(sectionType == 4) {
            app = (ExtendedApp) context.getApplicationContext();

            if(app != null) {
                final ChannelBundle bundle = app.getChannelBundle();

                // store channel section reference
                channelInfo = app.getSection();

                // set resolved id from brand info
                resolvedId = bundle.branding.id;
            }
        }

        // setup any header info
        if(rootView != null) {
            final View header = rootView.findViewById(R.id.hqcp_fragment_section_header);
            if(header != null) {
                // view
                final TextView headerText = (TextView) rootView.findViewById(R.id.hqcp_fragment_section_header_title);

                // update text
                headerText.setText(currentTitle);

                // Zero means no icon, so the icon view keeps its layout visibility; any failure
                // while setting the icon is ignored and the rest of the header is still set up.
                if(headerDrawable != 0) {
                    try {
                        final IconView icon = (IconView) rootView.findViewById(R.id.hqcp_fragment_section_header_icon);

                        // set icon
                        icon.setBlackOrWhiteVectorIcon(headerDrawable, false);

                        // show
                        icon.setVisibility(View.VISIBLE);
                    } catch (Exception ignored) {}
                }

                // update background color
                header.setBackgroundColor(headerColor);

                // calc layout
                final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, headerHeight);

                // update layout
                header.setLayoutParams(layoutParams);
            }

            // set progress color
            setProgress(headerColor);

            // hide the top shadow
            hideTopShadow();

            // set loading
            setLoading(true);

            // setup loader
            final YouTubeLoader loader = new YouTubeLoader(context, loadListener);

            // cap results
            loader.setMaxResults(20);

            // route by content type
            if(sectionType == 0) {
                // load our section
                loader.load(account, (byte) 1, relevantId, 100,
                        null, null, false, requestConfig, true, executor, handler);
            } else if(sectionType == 1) {
                // load our section
                loader.load(account, (byte) 5, relevantId, 100,
                        null, null, false, requestConfig, true, executor, handler);
            } else if(sectionType == 2) {
                // load our section
                loader.load(account, (byte) 4, relevantId, 100,
                        null, null, false, requestConfig, true, executor, handler);
            } else if(sectionType == 3) {
                // load our section
                loader.load(account, (byte) 2, relevantId, 100,
                        null, null, false, requestConfig, true, executor, handler);
            } else if(sectionType == 4) {
                // load user channel section
                loadSection(loader, Byte.parseByte(relevantId));
            }
        }
    }

    /**
     * Loads one of the user channel sections.
     * @param loader Loader Reference.
     * @param sectionId Section id parsed from the relevant id.
     */
    private void loadSection(YouTubeLoader loader, byte sectionId) {
        // Serves only as the loop index when joining ids into one filter string.
        int section;

        // All fixed sub-sections ask for the resolved channel with loader type 6: sub-sections 1
        // to 5 use codes 9 to 13, 8 to 13 use codes 14 to 19, and 15 and 16 use codes 21 and 22.
        if(sectionId == 1) {
            loader.load(account, (byte) 6, this.resolvedId,
                    9, null, null, false, requestConfig,
                    true, executor, handler);
        } else if(sectionId == 2) {
            loader.load(account, (byte) 6, this.resolvedId,
                    10, null, null, false, requestConfig,
                    true, executor, handler);
        } else if(sectionId == 3) {
            loader.load(account, (byte) 6, this.resolvedId,
                    11, null, null, false, requestConfig,
                    true, executor, handler);
        } else if(sectionId == 4) {
            loader.load(account, (byte) 6, this.resolvedId,
                    12, null, null, false, requestConfig,
                    true, executor, handler);
        } else if(sectionId == 5) {
            loader.load(account, (byte) 6, this.resolvedId,
                    13, null, null, false, requestConfig,
                    true, executor, handler);
        } else if(sectionId == 6) {
            // populate
            String filter = "";

            // iterate current playlists
            if(channelInfo != null && channelInfo.channels != null) {
                // Joins all ids but the last with a trailing comma and then appends the last one,
                // so channels a, b and c give the filter a,b,c.
                for(section = 0; section < channelInfo.channels.length - 1; section++) {
                    filter += channelInfo.channels[section] + ",";
                }

                // add last
                filter += channelInfo.channels[channelInfo.channels.length - 1];

                // load
                loader.load(account, (byte) 6, filter, 7,
                        null, null, true, requestConfig, true, executor, handler);
            } else {
                // With no channel list to join, the spinner is hidden exactly as for an empty
                // load.
                loadListener.onEmpty();
            }
        } else if(sectionId == 7) {
            // populate
            String filter = "";

            // iterate current playlists
            if(channelInfo != null && channelInfo.playlists != null) {
                // Uses the same comma join as sub-section 6, but the joined playlist ids go out as
                // loader type 3 with a limit of 100.
                for(section = 0; section < channelInfo.playlists.length - 1; section++) {
                    filter += channelInfo.playlists[section] + ",";
                }

                // add last
                filter += channelInfo.playlists[channelInfo.playlists.length - 1];

                // load
                loader.load(account, (byte) 3, filter, 100,
                        null, null, true, requestConfig, true, executor, handler);
            } else {
                loadListener.onEmpty();
            }
        } else if(sectionId == 8) {
            loader.load(account, (byte) 6, this.resolvedId,
                    14, null, null, false, requestConfig,
                    true, executor, handler);
        } else if(sectionId == 9) {
            loader.load(account, (byte) 6, this.resolvedId,
                    15, null, null, false, requestConfig,
                    true, executor, handler);
        } else if(sectionId == 10) {
            loader.load(account, (byte) 6, this.resolvedId,
                    16, null, null, false, requestConfig,
                    true, executor, handler);
        } else if(sectionId == 11) {
            loader.load(account, (byte) 6, this.resolvedId,
                    17, null, null, false, requestConfig,
                    true, executor, handler);
        } else if(sectionId == 12) {
            loader.load(account, (byte) 6, this.resolvedId,
                    18, null, null, false, requestConfig,
                    true, executor, handler);
        } else if(sectionId == 13) {
            loader.load(account, (byte) 6, this.resolvedId,
                    19, null, null, false, requestConfig,
                    true, executor, handler);
        } else if(sectionId == 14) {
            // load
            if(channelInfo != null && channelInfo.playlists != null && channelInfo.playlists.length > 0) {
                // Loads only the first playlist, and only when at least one exists; with none,
                // neither a request nor the empty callback is made.
                loader.load(account, (byte) 4, channelInfo.playlists[0],
                        100, null, null, false, requestConfig,
                        true, executor, handler);
            }
        } else if(sectionId == 15) {
            loader.load(account, (byte) 6, this.resolvedId,
                    21, null, null, false, requestConfig,
                    true, executor, handler);
        } else if(sectionId == 16) {
            loader.load(account, (byte) 6, this.resolvedId,
                    22, null, null, false, requestConfig,
                    true, executor, handler);
        }
    }


    /**
     * Visibility changes only when both the list and the progress bar are found in the current
     * root view, and the list is hidden whenever the spinner shows.
     */
    private void setLoading(boolean loading) {
        final RecyclerView rv = (RecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
        final ProgressBar loadingView = (ProgressBar) rootView.findViewById(R.id.hqcp_fragment_section_loading);
        
        if(rv != null && loadingView != null) {
            rv.setVisibility(loading ? View.GONE : View.VISIBLE);
            loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Takes the title from its own argument and ignores headerInfo.title, then reloads at once;
     * setSection, by contrast, leaves loading to onCreateView.
     */
    public void setSectionWithTitle(byte sectionType, String relevantId, String title, HeaderInfo headerInfo) {
        // get arguments
        this.sectionType = sectionType;
        this.relevantId = relevantId;
        this.currentTitle = title;
        this.headerColor = headerInfo.color;
        this.headerHeight = headerInfo.height;
        this.headerDrawable = headerInfo.drawable;

        // load content
        loadContent();
    }

    /**
     * Hides the spinner, notifies the parent on the first result only, and when the page holds
     * results builds a new adapter for the list. A null page or null results leave the current
     * list as it was.
     */
    private void showResult(final ResultPage page) {
        setLoading(false);

        // set general section loaded
        if(!sectionLoaded) {
            // notify parent once
            notifyCallback();

            // update load state
            sectionLoaded = true;
        }

        // setup recyclerview for content
        final SupportRecyclerView rv = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);

        // prep
        if(page != null && page.results != null) {
            // Type 2 results are stored in the application under relevantId together with their
            // next page token.
            if(sectionType == 2 && context != null) {
                // update cache
                ((ExtendedApp) context.getApplicationContext()).setPlaylist(relevantId,
                        page.results, page.nextPageToken);
            }

            // release adapter
            if(adapter != null) {
                // The old adapter is released before a new one replaces it, so every result page
                // gets a fresh adapter.
                adapter.release();
            }

            // cache channel thumbnails
            if((sectionType == 3 || sectionType == 8) && context != null && page.results.length > 0) {
                // get app reference
                final ExtendedApp app = (ExtendedApp) context.getApplicationContext();

                // iterate mediaitems
                for(final MediaItem m : page.results) {
                   // Only items that have both a channel id and a default thumbnail are cached,
                   // keyed by channel id, for section types 3 and 8.
                   if(m != null && m.channelId != null && m.defaultThumb != null) {
                       // update cache with new
                       app.cacheString(m.channelId, m.defaultThumb);
                   }
                }
            }

            // instantiate adapter
            adapter = new ItemAdapter(context, page, listener,
                    sectionType, relevantId, account, requestConfig,
                    headerColor, executor, handler);

            // bottom pad
            rv.setBottomPadding(bottomPadding);

            // set layout manager
            rv.setLayoutManager(createLayoutManager(context));

            // apply main adapter
            rv.setAdapter(adapter);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // clear our attached view
        if(rootView != null) {
            // Clears every child of the parent container, not just rootView, and ignores any
            // failure, such as a ClassCastException when the parent is not a ViewGroup.
            try {
                // get parent
                final ViewGroup parent = (ViewGroup) rootView.getParent();
                if(parent != null) {
                    // remove root view
                    parent.removeAllViews();
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Every instance reports the same page type to the pager.
     */
    @Override
    public byte getPageType() {
        return 1;
    }

    /**
     * Plain value holder whose fields setSection and setSectionWithTitle copy one by one, so
     * changing it after the call does not affect the fragment.
     */
    public static final class HeaderInfo {
        public int height;
        public int color;
        public int drawable;
        public String title;
    }
}
