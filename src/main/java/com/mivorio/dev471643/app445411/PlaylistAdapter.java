/*
 * Binds a Playlist to RecyclerView rows. getItemCount and getItem treat a null playlist as empty,
 * and setPlaylist swaps the playlist and redraws every row. onBindViewHolder reads the playlist's
 * current index and player state on each bind, so those changes only show once the rows are
 * rebound. TrackHolder forwards taps and long presses with the row's adapter position.
 */
package com.mivorio.dev471643.app445411;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist screen: one row per track, from the screen's row layout. A tap on a row
 * goes to the click listener, a long press builds the row's context menu through the menu
 * listener; the current track's row is marked, with the player's state on it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

	public interface OnTrackClickListener {
		void onTrackClick(int position);
	}

	public interface OnTrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener contextMenuListener;
	private final int rowLayoutResId;
	/**
	 * Not final, because setPlaylist replaces it; it may be null, which gives zero rows.
	 */
	private Playlist playlist;

	/** The row layout holds track_row_title, track_row_description and track_row_state. */
	public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
			OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The new playlist may differ in every row, so all rows are rebound rather than a range.
		notifyDataSetChanged();
	}

	/** The track at a row, or null for no such row. */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackHolder(inflater.inflate(rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		AudioItem item = getItem(position);
		// A missing or empty title falls back to the track's uri, so a track titled "" shows its
		// uri.
		String title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
		holder.title.setText(title);
		boolean hasDescription = item.description != null && item.description.length() > 0;
		holder.description.setText(hasDescription ? item.description : "");
		// GONE frees the description's space when there is no text.
		holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
		// Only the current row gets the activated state and a state icon.
		boolean current = playlist.isCurrentIndex(position);
		holder.itemView.setActivated(current);
		// 0 means no icon; setImageResource(0) clears any image left from a recycled row.
		int state = 0;
		if (current) {
			switch (playlist.playerState) {
			// Preparing shows the play icon too, so a track that is still loading already looks
			// started.
			case Preparing:
			case Playing:
				state = android.R.drawable.ic_media_play;
				break;
			case Paused:
				state = android.R.drawable.ic_media_pause;
				break;
			default:
				break;
			}
		}
		holder.state.setImageResource(state);
		// INVISIBLE rather than GONE keeps the icon's space, so rows with and without an icon stay
		// aligned.
		holder.state.setVisibility(state != 0 ? View.VISIBLE : View.INVISIBLE);
	}

	class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final ImageView state;

		TrackHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.track_row_title);
			description = (TextView) row.findViewById(R.id.track_row_description);
			state = (ImageView) row.findViewById(R.id.track_row_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// Uses the position at the moment of the tap, which can differ from the position the
			// row was bound with after the list changed.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
