/*
 * Binds a Playlist to RecyclerView rows that show each track's title. Each view holder listens for
 * clicks and context-menu creation on its row and reports the row's current adapter position to
 * the listeners given at construction, which look the track up through getItem. setPlaylist swaps
 * the data and redraws every row; a null playlist gives an empty list.
 */
package com.mivorio.dev230101.app214460;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist's tracks. A click on a row and the creation of a row's context menu are
 * handed to the listeners with the row's index.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder> {

    interface TrackClickListener {
        void onTrackClick(int index);
    }

    interface TrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    /**
     * May be null, in which case the list has no rows.
     */
    private Playlist playlist;

    TrackAdapter(Context context, TrackClickListener clickListener, TrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null when there is no playlist or no track at that index.
     */
    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the row's layout parameters apply, but the view is not attached,
        // since the RecyclerView adds it itself.
        return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A missing track still sets empty text, so a recycled row never keeps the previous title.
        holder.title.setText(item != null ? item.title : "");
    }

    /**
     * Inner rather than static, so its handlers reach the adapter's listeners.
     */
    final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.track_row_title);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public final void onClick(View view) {
            // getAdapterPosition gives NO_POSITION while the row is being removed or the data
            // changed before the next layout; such clicks are dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && clickListener != null)
                clickListener.onTrackClick(position);
        }

        @Override
        public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // Without a listener or a position the menu stays empty.
            if (position != RecyclerView.NO_POSITION && contextMenuListener != null)
                contextMenuListener.onTrackContextMenu(menu, position);
        }
    }
}
