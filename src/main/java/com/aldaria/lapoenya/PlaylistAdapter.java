/*
 * Binds a playlist to a RecyclerView: the item count and row titles come from the playlist, and
 * the row whose position equals the playlist's current index is drawn in bold. Each holder gets
 * its click and context-menu listeners once, when it is created, and these pass the row's adapter
 * position to the screen's two listener interfaces. setPlaylist swaps the list and redraws every
 * row.
 */
package com.aldaria.lapoenya;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks in rows of the given layout, the current track in bold. A tap plays a
 * track through the click listener; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Finds the title view once per row so binding does not have to search the row again.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null; getItemCount then reports 0, so no row gets bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, which also moves the bold marker to the new playlist's current track.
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
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listeners read the position when the event happens rather than at binding, since a
        // recycled holder shows different rows over time.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the data is
                // changing, and that -1 is passed on to the listener.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Only called for positions below getItemCount, so playlist is non-null here.
        holder.title.setText(playlist.getItem(position).title);
        // Both cases set the typeface, because a recycled row keeps the typeface of the row it
        // showed before.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
    }
}
