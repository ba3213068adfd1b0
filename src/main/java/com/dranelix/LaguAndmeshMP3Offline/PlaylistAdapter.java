/*
 * Builds the playlist's rows from the audio_list_item layout and styles the row at the playlist's
 * current index. The playlist can be swapped, or be null, which the adapter shows as an empty
 * list. Each view holder sends taps and context-menu requests to the two listeners, with the
 * position the row holds at that moment.
 */
package com.dranelix.LaguAndmeshMP3Offline;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist: its title and description, the current track marked. A tap
 * and a long press are handed to the listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
    /**
     * Called on a tap with the row's adapter position at the time of the tap, not the position it
     * was bound at.
     */
    public interface OnItemClickListener
    {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * May be null; getItem and getItemCount then act as if the list were empty, so RecyclerView
     * asks for no binding.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Every row is rebound, since the new playlist may differ from the old one in size and
        // order.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position)
    {
        // Gives null when there is no playlist; other positions go straight to the playlist.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the row itself, while parent still
        // supplies the layout params.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        AudioItem item = playlist.getItem(position);
        // The typeface and background are set both ways, because a recycled holder keeps the style
        // of the row it showed before; a reused row would otherwise stay bold.
        boolean current = playlist.isCurrentIndex(position);

        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.itemView.setBackgroundColor(current
                ? ContextCompat.getColor(context, R.color.current_track) : Color.TRANSPARENT);
    }

    final class ViewHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView)
        {
            super(itemView);
            title = itemView.findViewById(R.id.audio_item_title);
            description = itemView.findViewById(R.id.audio_item_description);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is
                    // being removed or a layout is pending.
                    clickListener.onItemClick(getAdapterPosition());
                }
            });
            itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                    // The listener fills the menu itself; the position is read when the menu is
                    // created.
                    contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }
}
