/*
 * Plays a list of audio tracks and shows its transport controls: play, pause, previous, next, a
 * seek bar, and shuffle and repeat indicators. Playback runs in a bound AudioService, and an
 * AudioCacheService keeps downloaded copies of tracks. onStart binds both services and registers
 * three local-broadcast receivers, and onStop saves the playlist, unbinds the services and
 * unregisters the receivers. The playlist is either built from resource arrays in onCreate or
 * loaded and expanded through Audio555639_PlaylistManager; the manager's broadcasts replace the
 * playlist field and sync it with the service's list. Shuffle and repeat modes persist in shared
 * preferences and are pushed to both this playlist and the service's list. Long-pressing a row
 * offers sound, share, track info and cache actions; setting a sound goes through the
 * write-settings and storage permission steps, with the request kept in two pending fields between
 * steps.
 */
package com.drarivex.rnaitsong;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ObjectsCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * User interface and controller for playing audio files from a specified list.
 */
public class Audio555639 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnCreateContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares it; isParentReachable asks it whether the
     * parent for the "material" style can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Position of this class in the activity_000_classes array, found once in onCreate. It stays
     * -1 when no entry matches, and ActivityNames.getName receives it to build the fallback share
     * text.
     */
    int activityIndex = -1;
    private int toolbarColor;
    /**
     * Menu group of a sound request that is waiting on a permission answer: 1 ringtone, 2
     * notification, 3 alarm, and -1 when nothing waits. It doubles as the request code passed to
     * requestPermissions, so onRequestPermissionsResult can tell which sound type to set.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist row index that belongs to pendingPermissionRequest. Both are set together, and
     * every answer path, whether granted, refused or cancelled, puts both back to -1.
     */
    private int pendingPermissionValue = -1;
    /**
     * Last text handed to setTrackTitleText, kept even when the view is missing so that
     * onSaveInstanceState can save it and onCreate can show it again. Several places compare it
     * with the no_track string to decide whether the title may be replaced.
     */
    private String statusText;
    private StreamType streamType = StreamType.STREAM;
    private Toast toast = null;
    /**
     * Colour for active controls; inactiveColor is the colour for indicators in their off state.
     * applyThemeColors replaces both from the toolbar theme or the toolbar swatch before they are
     * used for tinting.
     */
    private int defaultColor = -536870913;
    private int inactiveColor = -536870913;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * playerBound turns true in onServiceConnected, and playerBinding turns true as soon as
     * bindService is called. onStart binds only when both are false and onStop unbinds when either
     * is true, so a bind that was requested but has not yet connected is still undone.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    /**
     * Controls whether to display the Share option.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean statusVisible = false;
    private final Handler uiHandler = new Handler();
    private View trackInfoView;
    private int displayRotation = -1;
    /**
     * Row to play once both the service and the playlist exist, taken from the launching intent's
     * AutoPlayTrack extra; -1 means none. Whichever of onServiceConnected and refreshPlaylistView
     * first runs with both ready consumes it and sets it back to -1.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when startProgressUpdates runs before the options menu holds a refresh item;
     * onCreateOptionsMenu then shows the spinner. It is saved across recreation, so a running
     * expansion keeps its spinner after a rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set only when the playlist comes from
     * a saved file, because refresh re-expands that file.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    /**
     * The fields from showingTrackInfo to trackInfoShoutcast hold the track info dialog's state.
     * onSaveInstanceState writes them and onCreate reads them back, so dialog 2 can show the same
     * texts and scroll position after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched. When it is non-null while dialog 3 is prepared, the
     * lookup starts. It is parcelled into the saved state, so a lookup interrupted by recreation
     * runs again when the dialog is prepared anew.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTask;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Stream URI that isNewTrackUrl refuses, so that stream's metadata is not fetched again. It is
     * saved and restored with the instance state. Because it is volatile, a read always sees the
     * latest write from any thread.
     */
    volatile String lastBadUrl;
    /**
     * True when a saved playlist file exists. It decides whether onRestart reloads or re-expands
     * the playlist and whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 plays as soon as the service and the playlist are both ready. It is
     * cleared once that check has run.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    /**
     * onStart registers each of the three receivers on the local broadcast manager only while the
     * field is null, and onStop unregisters and nulls them, so each receiver is registered at most
     * once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Runs when the player service binding completes. It stores the service, refreshes the
     * controls, then reconciles the playlists. If the service already holds a non-empty list that
     * matches this one, the activity adopts the service's instance, so both share one current
     * index and shuffle order. If the service holds nothing, it is given this activity's list. A
     * non-empty service list that does not match is left alone, so playback of another list goes
     * on.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference whose get() may yield null. The null checks that
            // follow allow for that, and playerBound is set either way.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            playerBound = true;
            updatePlayerUi();
            // Returning to a paused track of this list starts the blinking time display at once,
            // so the pause is visible without waiting for a new state broadcast.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startStatusBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.matches(serviceList)) {
                        // Replace the playlist loaded from intent with the one in service
                        playlist = serviceList;
                        // Every hand-over of a playlist to the service in this class is followed
                        // by the same two resets: startIndex back to 0 and auto start off.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // The explicit row from the launching intent takes precedence over
                // pendingAutoPlay. Both are cleared once used, so a reconnect after a later onStop
                // and onStart does not restart playback.
                if (autoPlayTrack >= 0) {
                    Audio555639.this.playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    // Start the first track
                    Audio555639.this.playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // The modes are refreshed last because getShuffleModeOrDefault and
            // getRepeatModeOrDefault may fall back to the playlist or the service set just above.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            playerBound = false;
        }
    };
    /**
     * Runs when the cache service binding completes. It points the service at the shared cache
     * file, merges any per-activity cache file into it, and then starts a PlaylistCacheTask that
     * checks each row's cache entry against the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Three cases. When no cache file is open yet, the shared file is selected with true.
            // When another file is open, it is saved, unregistered and replaced, with false. When
            // there is no cache map at all, the shared file is selected with false. When the
            // shared file is already current, nothing changes.
            if (audioCacheService.cacheMap != null) {
                if (!"audio_cache.dat".equals(audioCacheService.currentFilename)) {
                    if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0) {
                        audioCacheService.selectCache("audio_cache.dat", true);
                    } else {
                        // Save the cache that is open before switching to the shared one
                        audioCacheService.startSaver(audioCacheService.currentFilename, audioCacheService.cacheMap);
                        AudioCacheService.registerCache(audioCacheService.currentFilename, null);
                        audioCacheService.selectCache("audio_cache.dat", false);
                    }
                }
            } else {
                audioCacheService.selectCache("audio_cache.dat", false);
            }
            // When the per-activity cache file is known and is not the current one,
            // AudioCacheLoader is asked to merge it into the open cache and delete it, so its
            // entries are kept in the shared file.
            if (!AudioCacheService.isNotFound(audioCacheService, "Audio555639_cache.dat")
                    && !"Audio555639_cache.dat".equals(audioCacheService.currentFilename)) {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.drarivex.rnaitsong.extra.FILENAME", "Audio555639_cache.dat");
                intent.putExtra("com.drarivex.rnaitsong.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
            // A new task starts on every connection, which happens once per onStart; onStop
            // cancels the running task.
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio555639.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheConnectionHolder = null;
        }
    };
    private CacheStatusListener audioCacheConnectionHolder;
    /**
     * Each tick flips the current time view between visible and invisible, which makes the time
     * blink while playback is paused. startStatusBlink posts the first tick, and hideStatusText
     * cancels the blinker and leaves the view visible.
     */
    private StatusBlinker statusBlinker = new StatusBlinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
                statusVisible = !statusVisible;
            }
        }
    });
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refreshes the seek bar and the current time from the service, then reposts itself after 1000
     * ms for as long as the service reports playing. The chain therefore ends by itself once
     * playback pauses or stops. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Called from PlaylistCacheTask on a background thread. It returns true only when the cache
     * service is bound and the path names an existing file, so a null or empty path counts as
     * absent.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for toast messages. Any other type throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int type) {
        int messageId = R.string.alarm_sound;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(messageId);
    }

    /**
     * Records the text in statusText before touching the view, so the text survives in the saved
     * state even when the layout is not ready. The view is looked up again when null, because
     * onStop and playTrackAt clear the cached reference.
     */
    private void setTrackTitleText(String s) {
        statusText = s;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Uses the same lazy lookup as setTrackTitleText and does nothing when the layout has no
     * time_total view.
     */
    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from this activity's resource
     * arrays and to save it to the JSON file afterwards. Before the intent is sent, the manager is
     * given an empty playlist with this activity's key and current modes through
     * setCurrentPlaylist. The result arrives in PlaylistManagerReceiver as PLAYLIST_EXPANDED or
     * ERROR, and either one stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.drarivex.rnaitsong.Audio555639.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio555639_PlaylistManager.class);

        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.key = "Audio555639/playlist_998484_683406_555639";
        playlistBuilder.sourceType = Playlist.Source.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleModeOrDefault();
        playlistBuilder.repeatMode = getRepeatModeOrDefault();
        playlistBuilder.ownerClass = getClass().getName();
        Audio555639_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.drarivex.rnaitsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio555639_track_files);
        intent.putExtra("com.drarivex.rnaitsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio555639_track_titles);
        intent.putExtra("com.drarivex.rnaitsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio555639_track_descriptions);
        intent.putExtra("com.drarivex.rnaitsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio555639_track_types);
        intent.putExtra("com.drarivex.rnaitsong.PlaylistManager.extra.FILENAME", "Audio555639_playlist.json");
        intent.putExtra("com.drarivex.rnaitsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startProgressUpdates();
    }

    /**
     * Builds the share text for a track. With a title, the artist, album and year are added in
     * parentheses, and empty ones are skipped. For example, title Song, artist Ann and year 1999
     * give "Song (Ann, 1999)", and the URL is appended when showUrl allows it. Without a title,
     * the URI alone is used. The result always passes through the listening_to format, so a null
     * item gives that format applied to an empty string.
     */
    private String describeTrack(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                message = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    message += " (";
                    if (hasArtist) {
                        message += artist;
                        if (hasAlbum) {
                            message += ", " + album;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasAlbum) {
                        message += album;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                }

                if (item.showUrl()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            } else {
                message = item.uri;
                if (message == null || message.length() <= 0) {
                    message = "";
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * The checks run in order, and each failure shows a toast and stops: storage is mounted, a
     * playlist exists, the index is valid, the item is not a live stream, and the device has a
     * phone radio when the type is ringtone. Only then does SetRingtoneService receive the item,
     * the playlist folder and the type. Its answer comes back as a local broadcast to
     * SetRingtoneReceiver.
     */
    private void setRingtoneFromTrack(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.drarivex.rnaitsong.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.drarivex.rnaitsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.drarivex.rnaitsong.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Creates the adapter on first use, otherwise gives it the new playlist, and scrolls back to
     * the saved row. It then consumes autoPlayTrack, or track 0 when pendingAutoPlay is set. It
     * plays only when the service is playing now, or is paused on a different list. For example,
     * with the service paused on another list and autoPlayTrack 2, row 2 of this list starts. A
     * service that is neither playing nor paused is not started from here.
     */
    private void refreshPlaylistView() {
        RecyclerView.Adapter adapter;

        if (recyclerView == null) {
            return;
        }
        adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Without both a playlist and a service, nothing is consumed, so autoPlayTrack and
        // pendingAutoPlay wait for onServiceConnected.
        if (playlist != null && audioService != null) {
            Playlist serviceList;

            if (autoPlayTrack >= 0) {
                serviceList = audioService.getPlaylist();
                boolean listChanged = !playlist.matches(serviceList);
                if (audioService.isPlayingNow() || (audioService.isPaused() && listChanged)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingAutoPlay) {
                    return;
                }
                serviceList = audioService.getPlaylist();
                boolean listChanged = !playlist.matches(serviceList);
                if (audioService.isPlayingNow() || (audioService.isPaused() && listChanged)) {
                    playTrackAt(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Uses a fixed file name that is not tied to this class, so the stored shuffle and repeat
     * modes are read by any code that opens the same name.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.drarivex.rnaitsong.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Fallback chain: the stored preference, then this playlist's mode, then the service's mode,
     * then OFF. The preference read returns OFF when the key was never written, so the later steps
     * are reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same chain as getRepeatModeOrDefault, with SEQUENTIAL as both the stored default and the
     * final fallback.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException when the stored string is not the name of a
     * constant.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences preferences = getPlayerPreferences();
        return preferences != null ? Playlist.RepeatMode.valueOf(
                preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences preferences = getPlayerPreferences();
        return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * getPreferences keys the file by this activity's class name, so the saved row belongs to this
     * screen only. When nothing was saved, the list scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences firstVisiblePositionPref = getPreferences(Context.MODE_PRIVATE);
        if (firstVisiblePositionPref != null) {
            int index = firstVisiblePositionPref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible (-1), together with
     * the playlist's playback state and current index. commit writes synchronously, so the values
     * are stored before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences firstVisiblePositionPref = getPreferences(Context.MODE_PRIVATE);
            if (firstVisiblePositionPref != null) {
                SharedPreferences.Editor editor = firstVisiblePositionPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // Current player state and track
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Guards most UI updates: service broadcasts and seek bar changes are applied only when the
     * service holds a list that matches this activity's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 there is no runtime grant for writing system settings, so the check
     * passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * PHONE_TYPE_NONE marks a device without a phone radio. A missing TelephonyManager counts as a
     * phone, so the ringtone entry stays offered in that case.
     */
    private boolean isCellularPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The running flag keeps a second call from posting a second chain of ticks.
     */
    private void startStatusBlink() {
        if (statusBlinker != null) {
            if (!statusBlinker.running) {
                statusBlinker.handler.postDelayed(statusBlinker.tick, statusBlinker.intervalMillis);
                statusBlinker.running = true;
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        boolean isMounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            isMounted = true;
        }
        return isMounted;
    }

    /**
     * Shows a spinner as the refresh item's action view. When the options menu does not exist yet,
     * the request is remembered in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void startProgressUpdates() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner and drops any remembered request.
     */
    private void stopProgressUpdates() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Sets the playlist's current index first, so the row highlight moves even when nothing can
     * play. Without an adapter item or a bound service, it stops there. Otherwise it hands the
     * playlist to the service and sends the play action with the row index through startService,
     * which keeps the service running after the activity unbinds. Clearing trackTitleView makes
     * updatePlayerUi take the title from the service. When the service is not bound yet, the same
     * intent is used to bind, and onServiceConnected then refreshes the controls.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(index) : null;
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoStart(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, Audio555639.this,
                audioService.getClass());
        intent.putExtra("com.drarivex.rnaitsong.extra.TRACK_INDEX", index);
        startService(intent);
        trackTitleView = null;
        if (!playerBound) {
            playerBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlayerUi();
        }
    }

    /**
     * Draws the controls in one of two states. When the service is missing or holds another list,
     * the controls go back to 0:00, the no_track title and the play button, and the rows are
     * repainted. Otherwise the seek bar is enabled with the track's duration as its maximum, the
     * times are filled in, the progress updater starts when playing, and a drag listener is
     * attached. The seek bar is looked up each time because onStop clears it.
     */
    private void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                hideStatusText();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only when no title view is cached, no text
                // was set, or the text is still no_track. An error or now-playing text set by a
                // broadcast is therefore not overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(
                        getString(R.string.no_track))) {
                    // Text to display in status
                    setTrackTitleText(audioService.getTitle());
                }

                int progress = audioService.getPosition();
                String nowStr = "0:00";
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    nowStr = TimeFormatter.format(progress);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(nowStr);

                // A duration of -1 leaves the total at 0:00.
                String totalStr = "0:00";
                progress = audioService.getDuration();
                if (progress != -1) {
                    totalStr = TimeFormatter.format(progress);
                }
                setTotalTimeText(totalStr);

                // Trigger updater callback on timeline progress changes.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Trigger callback on drag/seek
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                    // Empty.
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                    // Empty.
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The intent carries only the file name. The playlist itself reaches the manager through
     * setCurrentPlaylist, which is called before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.drarivex.rnaitsong.Audio555639.PlaylistManager.action.SAVE", null, this,
                Audio555639_PlaylistManager.class);
        intent.putExtra("com.drarivex.rnaitsong.PlaylistManager.extra.FILENAME", "Audio555639_playlist.json");

        Audio555639_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Repaints both indicators from the stored modes. It is used after a new playlist or service
     * arrives.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleModeOrDefault());
        updateRepeatIndicator(getRepeatModeOrDefault());
    }

    /**
     * Does nothing until the time view has been looked up, because there is then no blink to stop.
     */
    private void hideStatusText() {
        if (statusBlinker != null && currentTimeView != null) {
            statusBlinker.cancel();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // PlaylistAdapter.OnItemClickListener

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    // View.OnClickListener

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio555639.this,
                            audioService.getClass());
                    // Play resumes at this playlist's current row, or at row 0 without a playlist.
                    // PLAYER_TYPE 0 is the same value onStart binds with.
                    intent.putExtra("com.drarivex.rnaitsong.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.drarivex.rnaitsong.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getPauseAction(), null, Audio555639.this,
                                    audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio555639.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            Audio555639.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Audio555639.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                    );
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    // PlaylistAdapter.OnCreateContextMenuListener

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, position, ContextMenu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && isCellularPhone()) {
            menu.add(1, position, ContextMenu.NONE,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(2, position, ContextMenu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, position, ContextMenu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, position, ContextMenu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" style name.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio555639_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Request codes 1 to 3 are the menu groups stored in pendingPermissionRequest, and a grant
     * sets the matching sound for the remembered row. Whatever the code or the answer, the pending
     * pair is cleared at the end.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionValue = -1;
    }

    /**
     * Records the pending request, then checks for storage write permission. Without it, either a
     * rationale dialog is shown first or the permission is requested at once; the answer arrives
     * in onRequestPermissionsResult with the group as the request code. When the permission is
     * already granted, the sound is set directly and the pending pair is cleared.
     */
    private void setRingtoneWithPermission(int permission, final int index) {
        pendingPermissionRequest = permission;
        pendingPermissionValue = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // showPermissionDialog attaches this listener to both buttons, so which decides
                // the outcome: only the positive button goes on to the request.
                DialogInterface.OnClickListener positiveListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Continue with permission request
                                        ActivityCompat.requestPermissions(Audio555639.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionRequest
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionValue = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionValue = -1;
                            }
                        };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        positiveListener, cancelListener
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permission);
            }
            return;
        }

        switch (permission) {
            case 1:
                setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionValue = -1;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Code 50 is the settings screen opened by requestWriteSettingsPermission. Its result code is
     * not used; canWriteSettings is asked again instead. On success the stored request goes on to
     * the storage permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionValue
                        != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionValue);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The item id is the row position set by onCreateContextMenu, and the group id picks the
     * action. An id of -1 or an unknown group goes to the superclass, and every handled group
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 set the ringtone, notification and alarm sounds. Permission to write
            // system settings comes first; when it is missing, the settings screen opens and the
            // request resumes in onActivityResult.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            // Share builds the same kind of text as the options menu share, but for the
            // long-pressed row.
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String message = describeTrack(audioItem);
                            if (message.length() == 0) {
                                // Default message
                                message = getString(R.string.listening_to,
                                        ActivityNames.getName(this, activityIndex));
                            }

                            // Build the share intent
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Track info stores the item and shows dialog 3. onPrepareDialog then starts the
            // lookup, which ends in showTrackInfo.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3); // Show "Getting Track Info" dialog
                    }
                }
                break;
            // Download and play accepts only remote items that are not live streams.
            case 11: {
                // Download and play
                if (playlist == null) {
                    break;
                }

                AudioItem remoteItem = playlist.getItem(index);
                if (remoteItem == null || !remoteItem.isRemote() || remoteItem.type.isLive()) {
                    break;
                }

                // A fresh request code for each PendingIntent keeps it from matching an earlier
                // one built with the same action and component. Extras are not part of that match,
                // and with flag 0 an earlier match would be returned with its old extras.
                int requestCode = IdGenerator.next();
                String title = remoteItem.title;
                Intent playIntent = new Intent("com.drarivex.rnaitsong.audio.action.PLAY", null, this,
                        AudioService.class);
                playIntent.putExtra("com.drarivex.rnaitsong.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.drarivex.rnaitsong.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                    playIntent.putExtra("com.drarivex.rnaitsong.extra.PLAYLIST_ID", playlist.playlistId);
                }
                playIntent.putExtra("com.drarivex.rnaitsong.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio555639_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.drarivex.rnaitsong.extra.TITLE", title);
                }
                // The play intent also carries a PendingIntent that loads this activity's saved
                // playlist file, next to the playlist id and the manager prefix.
                Intent loadIntent = Audio555639_PlaylistManager.createLoadIntent(this, "Audio555639_playlist.json");
                playIntent.putExtra("com.drarivex.rnaitsong.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                // A null PendingIntent stops here with a toast, before any download starts.
                if (playPendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG
                    ).show();
                    break;
                }

                // Start download
                if (audioCacheService != null) {
                    // A bound cache service receives the download and the play PendingIntent
                    // directly. Otherwise the same request goes to AudioCacheService as a DOWNLOAD
                    // intent with AUTOPLAY set.
                    audioCacheService.download(remoteItem.uri, false, true, playPendingIntent);
                } else {
                    Intent downloadIntent = new Intent(
                            "com.drarivex.rnaitsong.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class
                    );
                    downloadIntent.putExtra("com.drarivex.rnaitsong.extra.FROM_URI", remoteItem.uri);
                    downloadIntent.putExtra("com.drarivex.rnaitsong.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.drarivex.rnaitsong.extra.AUTOPLAY_INTENT", playPendingIntent);
                    startService(downloadIntent);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Download only: a bound service queues the URI, and an unbound one gets a DOWNLOAD
            // intent with AUTOPLAY false. Live streams and non-remote items are skipped.
            case 12: {
                // Download
                if (playlist == null) {
                    break;
                }
                AudioItem remoteItem = playlist.getItem(index);
                if (remoteItem != null && remoteItem.isRemote() && !remoteItem.type.isLive()) {
                    if (audioCacheService == null) {
                        Intent downloadIntent = new Intent(
                                "com.drarivex.rnaitsong.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class
                        );
                        downloadIntent.putExtra("com.drarivex.rnaitsong.extra.FROM_URI", remoteItem.uri);
                        downloadIntent.putExtra("com.drarivex.rnaitsong.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    } else {
                        audioCacheService.queueDownload(remoteItem.uri);
                    }
                }
                break;
            }
            // Cancel needs the bound cache service to read the status, and it is sent only when
            // the URI is QUEUED or DOWNLOADING. FileDownloader receives the URI, the current time
            // and the name of the open cache file.
            case 13: {
                // Cancel download
                if (playlist == null || audioCacheService == null) {
                    break;
                }
                AudioItem cachedItem = playlist.getItem(index);
                if (cachedItem != null) {
                    String uri = cachedItem.uri;
                    if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
                        CacheItem.Status status = audioCacheService.cacheMap.getStatus(uri);
                        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                            Intent cancelIntent = new Intent("com.drarivex.rnaitsong.FileDownloader.action.CANCEL",
                                    null, audioCacheService.getApplicationContext(), FileDownloader.class);
                            cancelIntent.putExtra("com.drarivex.rnaitsong.extra.FROM_URI", uri);
                            cancelIntent.putExtra("com.drarivex.rnaitsong.extra.TIMESTAMP",
                                    System.currentTimeMillis());
                            cancelIntent.putExtra("com.drarivex.rnaitsong.extra.AUDIO_CACHE_FILENAME",
                                    audioCacheService.currentFilename);
                            audioCacheService.startService(cancelIntent);
                        }
                    }
                }
                break;
            }
            // Both groups play the row.
            case 14:
            case 15:
                // Play
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service plays this list and the row is playable.
            case 16:
                // Pause
                if (audioService != null && playlist != null && playlist.matches(
                        audioService.getPlaylist()) && playlist.isPlayable(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent pauseIntent =
                            new Intent(audioService.getPauseAction(), null, Audio555639.this,
                                    audioService.getClass()
                            );
                    startService(pauseIntent);
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null && playlist.matches(
                        audioService.getPlaylist()) && playlist.isPlayable(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Audio555639.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Reset sets the cached size of the row's URI to 0. When the service plays this list
            // and the row is playable, it also seeks to 0. Without the cache service, a row of
            // another list is left unchanged and no repaint happens.
            case 18:
                // Reset
                boolean resetDone = false;
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                        }
                        resetDone = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(index), 0);
                        resetDone = true;
                    }
                    if (resetDone) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete goes to the bound cache service directly, or as a DELETE intent when the
            // service is unbound.
            case 19: {
                // Delete cached file
                if (playlist == null) {
                    break;
                }
                AudioItem cachedItem = playlist.getItem(index);
                if (cachedItem == null) {
                    break;
                }
                if (audioCacheService != null) {
                    audioCacheService.deleteCached(cachedItem.uri);
                } else {
                    Intent deleteIntent = new Intent(
                            "com.drarivex.rnaitsong.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.drarivex.rnaitsong.extra.FROM_URI", cachedItem.uri);
                    startService(deleteIntent);
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Records the pending request, then offers the system write-settings screen for this package;
     * the answer returns through onActivityResult with code 50. Refusing or cancelling the dialog
     * clears the pending pair.
     */
    private void requestWriteSettingsPermission(int permission, final int index) {
        pendingPermissionRequest = permission;
        pendingPermissionValue = index;
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Continue with permission request
                        Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.drarivex.rnaitsong"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionValue = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionValue = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                positiveListener, cancelListener
        );
    }

    /**
     * The same listener serves both buttons, so it has to switch on which.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Receives a lookup result from a task callback and applies it through uiHandler, which was
     * created with the activity on the main thread, so the work runs there. It closes dialog 3,
     * fills the trackInfo fields and then shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        this.pendingTask = null;
        this.pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // The empty metadata is compared by identity, so only the shared instance from
                    // ShoutcastMetadata.empty() counts as no result.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle =
                                    item.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Only a live stream has a server status; a file's metadata is its title.
                        trackInfoShoutcast = !item.type.isLive() ? "" :
                                getString(metadata.online != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline
                                ) + lineSeparator + getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners
                                ) + lineSeparator + getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners
                                ) + lineSeparator + getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners
                                ) + lineSeparator + getString(R.string.metadata_bitrate,
                                        metadata.bitrate
                                );
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank on this path, so
                    // updateTrackInfoViews keeps their rows hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new result starts at the top; only a restored dialog reuses a saved scroll
                    // position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio555639.this.showDialog(2);
                    isNewTrackUrl(item.uri);
                }
            });
        }
    }

    /**
     * Fills the track info dialog's rows from the trackInfo fields.
     */
    void updateTrackInfoViews() {
        // Each section, with its heading and divider, is shown only when its text is non-empty and
        // is set to GONE otherwise. An empty title shows the track_has_no_title text instead.
        // Every view is null-checked, so a layout that lacks one simply skips it.
        if (trackInfoView != null) {
            TextView view = trackInfoView.findViewById(R.id.title_text);
            if (view != null) {
                view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView =
                    trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView =
                    trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView includingScrollView =
                            trackInfoView.findViewById(R.id.scrollview);
                    if (includingScrollView != null) {
                        // The scroll is posted so that it runs after layout; before layout the
                        // scroll view has no content height and the position would be lost.
                        includingScrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                includingScrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Drops the track info dialog and its texts, so the next showDialog(2) builds it afresh.
     */
    void resetTrackInfoDialog() {
        // removeDialog drops the cached dialog, so the next showDialog(2) goes through
        // onCreateDialog and inflates a new view.
        removeDialog(2);
        trackInfoView = null;
        showingTrackInfo = false;
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Closes the "Getting track info" dialog once the lookup has answered.
     */
    void dismissTrackInfoLoading() {
        // Clears the lookup state before removing dialog 3, so its cancel listener finds no task
        // to cancel.
        pendingTask = null;
        pendingTrackItem = null;
        removeDialog(3);
    }

    /**
     * Returns false for a null URI and for the URI recorded in lastBadUrl. In dialog 3 a false
     * result skips the network lookup.
     */
    private boolean isNewTrackUrl(String uri) {
        return uri != null && !uri.equals(lastBadUrl);
    }

    /**
     * Applies the mode to this playlist and to the service's list, shuffling each one when the
     * mode turns on. It then repaints the indicator, stores the mode and shows the message.
     * Turning shuffle off leaves shuffleOrder in place; only the mode changes.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse the shuffled order of this activity's playlist when it fits
                boolean orderCopied = false;
                // The service list reuses this activity's order when its item list is null, empty
                // or the same size, so both lists play in the same order. For example, an order of
                // 10 entries is copied to a service list of 10 items, but a service list of 12
                // items is shuffled on its own.
                if (playlist != null && playlist.shuffleOrder != null && (serviceList.items == null
                        || serviceList.items.size() == 0
                        || playlist.shuffleOrder.size() == serviceList.items.size())) {
                    serviceList.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    orderCopied = true;
                }
                if (!orderCopied) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and on this playlist, repaints the indicator, stores the mode,
     * and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the track the service is on. When the
     * service's list differs field by field from this activity's list, newPlaylist is handed over
     * only if it matches the service's list. Its current index is then set to the service's
     * current item, found first by equals and then by a case-insensitive URI comparison. A
     * non-matching service list ends the method with no change. The service's playback state is
     * copied onto newPlaylist before the hand-over.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                Playlist current = playlist;
                boolean same = true;
                // Identical references count as the same, and a null current list counts as
                // different.
                if (current != serviceList) {
                    if (current instanceof Playlist) {
                        if (!ObjectsCompat.equals(serviceList.key, current.key)
                                || !ObjectsCompat.equals(serviceList.playlistId, current.playlistId)
                                || !ObjectsCompat.equals(serviceList.managerPrefix, current.managerPrefix)
                                || !ObjectsCompat.equals(serviceList.folder, current.folder)
                                || !ObjectsCompat.equals(serviceList.shuffleMode, current.shuffleMode)
                                || !ObjectsCompat.equals(serviceList.name, current.name)
                                || !ObjectsCompat.equals(serviceList.repeatMode, current.repeatMode)
                                || !ObjectsCompat.equals(serviceList.description, current.description)
                                || !ObjectsCompat.equals(serviceList.items, current.items)
                                || !ObjectsCompat.equals(serviceList.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist
                    int index = serviceList.getCurrentIndex();
                    // The service's own index is used only when the item at that index is the
                    // service's current item; otherwise the search below runs. Example: the
                    // service is on a.mp3 and the new list is b.mp3, A.MP3 with no item equal to
                    // it, so the URI pass finds index 1.
                    if (index == -1 || !AudioItem.isSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int loop = 0; loop < size; loop++) {
                                    if (currentItem.equals(newPlaylist.items.get(loop))) {
                                        index = loop;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int loop = 0; loop < size; loop++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(loop).uri)) {
                                            index = loop;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index left at -1 keeps newPlaylist's own current row.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Sets up the controls and the list, restores the saved dialog and status state, then obtains
     * the playlist. A saved file is loaded through the playlist manager; otherwise the playlist is
     * built from resource arrays and shown at once. While the manager is already loading, only the
     * flags are set, and the result arrives by broadcast once onStart has registered the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Text to display in the toolbar
        setToolbarTitle(R.string.Audio555639_activity_title);

        // setInflatedId(View.NO_ID) lets the inflated controls keep the id given in the
        // music_controls layout instead of taking a new one from the stub.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);

            View componentView = viewStub.inflate();
            if (componentView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Every transport button routes to onClick, and missing buttons are skipped.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);

        // If we know the recycler view item size won't change,
        // lock in size so RV can optimize performance
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this class in activity_000_classes by matching the package plus "." plus each
        // entry. For example, entry "Audio555639" matches
        // "com.drarivex.rnaitsong.Audio555639". If nothing matches, the index stays -1; it is
        // used for the default share text.
        if (activityIndex == -1) {
            String[] presetClasses = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String packageName = getPackageName() + ".";
            for (int loop = 0; loop < presetClasses.length; loop = loop + 1) {
                if (className.equals(packageName + presetClasses[loop])) {
                    activityIndex = loop;
                    break;
                }
            }
        }

        // True when the track info dialog was showing or a lookup was running. In that case the
        // playlist is loaded with a maximum age of 0 instead of one day.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Extras sent with the launching intent
        Intent eventIntent = getIntent();
        if (eventIntent != null) {
            // AutoPlayTrack defaults to -1, meaning there is no row to start.
            autoPlayTrack = eventIntent.getIntExtra("AutoPlayTrack", -1);
            eventIntent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // When the manager is idle, the presence of a saved file picks the source. Building from
        // resources needs no broadcast, so the view is refreshed at once.
        if (!Audio555639_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.key = "Audio555639/playlist_998484_683406_555639";
                playlistBuilder.loader = Playlist.Builder.Loader.DEFAULT;

                Resources resources = getResources();
                playlistBuilder.setTracks(resources.getStringArray(R.array.Audio555639_track_files),
                        resources.getStringArray(R.array.Audio555639_track_titles),
                        resources.getStringArray(R.array.Audio555639_track_descriptions),
                        resources.getStringArray(R.array.Audio555639_track_types)
                );

                playlistBuilder.sourceType = Playlist.Source.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleModeOrDefault();
                playlistBuilder.repeatMode = getRepeatModeOrDefault();
                playlistBuilder.ownerClass = getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // With saved state, the flags were already restored above, so they are recomputed only
            // on a fresh start.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.hasSavedPlaylist(this);
            }

            // A running expansion shows the spinner again, or the request is remembered until the
            // menu exists.
            if (Audio555639_PlaylistManager.isExpanding(this)) {
                startProgressUpdates();
            }
        }

        // Set up the device to control music streams in this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadInto(this, findViewById(R.id.contentAdLayout));
        Display displayDetails = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (displayDetails != null) {
            displayRotation = displayDetails.getRotation();
        }
        // -1 makes applyThemeColors take the colours from the toolbar theme; onToolbarSwatchReady
        // may replace them later.
        applyThemeColors(-1);
    }

    /**
     * Asks the manager to load the JSON file with the given maximum age. The answer is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver expand the
     * playlist from resources instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.drarivex.rnaitsong.Audio555639.PlaylistManager.action.LOAD", null, this,
                Audio555639_PlaylistManager.class);
        intent.putExtra("com.drarivex.rnaitsong.PlaylistManager.extra.FILENAME", "Audio555639_playlist.json");
        intent.putExtra("com.drarivex.rnaitsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The refresh item is kept only for a file-based playlist, and its reference is stored so
     * startProgressUpdates can put a spinner on it; a spinner requested earlier starts now.
     * Otherwise the item is removed and the reference cleared, so later spinner requests are only
     * remembered.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgressUpdates();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running track info lookup and drops the service reference; the unbinding was
     * already done in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share uses the service's now-playing title and URL first, then this playlist's current row
     * through describeTrack, then the activity name. Refresh saves the scroll row before
     * expanding, so refreshPlaylistView returns to that row when the expanded list arrives. The
     * repeat options count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            case R.id.share:
                // Share what is playing
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrent());
                }

                if (message.length() == 0) {
                    // Default message
                    message = getString(R.string.listening_to, ActivityNames.getName(this, activityIndex));
                }

                // Build and send the share intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                itemHandled = true;
                break;
            case R.id.stop:
                // Stop
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio555639.this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                itemHandled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                // Reload playlist
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
        }

        return itemHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving the row here lets a later refresh or recreation restore the list where the user left
     * it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog is called. Dialog 2
     * keeps its inflated view in trackInfoView for updateTrackInfoViews, and closing it either way
     * clears showingTrackInfo. Cancelling dialog 3 cancels the running lookup and removes the
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
            case 2: // Show track info
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: // Waiting dialog for Getting Track Info
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before every showing of a managed dialog. Dialog 2 is filled from the trackInfo fields.
     * Dialog 3 starts the lookup that suits the pending item: a URL task for live streams not
     * recorded in lastBadUrl, an asset task for bundled files, and a file task otherwise; each one
     * ends in showTrackInfo. Without a pending item, the dialog is removed again.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) { // Show track info
            if (showingTrackInfo) {
                updateTrackInfoViews();
            }
        } else if (dialogId == 3) { // Getting the track info
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // A stream whose URI equals lastBadUrl is not queried again and is shown with
                    // empty metadata instead.
                    if (isNewTrackUrl(item.uri)) {
                        pendingTrackItem = item;
                        TrackInfoTask.Callback streamCallback = new TrackInfoTask.Callback() {
                            @Override
                            public void onResult(ShoutcastMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        UrlMetadataTask urlTask = new UrlMetadataTask(streamCallback);
                        pendingTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    } else {
                        // URL has already been checked
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoTask.Callback fileCallback = new TrackInfoTask.Callback() {
                        @Override
                        public void onResult(ShoutcastMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };

                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(fileCallback);
                        pendingTask = assetTask;
                        try {
                            String filename = item.uri;
                            String folder = playlist.folder;
                            // Example: folder audio and uri a.mp3 give audio/a.mp3; a null or
                            // empty folder leaves the uri as it is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, ShoutcastMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(fileCallback);
                        pendingTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // The removal is posted so that it runs after showDialog has returned.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Each time the menu opens, ticks the submenu entries that match the modes from
     * getShuffleModeOrDefault and getRepeatModeOrDefault.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means the text colour is taken from the toolbar theme; otherwise the given
     * colour is used. The inactive colour is the theme's secondary text colour, or the default
     * colour when the theme attribute is missing. Buttons and times get the default colour, and
     * both indicators get the inactive colour until the update methods repaint them for their
     * modes.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                defaultColor = ThemeUtil.getTextColor(ThemeUtil.resolveTheme(this, themeRes));
            }
        } else {
            defaultColor = color;
        }

        inactiveColor = defaultColor;
        int themeRes = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveColor = ThemeUtil.getSecondaryTextColor(ThemeUtil.resolveTheme(this, themeRes), defaultColor);
        }

        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicatorView = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            shuffleIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicatorView = findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            repeatIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultColor);
        }
    }

    /**
     * SEQUENTIAL and any other value show the plain shuffle icon in the inactive colour. SHUFFLE
     * keeps the current icon and uses the default colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = defaultColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the default colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = defaultColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtil.getAttrColor(this, R.attr.colorPrimary));
                    color = defaultColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A background of -1 leaves the controls bar unchanged; otherwise the bar takes the toolbar's
     * colour. The foreground always goes to applyThemeColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        if (background != -1) {
            toolbarColor = background;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foreground);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For a file-based playlist, the manager's status decides: EXPANDED re-expands from resources,
     * SAVED reloads the file with a one-day maximum age, and any other status leaves the list
     * unchanged.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Audio555639_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The keys must match the ones read in onCreate. The scroll position is read from the live
     * dialog only while track info is showing; otherwise no scroll position is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Save old scroll position
            View scrollViewComponent = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewComponent != null) {
                trackInfoScrollY = scrollViewComponent.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds the player service unless a bind is already done or pending. It binds the cache
     * service on every start because onStop always unbinds it, and it registers the three
     * receivers. updatePlayerUi then draws the controls from whatever service reference is held.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getStreamType(this);
        if (!playerBound && !playerBinding) {
            playerBinding = true;
            Intent intent = new Intent("com.drarivex.rnaitsong.audio.action.START", null, Audio555639.this,
                    AudioService.class);
            intent.putExtra("com.drarivex.rnaitsong.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.drarivex.rnaitsong.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter playerFilter =
                    new IntentFilter("com.drarivex.rnaitsong.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.drarivex.rnaitsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.drarivex.rnaitsong.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.drarivex.rnaitsong.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.drarivex.rnaitsong.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.drarivex.rnaitsong.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.drarivex.rnaitsong.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter managerFilter = new IntentFilter(
                    "com.drarivex.rnaitsong.Audio555639.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.drarivex.rnaitsong.Audio555639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.drarivex.rnaitsong.Audio555639.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.drarivex.rnaitsong.Audio555639.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.drarivex.rnaitsong.Audio555639.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
        }

        updatePlayerUi();
    }

    /**
     * Reverses onStart. It saves a file-based playlist unless the manager is busy, cancels the
     * cache task, unbinds both services, unregisters the receivers, and clears the cached views
     * and the spinner. Playback is started through startService, so unbinding alone does not
     * destroy the player service.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Update the playlist
        if (playlistExpandable && !Audio555639_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (playerBound || playerBinding) {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear view references
        trackTitleView = null;
        seekBar = null;
        stopProgressUpdates();
    }

    /**
     * Task started by cacheConnection and cancelled in onStop.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Shows exactly one of play and pause: pause only when playing and when the service holds this
     * list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThis = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs on a background thread after the cache service connects. It brings each row's cache
     * entry in line with the files on disk and the player's state, and returns whether any entry
     * changed. onPostExecute then repaints the rows on the UI thread unless the task was
     * cancelled. The loops stop early once the task is cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Set by the caller before execute; every step reads the activity's services and playlist
         * through it.
         */
        Audio555639 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist playlist = activity.playlist;
            boolean refreshNeeded = false;
            if (playlist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // Read-only storage still counts, because this task only checks whether cached
                // files exist.
                boolean extStorageAvailable = Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean downloadAllowed = NetworkChecker.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playingThisList = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (playingThisList) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    for (int loop = 0; loop < count && !isCancelled(); loop++) {
                        AudioItem trackItem = activity.playlist.getItem(loop);
                        if (trackItem == null) {
                            continue;
                        }
                        String fromUri = trackItem.uri;
                        boolean sameTrack;
                        // URIs are normalised and compared ignoring case, so two spellings of the
                        // same address count as the current track.
                        if (currentTrack != null && trackItem.uri != null && currentTrack.uri != null) {
                            sameTrack = AudioItem.normalizeUri(trackItem.uri)
                                    .equalsIgnoreCase(AudioItem.normalizeUri(currentTrack.uri));
                        } else {
                            sameTrack = false;
                        }
                        if (activity.audioCacheService.isAvailable(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                            // A pinned entry whose file is gone is unpinned. A downloaded,
                            // unpinned entry is pinned when its file exists; otherwise its status
                            // drops to NONE.
                            if (cacheItem.pinned) {
                                if (!(extStorageAvailable && activity.isCachedFilePresent(cacheItem.path))) {
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                    refreshNeeded = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (extStorageAvailable && activity.isCachedFilePresent(cacheItem.path)) {
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.NONE);
                                }
                                refreshNeeded = true;
                            }

                            CacheItem.Status status = cacheItem.status;
                            // Queued remote, non-live items are queued again when downloads are
                            // allowed. A PLAYING or STREAMING mark on any row other than the
                            // current row of this list becomes STOPPED.
                            if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                if (trackItem.isRemote() && !trackItem.type.isLive()) {
                                    activity.audioCacheService.queueDownload(trackItem.uri);
                                }
                            } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                    && (!playingThisList || !sameTrack)) {
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.STOPPED);
                                refreshNeeded = true;
                            }
                        }
                        // The current row gets STREAMING or PLAYING from the service, or PAUSED.
                        // When the service is neither playing nor paused, the mark stays
                        // unchanged.
                        if (playingThisList && sameTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.STREAMING);
                                } else {
                                    // Playing local file
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.PLAYING);
                                }
                                refreshNeeded = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.PAUSED);
                                refreshNeeded = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int loop = 0; loop < count && !isCancelled(); loop++) {
                        AudioItem trackItem = activity.playlist.getItem(loop);
                        if (trackItem == null) {
                            continue;
                        }
                        String fromUri = trackItem.uri;
                        if (activity.audioCacheService.isAvailable(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                            if (cacheItem.pinned) {
                                if (extStorageAvailable && activity.isCachedFilePresent(cacheItem.path)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(fromUri, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (extStorageAvailable && activity.isCachedFilePresent(cacheItem.path)) {
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.NONE);
                                }
                            }
                            refreshNeeded = true;
                        }
                    }
                }
            }
            return refreshNeeded;
        }

        @Override
        protected final void onPostExecute(Boolean reload) {
            // A cancelled task or a missing list view skips the repaint.
            if (!isCancelled() && reload && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.drarivex.rnaitsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.drarivex.rnaitsong.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service holds another list. STATE_CHANGED redraws the
     * buttons, title and blinking time for the new state and repaints the rows. POSITION_CHANGED
     * moves the seek bar. NOW_PLAYING_TEXT_CHANGED and ERROR update the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.drarivex.rnaitsong.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.drarivex.rnaitsong.extra.STATE");
                intent.getIntExtra("com.drarivex.rnaitsong.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or is not a PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            // Set the text for when audio starts playing
                            setTrackTitleText(audioService.getTitle());
                        }
                        // Show pause button
                        updatePlayPauseButtons(true);

                        // Stop the status display animation
                        hideStatusText();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();

                        // Hide pause button
                        updatePlayPauseButtons(false);

                        // Stop the status display animation
                        hideStatusText();
                        // After a stop, a real title is blanked, but the no_track text stays.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        // Playing goes through updatePlayerUi, so a new track's duration and the
                        // progress updater are set up.
                        Audio555639.this.updatePlayerUi();

                        // Show pause button
                        updatePlayPauseButtons(true);

                        // Stop the status display animation
                        hideStatusText();
                        break;
                    case Paused:
                        // Hide pause button
                        updatePlayPauseButtons(false);

                        // Blink the time display while paused
                        startStatusBlink();
                        break;
                    default:
                        break;
                }

                // Refresh the playlist rows
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.drarivex.rnaitsong.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.drarivex.rnaitsong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.drarivex.rnaitsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.drarivex.rnaitsong.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped, a real title
                // already shown is replaced by an empty string rather than by the new text.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            message = "";
                        }
                    }
                }
                setTrackTitleText(message);
            } else if ("com.drarivex.rnaitsong.broadcast.TRACK_CHANGED".equals(action)) {
                // Prev and next while stopped only move the current track; repaint its mark
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.drarivex.rnaitsong.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.drarivex.rnaitsong.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's answers. LOADED and EXPANDED take the manager's current
     * playlist, reapply the stored modes, sync it with the service and redraw; LOADED also saves
     * the playlist again. NOT_LOADED expands the playlist from resources, and an ERROR while
     * expanding stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.drarivex.rnaitsong.Audio555639.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, so it tests the old list. Because && binds
                // tighter than ||, it is true when the service exists and either holds no list or
                // holds one that matches the old list.
                boolean autoPlay = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    autoPlay = false;
                }

                // Read before the swap, so any fallback uses the old list; the stored preference
                // overrides the modes saved with the loaded list.
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

                Playlist loadedPlaylist = Audio555639_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    // Update the save file
                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startStatusBlink();
                    }
                }
            } else if ("com.drarivex.rnaitsong.Audio555639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand playlist
                expandPlaylist();
            } else if ("com.drarivex.rnaitsong.Audio555639.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for LOADED: decided against the list that is about to be replaced.
                boolean autoPlay = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    autoPlay = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

                Playlist expandedPlaylist = Audio555639_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopProgressUpdates();
            } else if ("com.drarivex.rnaitsong.Audio555639.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.drarivex.rnaitsong.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws when the STATUS extra is not a PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopProgressUpdates();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
