/*
 * Adapts a Playlist to RecyclerView rows and reads each row's download state from the shared cache
 * index through AudioCacheService every time a row is bound or its menu is built. A local
 * broadcast receiver is registered only while the adapter is attached to a RecyclerView, and it
 * redraws the rows on cache broadcasts; setPlaylist redraws them in the same way. Taps and menu
 * creation go to the two listeners with the holder's position at the moment of the event.
 */
package com.mivorio.dev546104.app966849;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The track list of an audio screen. Each row shows a track's title, its description or the state
 * of its download, and whether it plays; a tap plays it, and a long press opens its context menu,
 * to which the adapter adds the download and playback entries, groups 11 to 19, with the row's
 * position as the item id. Rows follow the offline cache as its states change.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface TrackClickListener {
        void onTrackClicked(int position);
    }

    /**
     * The adapter calls this before it adds its own entries, so the screen's items come first in
     * the menu.
     */
    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /** The index file of the cache that the screens share. */
    private static final String CACHE_FILE = "audio_cache.dat";

    private final Context context;
    private final TrackClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Inflated for every row, so the layout must hold the row_title, row_detail and row_icon views
     * that onBindViewHolder looks up.
     */
    private final int rowLayout;
    /**
     * May be null; getItem and getItemCount then report no rows, and setPlaylist can swap it at
     * any time.
     */
    private Playlist playlist;

    /** Redraws the rows when the offline cache changes the state of an item. */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's extras are not read, so every row is rebound, not just the one whose
            // state changed.
            notifyDataSetChanged();
        }
    };

    public PlaylistAdapter(Context context, TrackClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Shows another playlist, or none. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** @return the track at the position, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Listens for both the status-change and deleted actions. Registering here and
        // unregistering on detach keeps the receiver live only while a list shows the adapter.
        IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app966849.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.mivorio.dev546104.app966849.AudioCache.broadcast.DELETED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // ViewHolder is abstract, hence the empty anonymous subclass.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(
                LayoutInflater.from(context).inflate(rowLayout, parent, false)) {
        };
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, not when the holder is made, because a holder
                // is reused for other rows.
                clickListener.onTrackClicked(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                int position = holder.getAdapterPosition();
                menuListener.onCreateTrackContextMenu(menu, position);
                // Runs after the listener, so the download and playback entries follow the
                // screen's own entries.
                addTrackEntries(menu, position);
            }
        });
        return holder;
    }

    /** The cache record of the track, or an empty one. */
    private static CacheItem cacheItem(AudioItem item) {
        // When the cache is not loaded, the row reads as the empty record, with no download text.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        return cache != null ? cache.getItem(item.uri) : CacheItem.empty();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // Only the current row takes the playlist's shared playbackState; every other row ignores
        // it.
        boolean current = playlist.isCurrent(position);
        AudioService.PlaybackState state = playlist.playbackState;
        ((TextView) holder.itemView.findViewById(R.id.row_title)).setText(
                TextUtils.isEmpty(item.title) ? item.uri : item.title);
        CacheItem cached = cacheItem(item);
        // A pinned track reads as downloaded whatever its state. Otherwise cacheStateText picks
        // the text; for example DOWNLOADING gives the downloading string, while a state with no
        // text gives 0 and the description shows instead.
        int cacheText = cached.pinned ? R.string.audio_cache_downloaded : cacheStateText(cached.state);
        ((TextView) holder.itemView.findViewById(R.id.row_detail)).setText(
                cacheText != 0 ? context.getString(cacheText) : item.description);
        ImageView icon = (ImageView) holder.itemView.findViewById(R.id.row_icon);
        // For example, the current row while Paused gets the pause icon. A row that is not
        // current, or the current row while Stopped, gets ic_entry.
        icon.setImageResource(current && state == AudioService.PlaybackState.Playing ? android.R.drawable.ic_media_play
                : current && state == AudioService.PlaybackState.Paused ? android.R.drawable.ic_media_pause
                : R.drawable.ic_entry);
        // Marks the current row so that selector backgrounds and icons can highlight it.
        holder.itemView.setSelected(current);
        icon.setSelected(current);
    }

    private static int cacheStateText(CacheItem.CacheState state) {
        switch (state) {
            case QUEUED:
                return R.string.audio_cache_queued;
            case DOWNLOADING:
                return R.string.audio_cache_downloading;
            case CANCELLED:
                return R.string.audio_cache_cancelled;
            case ERROR:
                return R.string.audio_cache_error;
            default:
                // 0 means the state has no text of its own.
                return 0;
        }
    }

    /** The download and playback entries that fit the track's state. */
    private void addTrackEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        CacheItem cached = cacheItem(item);
        // A queued track counts as downloading, so it is offered Cancel rather than a second
        // download.
        boolean downloading = cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING;
        if (item.isDownloadable() && !item.type.isLive() && !cached.pinned && !downloading) {
            menu.add(11, position, 0, R.string.audio_context_menu_play_and_cache);
            menu.add(12, position, 0, R.string.audio_context_menu_cache);
        }
        if (downloading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_cache);
        }
        // Rows other than the current one are treated as Stopped, so they are offered Play.
        AudioService.PlaybackState state = playlist.isCurrent(position) ? playlist.playbackState
                : AudioService.PlaybackState.Stopped;
        // Worked case: the current track is Paused and pinned. It gets Resume (15), no Pause, Stop
        // (17), Rewind (18) because it is not Stopped, and Uncache (19).
        if (state == AudioService.PlaybackState.Paused) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        } else if (state != AudioService.PlaybackState.Playing) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (state == AudioService.PlaybackState.Playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Rewind also appears for a stopped track whose cache record holds saved progress.
        if (state != AudioService.PlaybackState.Stopped || cached.progress > 0) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        if (cached.pinned) {
            menu.add(19, position, 0, R.string.audio_context_menu_uncache);
        }
    }
}
