/*
 * Lists a playlist's tracks as rows inflated from the layout resource given to the constructor.
 * The playlist can be swapped at any time, and a null playlist shows no rows. Click and
 * context-menu listeners are attached once to each holder when it is created. Each bind stores its
 * current position in the holder, so a callback reports the position that row was last bound to.
 * Titles come from getItem, and the state text is read from the playlist's current index and
 * state.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a {@link Playlist}, one row each: the title, and on the current row the
 * player state while it plays or is paused. A tap and a long press are handed to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView state;
        /**
         * Written by onBindViewHolder and read by the listeners when they fire, so a recycled view
         * reports its newest position rather than the one it was created with.
         */
        int position;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            state = (TextView) itemView.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
                           TrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Both the row count and the row contents come from the playlist, so every row must be
        // rebound after the swap.
        notifyDataSetChanged();
    }

    /**
     * Returns null when no playlist is set, which leaves a blank title on bind.
     */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, not captured when the listener is
                // created, because holders are reused for other rows.
                clickListener.onTrackClick(holder.position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateTrackContextMenu(menu, holder.position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        holder.position = position;
        AudioItem item = getItem(position);
        holder.title.setText((item != null) ? item.title : "");
        String state = "";
        // Only the current row, and only while Playing or Paused, shows the constant's name, for
        // example "Paused". Every other row is reset to an empty string so that a recycled view
        // drops stale text.
        if (playlist.isCurrentIndex(position)
                && ((playlist.state == AudioService.PlaybackState.Playing)
                        || (playlist.state == AudioService.PlaybackState.Paused))) {
            state = playlist.state.name();
        }
        holder.state.setText(state);
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so no bind ever reaches the playlist lookups below.
        return (playlist != null) ? playlist.size() : 0;
    }
}
