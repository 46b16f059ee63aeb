package com.brivevio.caster.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.R;
import com.brivevio.caster.albumart.MusicLibrary;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.mediacards.NowPlayingViewHolder;
import com.brivevio.caster.music.browse.MediaQueries;
import com.brivevio.caster.music.holders.MediaThumbViewHolder;
import com.brivevio.caster.videos.holders.VideoViewHolder;
import com.brivevio.caster.hqcp.viewholders.HQCPPlaylistSlimViewHolder;
import com.brivevio.caster.hqcp.viewholders.HQCPVideoSlimViewHolder;
import com.brivevio.caster.viewholders.BaseViewHolder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Adapter listing media items with an optional header row.
 */
public class MediaListAdapter extends RecyclerView.Adapter
{
	// TYPES
	private static final byte MEDIA_VIDEO = 0;
	private static final byte MEDIA_TRACK = 1;
	private static final byte MEDIA_HQCP_VIDEO = 2;
	private static final byte MEDIA_HQCP_PLAYLIST = 3;
	private static final byte MEDIA_HEADER = 4;

	private final Handler mainHandler;
	private ExecutorService executor;
	private ImageLoader hqcpLoader;
	private final ItemClickListener clickListener;

	private final AnimationConfig.Timings animTimings;
	private NowPlayingViewHolder.PlaybackListener headerItem;

	private MediaItem selectedItem = null;

	// Buffer items
	private final MediaItem[] items;

	private int sortOrder;

	private boolean expanded;
	private final boolean showHeader;
	private final Resources resources;
	private final Context context;
	private final LayoutInflater inflater;

	// Helpers
	private final BaseViewHolder.SingleViewHolderEventListener itemListener = new BaseViewHolder.SingleViewHolderEventListener()
	{
		@Override
		public void onItemClick(int position)
		{
			// The listener is optional; clicks are dropped when none was given.
			if (clickListener != null)
			{
				// call the click handler
				clickListener.onItemClick2(position);
			}
		}

		@Override
		public void onItemClick(int position, ScreenUtils.ViewBounds transitionInfo)
		{
			// Transition details are ignored; every click variant reports only the position.
			onItemClick(position);
		}

		@Override
		public void onItemClick(int position, ScreenUtils.ViewBounds transitionInfo, BaseViewHolder.TransitionReadyListener listener)
		{
			onItemClick(position);
		}

		@Override
		public void onActionClick(byte actionType, int position)
		{
			// unused
		}

		@Override
		public void onOverflowStateChange(boolean open, int position)
		{
		}
	};

