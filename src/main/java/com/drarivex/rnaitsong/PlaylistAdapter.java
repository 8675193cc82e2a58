/*
 * Feeds a RecyclerView from a Playlist kept in a replaceable field; setPlaylist swaps it and
 * redraws every row. Rows use the platform two-line layout, and each holder sends clicks and
 * long-press menus to the listeners given at construction, passing the row's adapter position. A
 * null playlist gives zero rows and null items. The current index and playbackState are read from
 * the playlist only when a row is bound, so a new current track or state shows once rows are
 * re-bound.
 */
package com.drarivex.rnaitsong;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One two-line row per track: title and description. The current track's row is activated, its
 * title bold and prefixed with a mark for the playback state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnCreateContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnCreateContextMenuListener menuListener;
    /**
     * May be null; getItem and getItemCount guard it, so no row is bound without one.
     */
    private Playlist playlist;

    public PlaylistAdapter(final Context context, final OnItemClickListener clickListener,
                           final OnCreateContextMenuListener menuListener, final Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn because the new playlist may differ in size, order and current
        // track.
        notifyDataSetChanged();
    }

    public AudioItem getItem(final int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new ViewHolder(inflater.inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final AudioItem item = getItem(position);
        // No null check is needed here: with a null playlist getItemCount is 0 and no row is
        // bound.
        final boolean current = playlist.getCurrentIndex() == position;
        holder.itemView.setActivated(current);
        // Bold and normal are both set explicitly because a recycled holder may still carry the
        // style of the row it showed before.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Only the current row gets the mark. For a current track titled "Intro" while paused, the
        // text is the paused mark, a space, then "Intro"; other rows show the bare title.
        holder.title.setText(current ? stateMark(playlist.playbackState) + item.title : item.title);
        holder.description.setText(item.description);
    }

    private static String stateMark(final AudioService.PlayerState state) {
        if (state == AudioService.PlayerState.Playing) {
            return "\u25B6 ";
        } else if (state == AudioService.PlayerState.Paused) {
            return "\u275A\u275A ";
        } else if (state == AudioService.PlayerState.Preparing) {
            return "\u2026 ";
        }
        // Any other state, null included, gets no mark, so the current row is only activated and
        // bold.
        return "";
    }

    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(final View itemView) {
            super(itemView);
            title = itemView.findViewById(android.R.id.text1);
            description = itemView.findViewById(android.R.id.text2);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View view) {
            // The position is read at click time, so it follows moves made since the row was
            // bound.
            clickListener.onItemClick(getAdapterPosition());
        }

        /**
         * The activity adds its entries first; then come the actions its onContextItemSelected
         * handles, with the action as group id and the row position as item id. Downloads are
         * offered only for remote files, since a live stream has no end.
         */
        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View view,
                                        final ContextMenu.ContextMenuInfo menuInfo) {
            final int position = getAdapterPosition();
            final AudioItem item = getItem(position);
            // A position with no item, for example with no playlist, gets no menu entries at all.
            if (item == null) {
                return;
            }
            menuListener.onCreateContextMenu(menu, position);
            if (item.isRemote() && !item.type.isLive()) {
                menu.add(11, position, ContextMenu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, ContextMenu.NONE, R.string.audio_context_menu_download);
                menu.add(13, position, ContextMenu.NONE, R.string.audio_context_menu_cancel_download);
            }
            // The play, pause, stop, reset and delete-download actions are added for every track,
            // remote or not.
            menu.add(14, position, ContextMenu.NONE, R.string.audio_context_menu_play);
            menu.add(16, position, ContextMenu.NONE, R.string.audio_context_menu_pause);
            menu.add(17, position, ContextMenu.NONE, R.string.audio_context_menu_stop);
            menu.add(18, position, ContextMenu.NONE, R.string.audio_context_menu_reset);
            menu.add(19, position, ContextMenu.NONE, R.string.audio_context_menu_delete_download);
        }
    }
}
