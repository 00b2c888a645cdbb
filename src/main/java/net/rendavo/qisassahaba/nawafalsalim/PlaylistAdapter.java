/*
 * Binds each track of a shared Playlist to a row, and forwards row clicks and context-menu
 * requests to two listeners by adapter position. Each bind reads the playlist's cursor and
 * playback state and asks CacheOperations for the track's status. Rows therefore show what was
 * true at their last bind, until a setter or another notify call rebinds them.
 */
package net.rendavo.qisassahaba.nawafalsalim;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Rows of the playlist screen: a track's title and description, with a status line for the
 * current track's playback state and the track's cache state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private Playlist playlist;
	private CacheOperations cacheOperations;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, CacheOperations cacheOperations) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.cacheOperations = cacheOperations;
	}

	/**
	 * Every row is rebound, because the new list may differ in length and order.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * Null detaches the cache, so rows stop asking a service that is going away.
	 */
	public void setCacheOperations(CacheOperations cacheOperations) {
		this.cacheOperations = cacheOperations;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(R.layout.podcast_track_row, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// There is no null check on playlist: with none set, getItemCount is 0 and no row is
		// bound.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);

		// Only the cursor's row shows the playback state, such as "Playing"; the other rows start
		// blank.
		String state = playlist.isCurrentItem(position) ? word(playlist.playbackState) : "";
		// Without a cache source every row reads NONE, which shows no cache word and hides the
		// bar.
		CacheItem.Status status = cacheOperations != null ? cacheOperations.getStatus(item.uri) : CacheItem.Status.NONE;
		String cacheState = status != CacheItem.Status.NONE ? word(status) : "";
		String line = state;
		// The cache also records PLAYING and PAUSED for the current track; saying it twice adds nothing.
		if (!cacheState.isEmpty() && !cacheState.equals(state)) {
			// For example, a current track that is Playing with cache DOWNLOADED shows "Playing ·
			// Downloaded". With cache PLAYING it stays "Playing", and a cached track that is not
			// current shows just "Downloaded".
			line = state.isEmpty() ? cacheState : state + " · " + cacheState;
		}
		holder.status.setText(line);
		// GONE rather than INVISIBLE, so a row with nothing to report leaves no space for the
		// line.
		holder.status.setVisibility(line.isEmpty() ? View.GONE : View.VISIBLE);

		// The cache's progress is the playback position; the download's share is only in its
		// notification, so the bar can say no more than that bytes are arriving.
		holder.progress.setVisibility(status == CacheItem.Status.DOWNLOADING ? View.VISIBLE : View.GONE);
	}

	/**
	 * "DOWNLOADING" and "Playing" both read as a capitalised word.
	 */
	private static String word(Enum<?> value) {
		String name = value.name();
		// Keeps the first character and lower-cases the rest in Locale.US, so DOWNLOADING becomes
		// Downloading.
		return name.charAt(0) + name.substring(1).toLowerCase(Locale.US);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView title;
		final TextView description;
		final TextView status;
		final ProgressBar progress;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.track_row_title);
			description = (TextView) row.findViewById(R.id.track_row_description);
			status = (TextView) row.findViewById(R.id.track_row_status);
			progress = (ProgressBar) row.findViewById(R.id.track_row_progress);
			row.setOnClickListener(this);
			// This also makes the row long-clickable. The menu belongs to the activity's window,
			// so the choice reaches the activity's onContextItemSelected.
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while adapter changes are
			// pending; it is passed to the listener unchanged.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// The same position rule as onClick applies; the listener fills the menu for that
			// track.
			menuListener.onCreateContextMenu(menu, getAdapterPosition());
		}
	}
}
