/*
 * Adapts a nullable Playlist to RecyclerView rows. RowHolder looks up the two text views once per
 * inflated row, and onBindViewHolder fills them for a position. onCreateViewHolder attaches the
 * click and context-menu listeners once per holder. Those listeners read the holder's adapter
 * position when the event happens, so a recycled holder always reports the row it currently shows.
 * The context menu is built in two stages: the screen's ContextMenuListener first, then
 * addTrackItems. addTrackItems reads the cache state from AudioCacheService each time a menu
 * opens.
 */
package com.jalnoto.hq;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a Playlist in the screen's row layout (TextViews title and description),
 * in playlist order, the current track marked. A tap calls the ItemClickListener with the row's
 * position. A long press opens the row's context menu: the ContextMenuListener adds the screen's
 * items, then this adapter adds the player and cache items (groups 11 to 19) that fit the track;
 * every item id is the position, and selections reach Activity.onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	/**
	 * Called on the UI thread with the holder's adapter position at the moment of the tap.
	 */
	public interface ItemClickListener
	{
		void onItemClick(int position);
	}

	/**
	 * Runs before addTrackItems, so the screen's items are added to the menu ahead of the track
	 * items.
	 */
	public interface ContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	/** The cache file the screens make current in AudioCacheService. */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

	private final Context context;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	/**
	 * Inflated for every row; the layout may lack the title or the description view, and
	 * onBindViewHolder tolerates either being absent.
	 */
	private final int rowLayoutRes;
	/**
	 * Null means no rows; only setPlaylist replaces it after construction.
	 */
	private Playlist playlist;

	/**
	 * Caches the findViewById results, so binding only sets text and state.
	 */
	private static final class RowHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView description;

		RowHolder(View row)
		{
			super(row);
			this.title = (TextView) row.findViewById(R.id.title);
			this.description = (TextView) row.findViewById(R.id.description);
		}
	}

	/**
	 * playlist may be null (no rows).
	 */
	public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
			ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes)
	{
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Every visible row is rebound, because the new playlist may differ in size, order and
		// current track.
		notifyDataSetChanged();
	}

	/**
	 * The track at position, or null.
	 */
	public AudioItem getItem(int position)
	{
		return this.playlist != null ? this.playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return this.playlist != null ? this.playlist.size() : 0;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// attachToRoot is false because RecyclerView adds the row itself; the parent is passed
		// only so that the layout parameters resolve against it.
		View row = LayoutInflater.from(this.context).inflate(this.rowLayoutRes, parent, false);
		final RowHolder holder = new RowHolder(row);
		row.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The position is read at tap time, not captured at creation, because the holder
				// is reused for other positions; while the row is detached this is
				// RecyclerView.NO_POSITION, -1.
				itemClickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
			{
				// Both stages receive the same position, so the screen's items and the track items
				// share one id.
				int position = holder.getAdapterPosition();
				contextMenuListener.onCreateItemContextMenu(menu, position);
				addTrackItems(menu, position);
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
	{
		RowHolder holder = (RowHolder) viewHolder;
		AudioItem item = getItem(position);
		// Set on every bind because a recycled row may still carry the activated state from
		// another position; playlist is non-null here, since getItemCount returned more than zero.
		holder.itemView.setActivated(this.playlist.isCurrentIndex(position));
		if (holder.title != null)
		{
			holder.title.setText(item != null ? item.title : null);
		}
		if (holder.description != null)
		{
			String description = item != null ? item.description : null;
			holder.description.setText(description);
			// An empty or missing description hides its view, so "" gives GONE and the row shows
			// the title alone.
			holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The items every screen handles in onContextItemSelected (group = action, id = position),
	 * offered where they apply: download (and play) for a remote file not cached or on its way,
	 * cancel while it is queued or downloading, delete once cached (cache state from the current
	 * cache map of AudioCacheService), play and restart for every track, and pause and stop for the
	 * current track. Group 15 runs the same code as 14 and is not offered.
	 */
	private void addTrackItems(ContextMenu menu, int position)
	{
		AudioItem item = getItem(position);
		if (item == null)
		{
			return;
		}
		// A live stream never gets download or cancel items, even when it is cacheable.
		boolean downloadable = item.isCacheable() && !item.trackType.isLiveStream();
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
		// While AudioCacheService has no map loaded, the track counts as neither cached nor
		// downloading.
		boolean cached = cacheMap != null && cacheMap.isCached(item.uri);
		CacheItem.CacheState state = cacheMap != null ? cacheMap.getState(item.uri) : null;
		boolean downloading = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
		boolean current = this.playlist.isCurrentIndex(position);

		// For example, a remote file with no cache state gets 11 and 12; once it is QUEUED it gets
		// 13 instead; once it is cached it gets 19.
		if (downloadable && !cached && !downloading)
		{
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
		}
		if (downloadable && downloading)
		{
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
		}
		menu.add(14, position, 0, R.string.audio_context_menu_play);
		if (current)
		{
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
		}
		menu.add(18, position, 0, R.string.audio_context_menu_restart);
		if (cached)
		{
			menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
		}
	}
}