	@SuppressLint( "RecyclerView" )
	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position)
	{
		this.bindItemViewHolder((BaseViewHolder) holder, position);
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		return this.createItemViewHolder(parent, viewType);
	}

	@Override
	public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder)
	{
		this.destroyViewHolder((BaseViewHolder) holder);
	}

	// Custom click handling instantiation
	public interface ItemClickListener
	{
		void onItemClick2( int position);
	}

	/**
	 * Creates the adapter.
	 *
	 * @param context the context used for resources, inflation and loading
	 * @param items the items that will be clickable and listed
	 * @param listener the click listener used by the handler
	 * @param showHeader if a header row is shown above the items
	 * @param selectedItem an item which is highlighted as selected
	 * @param expanded if the header should be expanded by default
	 */
	public MediaListAdapter(Context context, MediaItem[] items, ItemClickListener listener, boolean showHeader, MediaItem selectedItem, boolean expanded)
	{
		this.context = context;
		this.items = items;
		this.mainHandler = new Handler();
		this.resources = context.getResources();
		this.clickListener = listener;
		this.showHeader = showHeader;

		// init temp pool
		executor = Executors.newFixedThreadPool(3);

		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// try and init the loader
		this.hqcpLoader = new ImageLoader(context);

		this.selectedItem = selectedItem;
		this.animTimings = AnimationConfig.getInstance().getTimings();
		this.expanded = expanded;
	}

	/**
	 * Setter for the selected item.
	 */
	public void setSelectedItem(MediaItem item)
	{
		// Rows are rebound only when the selection differs; the header is bound with selectedItem.
		if (!selectedItem.equals(item))
		{
			selectedItem = item;
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Performs all cleanup necessary to prevent any leaks.
	 */
	public void release()
	{
		// After release the next bind rebuilds both the loader and the pool through ensureLoader.
		if (hqcpLoader != null)
		{
			hqcpLoader.release();
		}
		hqcpLoader = null;

		if (executor != null)
		{
			executor.shutdown();
		}
	}

	private void ensureLoader()
	{
		if ((hqcpLoader == null || executor == null) && context != null)
		{
			hqcpLoader = new ImageLoader(context);
			executor = Executors.newFixedThreadPool(3);
		}
	}

	@Override
	public int getItemCount()
	{
		// if items is null, return 0; the header takes one extra row
		return items != null ? items.length + (this.showHeader ? 1 : 0) : 0;
	}

	@Override
	public int getItemViewType(int position)
	{
		// the header adds one row on top of the items
		if (items != null && position >= 0 && position < items.length + (this.showHeader ? 1 : 0))
		{
			if ( this.showHeader && position == 0)
			{
				return MEDIA_HEADER;
			}

			if ( this.showHeader )
			{
				// shift down one since we have a header
				position = position - 1;
			}

			// The item's group picks the row type: groups 0–1 give MEDIA_VIDEO, 2–6 MEDIA_TRACK, 7
			// and 12 MEDIA_HQCP_VIDEO, 8 and 16 MEDIA_HQCP_PLAYLIST; any other group falls through
			// to MEDIA_VIDEO at the end.
			if ( this.items[position].group == 0 || this.items[position].group == 1 )
			{
				return MEDIA_VIDEO;
			}
			else if ( this.items[position].group == 3 || this.items[position].group == 2 || this.items[position].group == 4 || this.items[position].group == 6 || this.items[position].group == 5 )
			{
				return MEDIA_TRACK;
			}
			else if ( this.items[position].group == 12 || this.items[position].group == 7 )
			{
				return MEDIA_HQCP_VIDEO;
			}
			else if ( this.items[position].group == 8 || this.items[position].group == 16 )
			{
				return MEDIA_HQCP_PLAYLIST;
			}
		}
		else if (items == null || items.length == 0)
		{
			// nothing to list, show the header
			return MEDIA_HEADER;
		}

		return MEDIA_VIDEO;
	}

	public void destroyViewHolder(@NonNull BaseViewHolder holder)
	{
		holder.destroy();
	}

	/**
	 * Updates the state of the header
	 *
	 * @param expanded if we want the content to be smaller.
	 */
	public void updateHeader(boolean expanded, boolean animate)
	{
		// Stored first so a header bound later also starts in this state.
		this.expanded = expanded;

		if (this.context != null && this.headerItem != null)
		{
			headerItem.onStateChanged(this.resources, this.animTimings, expanded, animate);
		}
	}

	@Override
	public long getItemId( int position)
	{
		if (items == null)
		{
			return 0;
		}

		if (position >= items.length)
		{
			// invalid position, return generic id
			return 0;
		}

		if ( this.items[position] == null || this.items[position].path == null )
		{
			return 0;
		}

		// The id is the path's hash, so items sharing a path share an id, and null items or paths
		// all give 0.
		return this.items[position].path.hashCode();
	}

	/**
	 * Custom view holder creator.
	 *
	 * @param parent the parent viewgroup container type.
	 * @param viewType the view holder type.
	 *
	 * @return the created holder, or null for an unknown type
	 */
	@NonNull
	public BaseViewHolder createItemViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		//setup a new view holder
		if (viewType == MEDIA_HEADER)
		{
			View view = inflater.inflate( R.layout.media_header_view_holder, parent, false );
			return new NowPlayingViewHolder(view);
		}
		else if (viewType == MEDIA_VIDEO)
		{
			View view = inflater.inflate( R.layout.media_video_slim_view_holder, parent, false );
			return new VideoViewHolder(view);
		}
		else if (viewType == MEDIA_TRACK)
		{
			View view = inflater.inflate( R.layout.media_audio_slim_view_holder, parent, false );
			return new MediaThumbViewHolder(view);
		}
		else if ( viewType == MEDIA_HQCP_VIDEO )
		{
			View view = inflater.inflate( R.layout.hqcp_video_slim_view_holder, parent, false );
			return new HQCPVideoSlimViewHolder(view);
		}
		else if ( viewType == MEDIA_HQCP_PLAYLIST )
		{
			View view = inflater.inflate( R.layout.hqcp_playlist_slim_view_holder, parent, false );
			return new HQCPPlaylistSlimViewHolder(view);
		}

		// do nothing;
		return null;
	}

	/**
	 * Custom view holder binder. Use this to bind data to the view holder.
	 *
	 * @param holder the holder to be bound.
	 * @param position the position of the holder.
	 */
	@SuppressLint( "RecyclerView" )
	public void bindItemViewHolder(@NonNull BaseViewHolder holder, final int position)
	{
		// get the type for the view holder
		int viewType = this.getItemViewType(position);

		// ensure the loader initialize
		if (hqcpLoader == null || executor == null)
		{
			ensureLoader();
		}

		// bind view to holder
		if (viewType == MEDIA_HEADER && holder instanceof NowPlayingViewHolder)
		{
			// The bound header is kept so updateHeader can change its state without a rebind.
			this.headerItem = ((NowPlayingViewHolder) holder).bind( this.context, this.animTimings, this.selectedItem, this.expanded, this.sortOrder);
		}
		else
		{
			// apply position offset
			final int pos = (!this.showHeader ? position : position - 1);

			if (viewType == MEDIA_VIDEO && holder instanceof VideoViewHolder)
			{
				VideoViewHolder videoHolder = (VideoViewHolder) holder;
				videoHolder.bind( this.resources, pos, this.hqcpLoader, this.items[pos], this.itemListener);
			}
			else if (viewType == MEDIA_TRACK && holder instanceof MediaThumbViewHolder)
			{
				MediaThumbViewHolder thumbHolder = (MediaThumbViewHolder) holder;
				thumbHolder.bindTrack( pos, this.items[pos], this.itemListener);

				// These checks lock the items array, the same lock the cover callback holds while
				// writing thumb, so a bind sees either no path yet or the finished one.
				synchronized (this.items)
				{
					if (this.items[pos].thumb != null)
					{
						thumbHolder.bindThumb( this.resources, this.items[pos].thumb, hqcpLoader);
					}
					else if (!this.items[pos].pinned)
					{
						this.items[pos].pinned = true;

						// we'll set the defaults and pass the request to the loader
						CoverRequest request = new CoverRequest();
						request.position = pos;

						CoverLoader loader = new CoverLoader(context, mainHandler, request, this.items[pos], coverCallback);
						// A pool shut down by release() rejects new tasks, so a fresh pool is made
						// before submitting.
						if (executor.isShutdown())
						{
							executor = Executors.newFixedThreadPool(3);
						}
						executor.submit(loader);
					}
					else
					{
						// nuke the icon
						thumbHolder.bindThumb( this.resources, null, null);
					}
				}
			}
			else if (viewType == MEDIA_HQCP_VIDEO && holder instanceof HQCPVideoSlimViewHolder)
			{
				HQCPVideoSlimViewHolder videoHolder = (HQCPVideoSlimViewHolder) holder;
				videoHolder.bindData( pos, this.hqcpLoader, this.items[pos], this.itemListener);
			}
			else if (viewType == MEDIA_HQCP_PLAYLIST && holder instanceof HQCPPlaylistSlimViewHolder)
			{
				HQCPPlaylistSlimViewHolder holders = (HQCPPlaylistSlimViewHolder) holder;
				holders.bindData( pos, this.hqcpLoader, this.items[pos], this.itemListener);
			}
		}
	}

	/**
	 * Simple holder object for passing variables along with each request.
	 */
	private class CoverRequest
	{
		// required
		public int position;

		// set by worker thread
		public String coverPath;
	}

	// CALLBACK INTERFACES
	private interface CoverCallback
	{
		void onCoverLoaded(CoverRequest request);
	}

	private final CoverCallback coverCallback = new CoverCallback()
	{
		/**
		 * Called whenever the icon loader has completed its task.
		 */
		@Override
		public void onCoverLoaded(CoverRequest request)
		{
			// check if items is null or outside of the memory location;
			if (items == null || request.position < 0 || request.position >= items.length)
			{
				// do nothing;
				return;
			}

			// update the thumbnail path and then call notify
			synchronized (items)
			{
				items[request.position].thumb = request.coverPath;

				// call a position update; the row sits one below the item index when the header shows
				notifyItemChanged(request.position + (showHeader ? 1 : 0));
			}
		}
	};

	/**
	 * Being static, the loader holds no adapter reference itself; the callback it carries does.
	 */
	private static class CoverLoader implements Runnable
	{
		// HELPERS
		private final Handler handler;
		private final Context context;
		private final MediaItem item;
		private final CoverRequest request;
		private final CoverCallback callback;

		/**
		 * Creates a loader that resolves the cover of the item and reports it to the callback on the handler.
		 */
		CoverLoader( Context context, Handler handler, CoverRequest request, MediaItem item, CoverCallback callback)
		{
			this.context = context;
			this.handler = handler;
			this.request = request;
			this.item = item;
			this.callback = callback;
		}

		@Override
		@SuppressWarnings("Convert2Lambda")
		public void run()
		{
			// resolve the media id
			final int mediaId = (int) MediaQueries.resolveMediaId( context, MediaItem.toMusicItem( this.item ) );

			if (callback == null || handler == null)
			{
				// do nothing
				return;
			}

			// deliver the result on the handler's thread
			this.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// set the cover if its found
					if( mediaId != -1 )
					{
						request.coverPath = MusicLibrary.getInstance().getAlbumArtById( CoverLoader.this.context, mediaId );
					}

					// process callback
					callback.onCoverLoaded(request);
				}
			});
		}
	}
}
