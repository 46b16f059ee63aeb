package com.brivevio.caster.music.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.playback2.PlaybackState2;
import com.brivevio.caster.music.MusicBrowserFragment;
import com.brivevio.caster.music.browse.MediaQueries;
import com.brivevio.caster.music.holders.MediaAudioViewHolder;
import com.brivevio.caster.music.holders.MediaSpacerViewHolder;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.viewholders.BaseViewHolder;

/*
 *  AudioHeaderAdapter
 *  adapter for a header followed by a list of tracks
 */
public class AudioHeaderAdapter extends RecyclerView.Adapter {
    // layout inflater
    private final LayoutInflater inflater;
    // context
    private final Context context;
    // item click listener
    private final ItemSelectListener audioAdapter;
    // items
    private final MediaQueries.MediaItem[] items;
    // header view holder
    private final MediaSpacerViewHolder headerViewHolder;
    // listener
    private final MusicBrowserFragment.MusicSelectionCallback actionListener;
    // animation config
    private final AnimationConfig.Timings artCache;
    // header visibility
    private boolean headerActive;

    /*
     *  itemListener
     *  handles the view holder events
     */
    private final BaseViewHolder.SingleViewHolderEventListener itemListener = new BaseViewHolder.SingleViewHolderEventListener() {
        @Override
        public void onItemClick(int position) {
            onItemClick(position, null);
        }

        @Override
        public void onActionClick(byte action, int position) {
            // check for null and bounds
            if (items != null && position >= 0 && position < items.length) {
                // always ensure overflow is closed
                onOverflowStateChange(false, position);
                // check the action, if present
                if (action == 4) {
                    // notify the action listener, if it's present
                    if (actionListener != null) {
                        actionListener.onItemRemoved(items[position]);
                    }
                } else if (action == 2) {
                    // play the item
                    if (actionListener != null) {
                        actionListener.onItemPlayed(items[position]);
                    }
                } else if (action == 0) {
                    // chose the item
                    if (actionListener != null) {
                        actionListener.onItemChosen(items[position]);
                    }
                } else if (action == 1) {
                    // queue the item
                    if (actionListener != null) {
                        actionListener.onItemQueued(items[position]);
                    }
                }
            }
        }

        @Override
        public void onItemClick(int position, ScreenUtils.ViewBounds bounds) {
            onItemClick(position, bounds, null);
        }

        // This adapter keeps no per item overflow state.
        @Override
        public void onOverflowStateChange(boolean open, int position) {
            // not used
        }

        // Bounds and the transition listener are ignored. The click goes to ItemSelectListener
        // together with the whole array.
        @Override
        public void onItemClick(int position, ScreenUtils.ViewBounds bounds, BaseViewHolder.TransitionReadyListener listener) {
            if (audioAdapter != null) {
                // trigger selected
                audioAdapter.onItemSelected(position, items);
            }
        }
    };

    /*
     *  onBindViewHolder
     *  called to bind the item to the holder
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseViewHolder) holder, position);
    }

    /*
     *  onCreateViewHolder
     *  called to create the view
     */
    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /*
     *  constructor
     *  the constructor requires the user to pass media items
     */
    public AudioHeaderAdapter(Context context, MediaQueries.MediaItem[] items, MediaSpacerViewHolder headerViewHolder,
                               MusicBrowserFragment.MusicSelectionCallback actionListener, ItemSelectListener audioAdapter) {
        // set data
        this.context = context;
        // items is final, so position 0 is always the header and adapter position n + 1 maps to
        // items[n].
        this.items = items;
        // This single holder is returned for every view type 0 request instead of inflating a new
        // header.
        this.headerViewHolder = headerViewHolder;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.actionListener = actionListener;
        this.audioAdapter = audioAdapter;

        artCache = AnimationConfig.getInstance().getTimings();
    }

    /*
     *  hideHeader
     *  prevents the header from displaying
     */
    public void hideHeader() {
        // The flag is kept so that rebinding position 0 restores the same visibility.
        this.headerActive = false;
        if (headerViewHolder != null) {
            headerViewHolder.setVisible(false);
        }
    }

    /*
     *  showHeader
     *  makes the header visible
     */
    public void showHeader() {
        this.headerActive = true;
        if (headerViewHolder != null) {
            headerViewHolder.setVisible(true);
        }
    }

    /*
     *  refreshCurrentItem
     *  refreshes the adapter if the current item is in the list
     */
    public void refreshCurrentItem() {
        // Redraws the whole list, not just the match, when playback state is 3 and the current
        // path appears in items. Otherwise it does nothing.
        if (context != null && items != null) {
            final ExtendedApp app = (ExtendedApp)context.getApplicationContext();
            // check the playback state
            if (PlaybackState2.getInstance().getState() == 3) {
                // get the path of the current item
                final String currentUri = app.getCurrentItemPath();
                if (currentUri != null) {
                    // index is only used to tell whether a match exists.
                    int index = -1, count = items.length;
                    for (int i = 0; i < count; i++) {
                        if (items[i] != null  && items[i].path != null && items[i].path.equals(currentUri)) {
                            index = i;
                            break;
                        }
                    }
                    if (index >= 0) {
                        this.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /*
     *  createHolder
     *  called by the class to create the view holders
     */
    @NonNull
    public BaseViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 0) {
            // header
            return headerViewHolder;
        } else {
            // inflate
            View view = inflater.inflate(R.layout.media_audio_text_view_holder, parent, false);
            return new MediaAudioViewHolder(view, artCache);
        }
    }

    public void bindHolder(@NonNull BaseViewHolder holder, int position) {
        // Both the view type and the holder class must agree before anything is bound.
        final int type = getItemViewType(position);

        if (type == 0 && holder instanceof MediaSpacerViewHolder) {
            if (headerViewHolder != null) {
                headerViewHolder.setVisible(headerActive);
            }
        } else if (type == 1 && holder instanceof MediaAudioViewHolder) {
            // Adapter position 1 maps to items[0] because the header takes position 0.
            int index = position - 1;
            if (items != null && index >= 0 && index < items.length) {
                MediaAudioViewHolder vh = ((MediaAudioViewHolder) holder);
                vh.bind(context, index, items[index], false, false, itemListener);
            }
        }
    }

    /*
     *  getItemCount
     *  required method that must be overridden
     */
    @Override
    public int getItemCount() {
        // returns the number of items in the list plus the header
        return items != null ? items.length + 1 : 0;
    }

    /*
     *  getItemViewType
     *  the first position is the header
     */
    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header. An empty array still shows the header alone, while null items
        // give a count of 0 and show nothing.
        return position == 0 ? 0 : 1;
    }

    /*
     *  ItemSelectListener
     *  notified when an item of the list is clicked
     */
    public interface ItemSelectListener {
        /**
         * Receives the position the holder reported and the full items array.
         */
        void onItemSelected(int position, MediaQueries.MediaItem[] items);
    }
}
