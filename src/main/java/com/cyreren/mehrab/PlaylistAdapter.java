/*
 * Feeds a RecyclerView from a Playlist. Each row shows an item's title and description, and the
 * row at the playlist's current index also gets a tinted icon for the player state. ViewHolder
 * builds each row and passes clicks and context-menu creation to the two listeners, along with the
 * row's adapter position. setPlaylist swaps the data and redraws every row, and a null playlist
 * shows no rows.
 */
package com.cyreren.mehrab;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description and, on the current track, the player state. A click
 * reports the row's position; a long press opens the row's context menu, which the listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * Resolved once from the theme's colorPrimary attribute and used to tint every indicator icon.
     */
    private final int indicatorColor;
    /**
     * May be null, in which case getItem answers null and getItemCount answers 0.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.indicatorColor = ThemeUtils.getColorFromAttr(context, R.attr.colorPrimary);
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn because old and new contents are not compared; without this
        // the RecyclerView would keep showing the old playlist's rows.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the row's layout params are resolved against it.
        return new ViewHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, so the playlist is not null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);

        // 0 means no icon, which is what every row except the current one keeps.
        int indicator = 0;
        if (playlist.isCurrentIndex(position)) {
            // Preparing shares the play icon with Playing, so a loading track already shows as
            // playing; every other state gets the stopped indicator.
            switch (playlist.playerState) {
                case Preparing:
                case Playing:
                    indicator = android.R.drawable.ic_media_play;
                    break;
                case Paused:
                    indicator = android.R.drawable.ic_media_pause;
                    break;
                default:
                    indicator = R.drawable.indicator_stopped;
                    break;
            }
        }
        if (indicator != 0) {
            holder.indicator.setImageResource(indicator);
            // SRC_IN keeps the drawable's shape but paints it in indicatorColor.
            holder.indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
            holder.indicator.setVisibility(View.VISIBLE);
        } else {
            // Rows are recycled, so an icon left over from another position must be cleared;
            // INVISIBLE rather than GONE keeps the icon's space so the row layout does not shift.
            holder.indicator.setImageDrawable(null);
            holder.indicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Not static, so its handlers can reach the adapter's listeners.
     */
    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final ImageView indicator;
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            indicator = view.findViewById(R.id.row_indicator);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row's data is
                // changing, and it is passed on unchanged.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                // The listener adds the menu items itself; with no listener the menu is left
                // empty.
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
