/*
 * Shows a Playlist in a RecyclerView as one-line rows. onCreateViewHolder wires each row's click
 * and context menu to the two listeners once per holder, reading the holder's adapter position
 * when the event fires. onBindViewHolder fills in the title and marks the current track activated.
 * setPlaylist swaps the data and redraws every row.
 */
package com.garvevik.construction;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a sound, showing its title; the current sound's row is activated. A tap goes to
 * onItemClick, a long press opens the row's context menu through onCreateItemContextMenu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int trackIndex);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int trackIndex);
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ViewHolder(View view) {
            super(view);
            // text1 is the TextView of the platform's simple_list_item_activated_1 layout inflated
            // below.
            title = view.findViewById(android.R.id.text1);
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole data set is marked changed, so every visible row rebinds, activation included.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist the list is empty, so onBindViewHolder is never reached with a null
        // playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(android.R.layout.simple_list_item_activated_1, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so it stays right after rows move; it can be
                // RecyclerView.NO_POSITION (-1) while the row is being removed.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        // Setting this listener makes the row long-clickable, so a long press opens its context
        // menu.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // Activated rows show the layout's highlight; rows rebind only on setPlaylist or a notify
        // call, so a change of current track needs one to show.
        holder.itemView.setActivated(playlist.isCurrent(position));
    }
}
