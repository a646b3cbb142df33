/*
 * Feeds a RecyclerView from a Playlist, reading the row count and each row's text and play marker
 * from the playlist whenever a row binds. Because of that, any change to the playlist or its
 * player state only shows after the adapter is notified, as setPlaylist does with a full refresh.
 * Each inflated row gets one RowHolder, which passes taps and context-menu requests to the two
 * listeners given at construction, along with the row's current adapter position.
 */
package com.ixlelix.lagubagindasoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows one row per track of a playlist: its title, its description and a marker on the current
 * track while that playlist plays or is paused. A tap and a long press go to the listeners with the
 * row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onContextMenu(ContextMenu menu, int position);
    }

    public Playlist playlist;
    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist)
    {
        inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * Swaps the backing playlist and redraws every row; null empties the list, since getItemCount
     * then reports 0.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return (playlist != null) ? playlist.getTrackCount() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new RowHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        // Binding only happens for positions below getItemCount, so playlist is non-null here.
        AudioItem track = playlist.getTrack(position);
        holder.title.setText(track.title);
        holder.description.setText(track.description);
        // An empty description is set to GONE, so the row shrinks to the title alone.
        holder.description.setVisibility(track.description.length() > 0 ? View.VISIBLE : View.GONE);
        // The marker shows only on the current index, and only while the state is Playing or
        // Paused; any other state hides it even on the current track.
        boolean marked = playlist.isCurrentIndex(position)
                && (playlist.playerState == AudioService.PlayerState.Playing || playlist.playerState == AudioService.PlayerState.Paused);
        holder.playing.setVisibility(marked ? View.VISIBLE : View.GONE);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final ImageView playing;

        RowHolder(View itemView)
        {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
            playing = itemView.findViewById(R.id.row_playing);
            itemView.setOnClickListener(this);
            // A long press then opens this row's context menu.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // getAdapterPosition follows moves made since binding; during a pending layout change
            // it can be RecyclerView.NO_POSITION (-1), which reaches the listener unchanged.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
            contextMenuListener.onContextMenu(menu, getAdapterPosition());
        }
    }
}
