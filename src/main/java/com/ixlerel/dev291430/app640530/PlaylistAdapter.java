package com.ixlerel.dev291430.app640530;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of an audio screen's playlist: each track's title, and a marker on the current track while
 * it plays or is paused. A tap selects the track; a long press opens the track's context menu,
 * whose choices reach the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	/** Told when a row is tapped. */
	public interface OnTrackSelectedListener {
		void onItemClick(int position);
	}

	/** Fills the context menu of a long-pressed row. */
	public interface OnItemContextMenuListener {
		void onCreateListContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnTrackSelectedListener trackSelectedListener;
	private final OnItemContextMenuListener contextMenuListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnTrackSelectedListener trackSelectedListener,
			OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.trackSelectedListener = trackSelectedListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	/** Shows another playlist, or another instance of this one. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track at the position, or null. */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (trackSelectedListener != null) {
					trackSelectedListener.onItemClick(holder.getAdapterPosition());
				}
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				if (contextMenuListener != null) {
					contextMenuListener.onCreateListContextMenu(menu, holder.getAdapterPosition());
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText(item != null ? item.title : "");
		// Preparing and playing show the play marker, paused the pause marker, stopped none.
		AudioService.PlaybackState state = playlist.playbackState;
		if (position == playlist.getCurrentIndex() && state != null && state != AudioService.PlaybackState.Stopped) {
			holder.state.setImageResource(state == AudioService.PlaybackState.Paused
					? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);
			holder.state.setVisibility(View.VISIBLE);
		} else {
			holder.state.setVisibility(View.GONE);
		}
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final ImageView state;

		ViewHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			state = (ImageView) row.findViewById(R.id.row_state);
		}
	}
}
