package com.drarivex.rnaitsong;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one Playlist through a single MediaPlayer. The activity binds it with the
 * START action and drives it with started-service intents (PLAY, PAUSE, STOP, PREVIOUS, NEXT).
 * Every change is told through local broadcasts, and the playlist's current index and playback
 * state are kept in step with the player.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /**
     * The running instance, so the playlist manager can hand over a playlist it has loaded.
     * Volatile because the manager calls in from its worker thread.
     */
    private static volatile AudioService instance;

    public int startIndex;
    private boolean autoStart;
    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer mediaPlayer;
    private AudioItem currentItem;
    private String title = "";
    private String requestTitle;
    private boolean streaming;
    /**
     * A PLAY request for a playlist the service does not hold yet; played once that playlist
     * arrives through onPlaylistLoaded or onPlaylistExpanded.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private LocalBroadcastManager localBroadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public String getPlayAction() {
        return "com.drarivex.rnaitsong.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.drarivex.rnaitsong.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.drarivex.rnaitsong.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.drarivex.rnaitsong.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.drarivex.rnaitsong.audio.action.NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        // A playlist hand-over still queued must not start a player in a dead service.
        handler.removeCallbacksAndMessages(null);
        releaseTrack();
        if (playlist != null) {
            playlist.playbackState = PlayerState.Stopped;
        }
        state = PlayerState.Stopped;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /**
     * START only binds, so it and unknown actions are ignored here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            handlePlay(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            move(false);
        } else if (getNextAction().equals(action)) {
            move(true);
        }
        return START_NOT_STICKY;
    }

    /**
     * A PLAY naming a playlist the service does not hold sends the load intent and waits for that
     * playlist; otherwise the track is played at once.
     */
    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra("com.drarivex.rnaitsong.extra.TRACK_INDEX", -1);
        requestTitle = intent.getStringExtra("com.drarivex.rnaitsong.extra.TITLE");
        String playlistId = intent.getStringExtra("com.drarivex.rnaitsong.extra.PLAYLIST_ID");
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            PendingIntent loadIntent = intent.getParcelableExtra(
                    "com.drarivex.rnaitsong.extra.PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                    broadcastError(getString(R.string.error_no_playlist));
                }
            }
            return;
        }
        play(index);
    }

    static void onPlaylistLoaded(Playlist loaded) {
        deliverPlaylist(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        deliverPlaylist(expanded);
    }

    /**
     * Called from the playlist manager's worker thread, so the hand-over runs on the main thread.
     */
    private static void deliverPlaylist(final Playlist list) {
        final AudioService service = instance;
        if (service == null || list == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                if (service.pendingPlaylistId != null && service.pendingPlaylistId.equals(list.playlistId)) {
                    int index = service.pendingIndex;
                    service.pendingPlaylistId = null;
                    service.pendingIndex = -1;
                    service.setPlaylist(list);
                    service.play(index);
                }
            }
        });
    }

    /**
     * Index -1 means the playlist's current track, or the first in play order when there is none.
     * The paused current track resumes where it was; a track already starting or playing goes on.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            if (playlist.getCurrentIndex() == -1) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
            }
            index = playlist.getCurrentIndex();
        }
        if (!playlist.isPlayable(index)) {
            return;
        }
        if (state != PlayerState.Stopped && index == playlist.getCurrentIndex()
                && AudioItem.isSame(playlist.getItem(index), currentItem)) {
            if (state == PlayerState.Paused) {
                mediaPlayer.start();
                setState(PlayerState.Playing);
                broadcastText(title);
            }
            return;
        }
        startTrack(index);
    }

    /**
     * Releases any track and prepares the one at index. Assets come from the playlist's folder,
     * remote tracks from the shared cache's file when it holds one, else they are streamed.
     */
    private void startTrack(int index) {
        releaseTrack();
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        currentItem = item;
        if (item.title != null && item.title.length() > 0) {
            title = item.title;
        } else {
            title = requestTitle != null && requestTitle.length() > 0 ? requestTitle : item.uri;
        }
        broadcastTrack(index);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (item.type == AudioItem.Type.ASSET) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else if (item.type == AudioItem.Type.REMOTE) {
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                String path = cache != null && cache.isCached(item.uri) ? cache.getCachePath(item.uri) : "";
                if (path.length() > 0 && new File(path).exists()) {
                    mediaPlayer.setDataSource(path);
                } else {
                    streaming = true;
                    mediaPlayer.setDataSource(item.uri);
                }
            } else {
                // LIVE is a url and always streamed; FILE is a local path.
                streaming = item.type == AudioItem.Type.LIVE;
                mediaPlayer.setDataSource(item.uri);
            }
            // Set before prepareAsync, so a prepared callback always finds Preparing.
            setState(PlayerState.Preparing);
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != mediaPlayer) {
            return;
        }
        mp.start();
        setState(PlayerState.Playing);
        broadcastText(title);
    }

    /**
     * Moves on by the repeat mode and shuffle order; at the end of the list playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != mediaPlayer) {
            return;
        }
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == mediaPlayer) {
            fail();
        }
        // Handled, so no completion follows.
        return true;
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            mediaPlayer.pause();
            setState(PlayerState.Paused);
        }
    }

    /**
     * Releases the track (position 0, title cleared) and drops a play request still waiting for
     * its playlist.
     */
    private void stop() {
        pendingPlaylistId = null;
        pendingIndex = -1;
        releaseTrack();
        setState(PlayerState.Stopped);
        stopSelf();
    }

    /**
     * With a track under way the next or previous one is started (an unplayable one ends in an
     * error); otherwise only the current index moves.
     */
    private void move(boolean forward) {
        if (playlist == null) {
            return;
        }
        boolean moved = forward ? playlist.advance(Playlist.AdvanceReason.MANUAL) : playlist.previous();
        if (!moved) {
            return;
        }
        int index = playlist.getCurrentIndex();
        if (state != PlayerState.Stopped) {
            startTrack(index);
        } else {
            broadcastTrack(index);
        }
    }

    /**
     * The message names the track, so it is built before the release clears the title.
     */
    private void fail() {
        String message = getString(R.string.error_unable_to_start_audio_service)
                + (title.length() > 0 ? ": " + title : "");
        releaseTrack();
        setState(PlayerState.Stopped);
        broadcastError(message);
    }

    private void releaseTrack() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        title = "";
        streaming = false;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcast(new Intent("com.drarivex.rnaitsong.broadcast.STATE_CHANGED")
                .putExtra("com.drarivex.rnaitsong.extra.STATE", newState.name())
                .putExtra("com.drarivex.rnaitsong.extra.PLAYER_TYPE", 0));
    }

    private void broadcastText(String text) {
        broadcast(new Intent("com.drarivex.rnaitsong.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.drarivex.rnaitsong.extra.NOW_PLAYING_TEXT", text));
    }

    private void broadcastTrack(int index) {
        broadcast(new Intent("com.drarivex.rnaitsong.broadcast.TRACK_CHANGED")
                .putExtra("com.drarivex.rnaitsong.extra.TRACK_INDEX", index));
    }

    private void broadcastError(String message) {
        broadcast(new Intent("com.drarivex.rnaitsong.broadcast.ERROR")
                .putExtra("com.drarivex.rnaitsong.extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }

    public PlayerState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The track under way keeps playing; with auto start on, startIndex is played.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoStart && playlist != null) {
            play(startIndex);
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * -1 before any track; 0 while preparing or after a stop.
     */
    public int getPosition() {
        if (hasTrack()) {
            return mediaPlayer.getCurrentPosition();
        }
        return currentItem != null ? 0 : -1;
    }

    public int getDuration() {
        return hasTrack() ? mediaPlayer.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPlayingNow() {
        return hasTrack() && mediaPlayer.isPlaying();
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean hasTrack() {
        return mediaPlayer != null && (state == PlayerState.Playing || state == PlayerState.Paused);
    }

    public boolean isStreaming() {
        return streaming;
    }

    public String getTitle() {
        return title;
    }

    public void seekTo(int ms) {
        if (hasTrack()) {
            mediaPlayer.seekTo(ms);
            broadcast(new Intent("com.drarivex.rnaitsong.broadcast.POSITION_CHANGED")
                    .putExtra("com.drarivex.rnaitsong.extra.SEEK_POSITION", ms));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The track being played, or the playlist's current one when nothing is under way.
     */
    public AudioItem getCurrentItem() {
        if (state != PlayerState.Stopped) {
            return currentItem;
        }
        return playlist != null ? playlist.getCurrent() : null;
    }
}
