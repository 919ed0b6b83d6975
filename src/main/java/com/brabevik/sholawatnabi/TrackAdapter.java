/*
 * Binds a playlist's titles to RecyclerView cells inflated from track_item and forwards each tap,
 * as an adapter position, to one listener. setPlaylist swaps in the playlist's title array and
 * redraws every cell. Binding casts each cell's root view to TextView, so the layout's root must
 * be one.
 */
package com.brabevik.sholawatnabi;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's track titles, one cell a track, and reports which track is tapped.
 */
final class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.Holder> {

    interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    final class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {

        Holder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives RecyclerView.NO_POSITION when the tapped cell's position
            // isn't known, for example right after a data change and before the next layout, and
            // the listener then receives that value.
            listener.onTrackClick(getAdapterPosition());
        }
    }

    private final OnTrackClickListener listener;
    /**
     * Starts empty, so the list shows no cells until setPlaylist is called.
     */
    private String[] titles = new String[0];

    TrackAdapter(OnTrackClickListener listener) {
        this.listener = listener;
    }

    void setPlaylist(Playlist playlist) {
        // The playlist's own array is held, not a copy.
        titles = playlist.titles;
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        ((TextView) holder.itemView).setText(titles[position]);
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }
}
