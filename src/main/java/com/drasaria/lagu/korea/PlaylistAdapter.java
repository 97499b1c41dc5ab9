/*
 * Each playlist track is bound to a row holding a title view and a details view. The current
 * track's title gets a prefix chosen by the playlist's playbackState, and its row gets a tint. The
 * details add the track's state from AudioCacheMap.current() when that cache knows its uri. Each
 * row passes clicks and context-menu creation to the listeners with its adapter position.
 * addCacheItems fills a track menu from the same cache state.
 */
package com.drasaria.lagu.korea;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows a playlist's tracks, one row each: the current track is marked with the player's state,
 * and a track that the cache knows of shows its cache state.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Row> {
	interface ItemClickListener {
		/** position is below 0 when the click was not on a track. */
		void onItemClick(int position);
	}

	interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Teal at alpha 48 of 255, about 19% opacity, so the row's text stays readable.
	 */
	private static final int CURRENT_ROW_COLOR = Color.argb(48, 0, 150, 136);
	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayoutRes;
	/**
	 * May be null; getItemCount then returns 0, so no row is ever bound.
	 */
	private Playlist playlist;

	PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is rebound, because the old and new lists are not compared.
		notifyDataSetChanged();
	}

	AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public Row onCreateViewHolder(ViewGroup parent, int viewType) {
		return new Row(inflater.inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(Row row, int position) {
		// No null check is done here, since positions come from getItemCount and so lie inside the
		// list.
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		String title = item.title;

		if (current) {
			// Playing gets "▶ ", Paused gets "‖ ", and any other state gets "• ". Example: a
			// paused current track "Song" shows "‖ Song".
			title = (playlist.playbackState == AudioService.PlaybackState.Playing ? "\u25B6 "
					: playlist.playbackState == AudioService.PlaybackState.Paused ? "\u2016 " : "\u2022 ")
					+ title;
		}

		row.title.setText(title);
		row.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : Color.TRANSPARENT);

		String details = item.description != null ? item.description : "";
		AudioCacheMap cache = AudioCacheMap.current();

		if (cache != null && cache.contains(item.uri)) {
			CacheItem cached = cache.getItem(item.uri);
			// A complete item shows "downloaded" whatever its state. Otherwise the state name is
			// lowercased with Locale.US, so DOWNLOADING reads "downloading" on any device locale.
			// The state is joined to a description with " · ".
			String state = cached.complete ? "downloaded" : cached.state.name().toLowerCase(Locale.US);

			details = details.length() > 0 ? details + " \u00B7 " + state : state;
		}

		row.details.setText(details);
	}

	/**
	 * Adds the cache groups of a screen's track menu (11 download and play, 12 download,
	 * 13 cancel, 14 play, 16 pause, 17 stop, 18 rewind, 19 delete) as the track's cache state
	 * allows; pause and stop only for the current track.
	 */
	static void addCacheItems(ContextMenu menu, int position, AudioItem item, boolean current) {
		// Live tracks get no entries at all, not even play.
		if (item == null || item.type.isLive()) {
			return;
		}

		AudioCacheMap cache = AudioCacheMap.current();
		// Without a cache map, the track's entries are chosen from CacheItem.empty().
		CacheItem cached = cache != null ? cache.getItem(item.uri) : CacheItem.empty();

		menu.add(14, position, 0, R.string.audio_context_menu_play);

		if (current) {
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
			menu.add(18, position, 0, R.string.audio_context_menu_rewind);
		}

		if (item.isDownloadable()) {
			// The checks run in order, so a complete item offers only delete, even if its state is
			// QUEUED or DOWNLOADING.
			if (cached.complete) {
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			} else if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			} else {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
		}
	}

	class Row extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;
		final TextView details;

		Row(View view) {
			super(view);
			title = (TextView)view.findViewById(android.R.id.text1);
			details = (TextView)view.findViewById(android.R.id.text2);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			if (clickListener != null) {
				// getAdapterPosition returns -1 (NO_POSITION) while the row is not bound to a
				// position, which is the below-zero case the listener has to handle.
				clickListener.onItemClick(getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
			if (menuListener != null) {
				// The same -1 position can reach the menu listener, which then has no track to
				// build a menu for.
				menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
			}
		}
	}
}
