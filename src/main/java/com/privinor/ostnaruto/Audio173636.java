/*
 * Drives an audio playlist screen. It lists the tracks in a RecyclerView and offers play, pause,
 * previous, next, seek, shuffle and repeat controls, plus a per-track context menu for info,
 * sharing, ringtones and downloads. Playback runs in AudioService and caching in
 * AudioCacheService; both are bound in onStart and unbound in onStop, and three broadcast
 * receivers registered over the same span report player state, playlist results and ringtone
 * results. The playlist is either built straight from resource arrays in onCreate or loaded,
 * expanded and saved by Audio173636_PlaylistManager, which passes it through its static
 * current-playlist slot. Shuffle and repeat modes live in a named preferences file and are re-read
 * whenever a new playlist arrives, while track info state survives recreation through the saved
 * instance state.
 */
package com.privinor.ostnaruto;

import android.app.Dialog;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The main audio activity, which shows the track list.
 */
public class Audio173636 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {
    private static boolean initialized = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it about this activity
     * with the fixed key "material".
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker =
            new AndromoActivity.ParentReachabilityChecker();

    // Checks the cache state of every track in the playlist
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist, services and list the task reads and writes. It has to be set
         * before execute(), as the cache connection does, because doInBackground dereferences it
         * with no null check.
         */
        Audio173636 host;

        /**
         * Nothing needs undoing on cancel: the background loops stop early by polling isCancelled,
         * and onPostExecute checks isCancelled again before touching the list.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Reconciles each playlist item's cache record with the files on disk and with what the
         * player is doing, off the main thread. The result is a Boolean that is true when any
         * record was changed, which tells onPostExecute to redraw the list. Until both the
         * playlist and the cache service exist it does nothing and returns false. With the audio
         * service bound it also corrects play states; without it only the downloaded flags are
         * checked.
         */
        @Override
        protected final Object doInBackground(Object[] objArr) {
            boolean changed;
            if (host.playlist != null && host.cacheService != null) {
                // Both preferences are read once per run, so a change made during the walk takes
                // effect on the next run.
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (host.audioService != null) {
                    // The service may be playing some other playlist. Only when it holds this one
                    // does its current item count as the current track; otherwise every row is
                    // compared with AudioItem.empty().
                    boolean playlistInProgress = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    AudioItem currentItem = playlistInProgress
                            ? host.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = host.playlist.size();
                    changed = false;
                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the walk between items rather than after the whole list.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isTheCurrentTrack = item.isSameAs(currentItem);
                            if (host.cacheService.contains(fromUri)) {
                                CacheItem cacheItem = host.cacheService.getItem(fromUri);
                                // A record still marked downloaded is reset when caching is off or
                                // its file is gone from disk. For example, with caching on and the
                                // file deleted, cachedFileExists is false, so downloaded becomes
                                // false and changed becomes true.
                                if (cacheItem.downloaded
                                        && !(cacheEnabled && host.cachedFileExists(fromUri))) {
                                    host.cacheService.setDownloaded(fromUri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, each QUEUED track starts downloading
                                // here; non-cacheable items and live streams stay queued. The two
                                // false flags match the ones the context menu's plain download
                                // entry (group 12) passes.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        host.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistInProgress || !isTheCurrentTrack)) {
                                    // A row still marked PLAYING or STREAMING is reset to STOPPED
                                    // unless it is the player's current track in this playlist, so
                                    // rows the player has moved away from do not keep a playing
                                    // state.
                                    host.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state is then taken from the player: STREAMING
                            // or PLAYING while it plays, PAUSED while paused, and left as it is
                            // otherwise. Each of these writes sets changed, so a run during
                            // playback always asks for a redraw.
                            if (playlistInProgress && isTheCurrentTrack) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        host.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (host.audioService.isPaused()) {
                                    host.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are checked; play states
                    // are left as they are.
                    int size = host.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (host.cacheService.contains(fromUri)
                                    && host.cacheService.getItem(fromUri).downloaded
                                    && !(cacheEnabled && host.cachedFileExists(fromUri))) {
                                host.cacheService.setDownloaded(fromUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // The boolean is autoboxed, so onPostExecute receives a non-null Boolean.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needToUpdate = (Boolean) result;
            // The redraw is skipped when the task was cancelled or the activity has no list.
            // notifyDataSetChanged rebinds every row, since the task does not record which items
            // changed.
            if (!isCancelled() && needToUpdate && host.recyclerView != null) {
                RecyclerView.Adapter listAdapter = host.recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Name of this view for analytics
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the activities this one may return to, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Whether this view is a detail view
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    // See if this activity's theme is presented with a toolbar
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Receive broadcast from Playlist Manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's results. A loaded or expanded playlist replaces
         * this.playlist and takes the modes stored in preferences; a failed load falls back to
         * expansion; an expansion error only removes the refresh spinner. Other actions, including
         * the saved notice, have no effect.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist newPlaylist;
            if ("com.privinor.ostnaruto.Audio173636.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced: the service is pointed at the new list
                // only when it has none or is holding the old one, so a service playing another
                // playlist keeps it. With no audio service this stays false, which keeps the
                // audioService call below from running without a service.
                boolean reselectPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        reselectPlaylist = true;
                    }
                }
                // The stored preference values override whatever modes the manager's playlist
                // carried, so the user's last choice survives a reload.
                repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                newPlaylist = Audio173636_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs after the field is assigned, so inside syncServicePlaylist the
                    // comparison against this.playlist and the newPlaylist argument refer to the
                    // same object. It carries the service's current track over before the list is
                    // redrawn.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // Only the loaded path saves here; the expand request already asks the manager
                    // to save after expanding.
                    savePlaylist();
                    if (reselectPlaylist) {
                        // Repeats the hand-over done by syncServicePlaylist and sets the service's
                        // playlistIndex to 0, as playTrackAt and onClick also do before their play
                        // requests.
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                    // The seek bar is redone against the new object, and if the service is paused
                    // on it the elapsed time blinks again, as it does after binding.
                    updateSeekBar();
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.privinor.ostnaruto.Audio173636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A playlist that could not be loaded is rebuilt by expansion, which also shows
                // the refresh spinner.
                expandPlaylist();
            } else if ("com.privinor.ostnaruto.Audio173636.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean reselectPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        reselectPlaylist = true;
                    }
                }
                repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                newPlaylist = Audio173636_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (reselectPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }
                // The spinner is hidden whether or not the manager returned a playlist.
                hideRefreshSpinner();
            } else if ("com.privinor.ostnaruto.Audio173636.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else {
                if ("com.privinor.ostnaruto.Audio173636.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not one of its constants; a missing extra skips the switch.
                    String status = intent.getStringExtra("com.privinor.ostnaruto.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // Only ERROR_EXPANDING has an effect, ending the spinner that
                        // expandPlaylist started; other statuses are ignored.
                        switch (PlaylistStatus.valueOf(status)) {
                            case ERROR_EXPANDING:
                                hideRefreshSpinner();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    // Receive broadcasts from SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.privinor.ostnaruto.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.privinor.ostnaruto.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Request codes 1 to 3 go to requestPermissions and come back in onRequestPermissionsResult;
     * they are also the values pendingRequestCode holds while a request waits.
     */
    private static final int REQUEST_SET_ALARM_RINGTONE = 3;

    private static final int REQUEST_SET_NOTIFICATION_RINGTONE = 2;

    private static final int REQUEST_SET_RINGTONE = 1;

    /**
     * Request code for the system write-settings screen, kept apart from 1 to 3 so
     * onActivityResult can tell it from the permission requests.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Starting tint for the shuffle and repeat icons, replaced when applyThemeColors runs at the
     * end of onCreate.
     */
    private int iconColor = -536870913;
    /**
     * Tint for the playback buttons and texts. applyThemeColors keeps this starting value when it
     * gets no action color and the toolbar theme attribute resolves to 0.
     */
    private int accentColor = -536870913;

    /**
     * Found in onCreate or on first use by updatePlayPauseButtons, and kept for the life of the
     * activity.
     */
    private ImageButton pauseButton;

    private ImageButton playButton;

    /**
     * Cleared in playTrackAt and onStop; while it is null, updateSeekBar reloads the title from
     * the service.
     */
    private TextView titleView;

    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * Looked up again on each updateSeekBar and cleared in onStop, so progressUpdater and the
     * receivers skip it until the next lookup.
     */
    private SeekBar seekBar;

    // Service that lets us talk to the cache service
    private AudioCacheService cacheService;

    /**
     * Set when the audio connection completes and nulled in onDestroy; a disconnect only clears
     * serviceBound, so the reference outlives it.
     */
    private AudioService audioService;

    // Whether audio service is bound
    private boolean serviceBound = false;

    // Whether we have requested service be bound
    private boolean bindRequested = false;

    /**
     * Playlist shown by the list. It is null until onCreate builds it or the playlist manager
     * delivers it, and after binding it can be the very object the service holds.
     */
    private Playlist playlist;

    private AudioCacheStore playlistLoader;

    /**
     * Restored from and written to the saved state; a live stream whose URI equals it gets empty
     * metadata instead of a fetch. volatile makes a value written on any thread visible to the
     * main thread.
     */
    volatile String lastBadStreamUri;

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart registers
     * only when the field is null, and onStop unregisters and clears it, so no receiver is
     * registered twice.
     */
    private AudioServiceReceiver serviceReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    // Strings for retained state
    private static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_STATE_STATUS_TEXT = "StatusText";
    /**
     * Key holding lastBadStreamUri.
     */
    private static final String SAVED_STATE_LAST_BAD7_HTML = "LastBad7Html";
    /**
     * Key for the AudioItem whose info was being fetched, stored as a Parcelable.
     */
    private static final String SAVED_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Key holding progressPending, so a spinner requested before the menu existed still appears
     * after recreation.
     */
    private static final String SAVED_STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String SAVED_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Key in the activity's own preferences for the first fully visible row, written by
     * savePlaybackPrefs and read back by refreshList.
     */
    private static final String PREF_LIST_INDEX = "listIndex";

    // Keys for storing shuffle and repeat modes
    private static final String PREF_NAME_AUDIO_ACTIVITY = "com.privinor.ostnaruto.AudioActivity";
    /**
     * Shuffle and repeat are stored by enum name in this named file, apart from the getPreferences
     * store that holds the list position.
     */
    private static final String PREF_MODE_PLAYLIST = "PLAYLIST_MODE";
    private static final String PREF_MODE_REPEAT = "REPEAT_MODE";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // If set, start playing the first track once the playlist is available
    private boolean refreshPending;

    // Menu item that shows a spinner while loading playlist
    private MenuItem refreshMenuItem;

    /**
     * -1 means not yet read; onCreate fills it once, and the share texts use it to get the app
     * name.
     */
    int themeIndex = -1;

    // Start the ActionBar spinner once the menu item is available
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist needs expansion and
     * carried across recreation.
     */
    private boolean needRefreshAction;

    // Info for track information dialog
    boolean showingTrackInfo;
    /**
     * The track info fields are filled by fillTrackInfo, shown by onPrepareDialog and saved across
     * recreation; an empty one hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied after
     * layout.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    // AudioItem (if any) for which we're fetching track info
    AudioItem pendingTrackItem;
    // Asynchronous task to fetch track information
    TrackInfoLoader trackInfoTask;

    // Id for track information dialog
    static final int DIALOG_TRACK_INFO = 2;
    // Id for "getting track info" progress dialog
    static final int DIALOG_ALERT_TRACK_INFO = 3;

    /**
     * Last text given to setTrackTitle, kept even when the view is missing so it can be saved and
     * compared with the no_track string.
     */
    private String statusText;

    /**
     * Running cache sync task, started on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Pending request for set ringtone
    private int pendingRequestCode = -1;
    /**
     * With pendingRequestCode, remembers a ringtone request across the permission dialogs; -1 in
     * both means none is waiting, and the two are always set and cleared together.
     */
    private int pendingTrackIndex = -1;

    /**
     * Created with the activity, so it posts to the main thread's queue; used to run dialog
     * changes after the current callback returns.
     */
    private final Handler handler = new Handler();

    // Periodically updates the seek bar while playing
    private Runnable progressUpdater = new Runnable() {
        // Runs once a second while playing: each run posts itself again on the seek bar only if
        // the service is still playing, so the loop ends on pause or stop and updateSeekBar starts
        // it again. A position of -1 shows 0:00.
        @Override
        public final void run() {
            int position;
            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getPosition();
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
            }
        }
    };

    // Last toast we generated
    private Toast toast = null;

    private int lastRotation = -1;
    /**
     * Toolbar color from the palette swatch, also used as the controls' background.
     */
    private int toolbarColor;
    /**
     * True when the track resources need expansion by the playlist manager; it gates saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * As initialised only sharing is on. onCreateTrackContextMenu and onContextItemSelected both
     * check these flags, so the ringtone, notification and alarm entries neither appear nor act.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true the share item is pinned to the action bar; otherwise it is removed from the menu.
     */
    private boolean shareMenuVisible = true;

    // Blinks the current time while paused
    private boolean blinkVisible = false;
    /**
     * BlinkTimer calls this on each tick while paused; each call flips the elapsed time between
     * visible and invisible, and stopBlinking makes it visible again so it is not left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // To track connection to audio service
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Takes the service from the binder. The seek bar and blinking are set first, against
        // whatever playlist the service holds. Then the playlists are reconciled: a service with
        // no tracks gets this playlist without auto-play, a service already holding the same
        // playlist lends its copy to this activity and its adapter, and a service on another
        // playlist is left alone. The mode icons are refreshed last.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (!(playlist == null || audioService == null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this playlist but must not start on its own, hence
                // setAutoPlay(false).
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Same playlist, use the service's copy
                    playlist = servicePlaylist;

                    // The field was switched to the service's copy first, so this.playlist and the
                    // rows read the same object the service advances.
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);

                    // recyclerView is set in onCreate, before onStart requests the binding.
                    PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(servicePlaylist);
                    }
                }

                if (refreshPending) {
                    playTrackAt(0);

                    refreshPending = false;
                }
            }

            // The icons come from the stored preferences, not from either playlist.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    // To track connection to cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache file is selected before the sync task is started, so the task reads this
            // activity's records.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Remember where we store our cached data
            cacheService.switchCache("Audio173636_cache.dat");

            // A new task per connection; onStop cancels the current one before it unbinds.
            cacheSyncTask = new CacheSyncTask();
            // host is assigned before execute because doInBackground reads it straight away.
            cacheSyncTask.host = Audio173636.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache service reference itself is kept; with cacheBound false, onStop does not
            // unbind again.
            playlistLoader = null;
        }
    };

    // Have we bound to the cache service?
    private boolean cacheBound;

    /**
     * True for a non-null URI that differs from lastBadStreamUri; null is never new.
     */
    private boolean isNewStreamUri(String url) {
        return url != null && !url.equals(lastBadStreamUri);
    }

    // See if the cached file for this URI exists
    private boolean cachedFileExists(String fromUri) {
        // False for a missing service or a null or empty URI; getPath is only asked about a
        // non-empty URI.
        return cacheService != null && fromUri != null && fromUri.length() > 0
                && new File(cacheService.getPath(fromUri)).exists();
    }

    /**
     * Builds the listening_to text for an item. A titled item gives the title plus any album,
     * artist and year in parentheses, then the URI after a space when showUri is true; an untitled
     * item gives its URI or nothing. For example, title "Song", album "A", no artist and year
     * "1999" give "Song (A, 1999)". A null item yields listening_to with an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String albumName;
        String artistName;
        String trackYear;
        String songStatus = "";
        if (item != null) {
            String trackTitle = item.title;
            // With no title the URI alone is shown, and showUri is not consulted.
            if (trackTitle == null || trackTitle.length() <= 0) {
                songStatus = item.uri;
                if (songStatus == null || songStatus.length() <= 0) {
                    songStatus = "";
                } else {
                    songStatus = item.uri;
                }
            } else {
                String statusText;
                albumName = item.album;
                artistName = item.artist;
                trackYear = item.year;
                boolean hasAlbumName = albumName != null && albumName.length() > 0;
                boolean hasArtistName = artistName != null && artistName.length() > 0;
                boolean hasTrackYear;
                if (trackYear == null || trackYear.length() <= 0) {
                    hasTrackYear = false;
                } else {
                    hasTrackYear = true;
                }
                // Fields are joined in album, artist, year order with ", "; a single field appears
                // alone, as in "Song (B)" for an artist only.
                if (hasAlbumName || hasArtistName || hasTrackYear) {
                    statusText = trackTitle + " (";
                    if (hasAlbumName) {
                        statusText += albumName;
                        if (hasArtistName) {
                            statusText += ", " + artistName;
                        }
                        if (hasTrackYear) {
                            statusText += ", " + trackYear;
                        }
                    } else if (hasArtistName) {
                        statusText += artistName;
                        if (hasTrackYear) {
                            statusText += ", " + trackYear;
                        }
                    } else if (hasTrackYear) {
                        statusText += trackYear;
                    }
                    statusText += ")";
                } else {
                    statusText = trackTitle;
                }
                // showUri adds the URI after a space, so "Song (B)" becomes "Song (B) " followed
                // by the URI.
                if (item.showUri()) {
                    if (statusText.length() > 0) {
                        statusText += " ";
                    }
                    statusText += item.uri;
                }
                songStatus = statusText;
            }
        }
        // The text is wrapped in the listening_to resource, so even an empty status gives that
        // resource's text.
        return getString(R.string.listening_to, songStatus);
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, updates the icon,
     * stores the mode by name and toasts the optional message. Turning shuffle on reorders the
     * tracks; turning it off only changes the mode field here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Shuffle the service's playlist unless it has the same tracks as ours
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        // commit writes synchronously, and loadShuffleMode reads this key when the button is
        // tapped again, so the next toggle starts from the mode just set.
        SharedPreferences settings = getSharedPreferences(PREF_NAME_AUDIO_ACTIVITY, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_MODE_PLAYLIST, shuffleMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Unlike shuffle, repeat reaches the service through setRepeatMode rather than by editing its
     * playlist. The playlist field, icon and preference are updated alongside, and the message is
     * toasted when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences settings = getSharedPreferences(PREF_NAME_AUDIO_ACTIVITY, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_MODE_REPEAT, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Returns the stored shuffle mode, SEQUENTIAL when the key is missing. valueOf never returns
     * null; it throws IllegalArgumentException on an unknown name, so the fallback chain below
     * runs only when settings is null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences(PREF_NAME_AUDIO_ACTIVITY, MODE_PRIVATE);
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings
                    .getString(PREF_MODE_PLAYLIST, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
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
     * Same scheme as loadShuffleMode for the repeat key, with OFF as the default.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(PREF_NAME_AUDIO_ACTIVITY, MODE_PRIVATE);
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings
                    .getString(PREF_MODE_REPEAT, Playlist.RepeatMode.OFF.name()));
        }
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
     * SHUFFLE keeps the current drawable and tints it with the accent color; any other mode sets
     * the plain shuffle drawable tinted with iconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode sMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (sMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat drawable in iconColor, ONE_TRACK the repeat-one drawable in the accent
     * color, and ALL_TRACKS the repeat drawable in the accent color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode rMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (rMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton
                            .setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Reads both modes from preferences, so the icons follow the stored choice.
     */
    private void updateModeIcons() {
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    /**
     * Started when the service reports a pause for this playlist, or is found paused on it after
     * binding or a reload.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Visibility is forced back on because the blinker may stop while the text is hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Play the track selected in the list view
    private void playTrackAt(int index) {
        AudioItem track = null;

        if (playlist != null) {
            // The playlist's own index moves first, so the list marks the row even when the
            // service is not bound.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (listAdapter != null) {
            // The track is fetched through the adapter; with no adapter, or no item there, nothing
            // is sent to the service.
            track = listAdapter.getItem(index);
        }

        if (track != null && audioService != null) {
            // The service gets this playlist with playlistIndex 0 and no auto-play; the
            // TRACK_INDEX extra in the play intent names the track to start.
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.privinor.ostnaruto.extra.TRACK_INDEX", index);
            // startService keeps the service alive past unbinding, so playback can outlive this
            // activity.
            startService(intent);

            // Clearing titleView makes the next updateSeekBar load the title from the service.
            titleView = null;

            // When not yet bound, the play intent doubles as the binding intent; otherwise the
            // seek bar is refreshed at once.
            if (!serviceBound) {
                // Ensure we bind
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    // Set display text for track title
    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view is missing, so the text can be saved and
        // restored.
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    // Set display text for time elapsed
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    // Set display text for total time
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Back to zero with 0:00; the seek bar is looked up only if none is cached.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateSeekBar() {
        // Looked up on every call because onStop clears the cached one.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is disabled unless the service is playing this playlist, so dragging it
            // cannot move another playlist's track.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Max and progress use the service's position values; the same numbers go
                    // through TimeFormatter for the labels.
                    seekBar.setMax(audioService.getDuration());
                    // The title is only set when titleView is null, which is the case after
                    // playTrackAt or onStop.
                    if (titleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Restarts the once-a-second progressUpdater loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener only acts on drags by the user; progress set by code arrives with
                // fromUser false and does not seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progressValue,
                            boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progressValue);
                                }
                                // The time label follows the drag even when the seek itself is
                                // skipped.
                                setCurrentTimeText(TimeFormatter.format(progressValue));
                            }
                        }
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Buttons follow the service's playing flag, narrowed to this playlist by
                // updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    // Show either the play or the pause button
    private void updatePlayPauseButtons(boolean setOnIfPlaying) {
        // Pause is shown only when playing and the service is on this playlist. Exactly one of the
        // two buttons is visible.
        boolean on = false;
        if (setOnIfPlaying && isPlayingThisPlaylist()) {
            on = true;
        }
        // Adjust play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (on) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        // Adjust pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (on) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Get the text for ringtone type, for use with string resources
    private String getRingtoneTypeName(int type) {
        // Maps a RingtoneManager type to its display name for the error toasts; any other type
        // throws, and the callers here only pass the three type constants.
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    // See if WRITE_SETTINGS permission is granted
    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install time, so no check is
        // made there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // Show a dialog that requests WRITE_SETTINGS permission and set pending
    // request
    private void requestWriteSettingsPermission(int requestCode, int id) {
        // Stored so onActivityResult can resume the request once the settings screen returns.
        pendingRequestCode = requestCode;
        pendingTrackIndex = id;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any other button also drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The system screen for this package's write-settings permission;
                                // its result arrives in onActivityResult under
                                // REQUEST_WRITE_SETTINGS.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.privinor.ostnaruto"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                return;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel the pending request
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Request WRITE_EXTERNAL_STORAGE permission if needed, else complete the
    // request
    private void requestWriteExternalStoragePermission(int requestCode, int id) {
        // Stored before the check so the permission dialog and onRequestPermissionsResult can find
        // the request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = id;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a reason should be shown, the app's own dialog comes first and
            // its OK button makes the real request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode equals requestCode here, so the
                                        // result comes back under the same code.
                                        ActivityCompat.requestPermissions(Audio173636.this,
                                                new String[] {
                                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                                },
                                                pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancel the pending request
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The result will be received in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this, new String[] {
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                }, requestCode);
            }
        } else {
            // We already have permission so complete the action immediately
            switch (requestCode) {
                // The permission is already granted, so the action runs now and the pending fields
                // are cleared.
                case REQUEST_SET_RINGTONE:
                    setAsMediaType(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_RINGTONE:
                    setAsMediaType(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_RINGTONE:
                    setAsMediaType(id, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Ask SetRingtoneService to set the selected file as the given media type
    private void setAsMediaType(int id, int type) {
        // Hands one track to SetRingtoneService after checks in this order: storage mounted, a
        // playlist, a valid index, not a live stream, and a phone radio when setting the ringtone.
        // Each failed check shows its own toast. The service's outcome arrives as a broadcast to
        // SetRingtoneReceiver.
        String mediaState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(mediaState)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        } else {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(id)) {
                    audioItem = playlist.getItem(id);
                }
                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                } else if (audioItem.source.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    // The item, the playlist folder and the type go to the service as extras.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.privinor.ostnaruto.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.privinor.ostnaruto.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.privinor.ostnaruto.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    // Process the result from the "Manage write settings" screen
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen, a granted permission resumes the pending request
        // through the storage-permission step, which may ask again before setting the sound.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // We have permission so retry action
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestWriteExternalStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // No permission; cancel the pending request
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // super sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onOkListener,
            DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by its which argument; cancelling
        // the dialog goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onOkListener).setNegativeButton(
                android.R.string.cancel, onOkListener).setOnCancelListener(onCancelListener).create().show();
    }

    // Process the result from permission requests
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // grantResults can be empty when the permission request is interrupted, hence the length
        // check. pendingTrackIndex holds the track index. Both pending fields are cleared
        // afterwards whatever the outcome, including for codes handed to super.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMediaType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_SET_NOTIFICATION_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMediaType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_SET_ALARM_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMediaType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Show a toast with the passed string
    private void showToast(String toastText) {
        // One Toast is reused, so a new message replaces the text of the last one instead of
        // queuing another.
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    // Start loading playlist into view
    private void startPlaylistLoad(long maxAgeMillis) {
        // Asks the playlist manager to load this activity's playlist file, passing maxAgeMillis
        // through as MAX_AGE_MILLISECS; the receiver handles the PLAYLIST_LOADED and
        // PLAYLIST_NOT_LOADED answers.
        Intent intent = new Intent("com.privinor.ostnaruto.Audio173636.PlaylistManager.action.LOAD", null, this,
                Audio173636_PlaylistManager.class);
        intent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILENAME", "Audio173636_playlist.json");
        intent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Let the AudioService use the given playlist, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping its current track. A service with no
        // playlist simply receives it; one equal to this.playlist receives it with the playback
        // state copied; a service on a different playlist makes this return early and keeps its
        // own.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before each isEqualTo here.
                Playlist.prepareComparison();
                // The comparison uses the field, not newPlaylist; PlaylistManagerReceiver assigns
                // the field first, so there both are the same object.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the service's
                    // current item; otherwise that item is searched for in newPlaylist, first as
                    // an item and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Example: the service is on track X with index -1, and X sits at
                            // position 5 of newPlaylist, so index becomes 5. If neither search
                            // finds it, index stays -1.
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index outside newPlaylist, such as -1, leaves its own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playlistIndex = 0;
        }
    }

    // Receive broadcast from audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service is playing this playlist; otherwise updates
         * the controls for state changes, position updates, now-playing text and errors.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.privinor.ostnaruto.broadcast.STATE_CHANGED".equals(action)) {
                    String status = intent.getStringExtra("com.privinor.ostnaruto.extra.STATE");
                    switch (AudioService.PlaybackState.valueOf(status)) {
                        // Preparing shows the pause button and resets the elapsed time before the
                        // track actually plays.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // A title other than the no_track text is cleared on stop; the
                            // no_track text stays.
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing reloads duration and position and restarts the progress loop
                            // through updateSeekBar.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            // Paused shows the play button and blinks the elapsed time.
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Update highlight in list view
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else if ("com.privinor.ostnaruto.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing extra counts as position 0.
                        int position = intent.getIntExtra("com.privinor.ostnaruto.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.privinor.ostnaruto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.privinor.ostnaruto.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. With the service stopped, any other text becomes
                    // an empty title unless no_track is showing: stopped with "Song" on screen, an
                    // incoming "Song" gives "".
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.privinor.ostnaruto.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.privinor.ostnaruto.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.privinor.ostnaruto.extra.ERROR_MESSAGE");
                    // An error message replaces the title; a missing one leaves it.
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            RecyclerView.Adapter listAdapter;
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Start track currently selected in list view
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // With no playlist the index sent is 0.
                    intent.putExtra("com.privinor.ostnaruto.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    // PLAYER_TYPE is sent as 0, the same value onStart uses when binding.
                    intent.putExtra("com.privinor.ostnaruto.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // isPlayingThisPlaylist is true only with a non-null audioService, so the calls
                // below have a service.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Not playing this list: only the playlist's selection moves and the rows
                        // are redrawn; nothing is played.
                        playlist.previous();
                        listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast
                // for the new state.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        View stubView;
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio173636_activity_title);

        // Inflate the music_controls layout
        stubView = findViewById(R.id.music_controls);
        if (stubView != null) {
            // The music_controls id is a ViewStub that is replaced by the music_controls layout
            // here; when inflation returns null the stub is hidden.
            ViewStub stub = (ViewStub) stubView;
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button lookups come after the stub is inflated, since the buttons live in the
        // inflated controls.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain this recycler view; later code uses recyclerView without null
        // checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView its own size does not depend on the adapter's contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppUtils.getThemeIndex(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
            lastBadStreamUri = savedInstanceState.getString(SAVED_STATE_LAST_BAD7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState
                    .getParcelable(SAVED_STATE_GETTING_TRACK_INFO);
            // Track info counts as pending when a fetch was in progress or the dialog was showing.
            trackInfoPending = pendingTrackItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState
                    .getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState
                    .getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(SAVED_STATE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        refreshPending = false;
        // When the manager is idle, the activity decides here how to get the playlist; when it is
        // loading or expanding, its broadcast brings the playlist later.
        if (!Audio173636_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.needsExpansion(this,
                    R.array.Audio173636_track_types, R.array.Audio173636_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Loads with a max age of 86,400,000 ms (24 hours) normally, or 0 when the info
                // dialog or a fetch was pending; a first launch passes 86,400,000.
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // No expansion needed: the playlist is built in place from the four resource
                // arrays with the stored modes and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio173636/playlist_647357_652434_173636";
                Playlist.PlaylistBuilder tracksBuilder = builder.withResources(this, R.array.Audio173636_track_files,
                        R.array.Audio173636_track_titles,
                        R.array.Audio173636_track_descriptions,
                        R.array.Audio173636_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = loadShuffleMode();
                tracksBuilder.repeatMode = loadRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these; after recreation the saved values stand.
                needRefreshAction = playlistExpandable = Playlist.needsExpansion(this,
                        R.array.Audio173636_track_types, R.array.Audio173636_track_files);
            }
            // While an expansion runs the spinner shows now; the result arrives through the
            // receiver registered in onStart.
            if (Audio173636_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // The hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no action color yet, so the accent comes from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Receives the toolbar's swatch colors, paints the controls' background with the toolbar color
     * when one is given, and retints the controls with the action color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int actionColor) {
        LinearLayout ll;
        // -1 means the swatch gave no toolbar color, so the controls' background is left as it is.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(actionColor);
    }

    /**
     * Sets accentColor from actionColor, or from the contrast of the toolbar theme's text color
     * when actionColor is -1, then blends that text color with the accent to get iconColor and
     * tints each control. Example: with actionColor -1 and the theme attribute resolving to 0,
     * accentColor keeps its value and iconColor is set equal to it.
     */
    private void applyThemeColors(int actionColor) {
        if (actionColor != -1) {
            accentColor = actionColor;
        } else {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getContrastColor(ThemeUtils
                        .getTextColor(this, themeId));
            }
        }

        iconColor = accentColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            int dropdownTextColor = ThemeUtils.getTextColor(this, themeId);
            iconColor = ThemeUtils.blendColors(dropdownTextColor, accentColor);
        }

        // Play, pause, previous, next and the time texts take the accent; the shuffle and repeat
        // buttons take iconColor, which updateShuffleIcon and updateRepeatIcon may later change
        // per mode.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_ALERT_TRACK_INFO:
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the track info task
                        if (trackInfoTask != null) {
                            // Cancelling also drops the task and the pending item, and
                            // removeDialog discards the managed dialog so the next request builds
                            // a new one.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_ALERT_TRACK_INFO);
                        }
                    }
                });
                return progDialog;
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).a().setView(trackInfoView).setPositiveButton(
                        android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag means a recreated activity no longer treats
                                // the dialog as open.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The fetch is cancelled so its result is not applied after the activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String shareText;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent2);
                }
                handled = true;
                break;

            case R.id.share:
                // The share text prefers the service's track title, skipping the no_track text,
                // plus the URI when the item allows it; with no track in the service it falls back
                // to the playlist's current item. Example: title "Song" with showUri true gives
                // listening_to with "Song", a space and the URI.
                shareText = "";
                if (audioService != null
                        && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getTrackTitle();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // With nothing to share, the text names the app instead.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, themeIndex));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved first so it survives the rebuild.
                savePlaybackPrefs();
                expandPlaylist();
                handled = true;
                break;

            case R.id.goto_current_track:
                // Always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat items need a playlist; without one they fall through to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll position and playback state each time the activity leaves the foreground.
        savePlaybackPrefs();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    // Fill in track information
                    TextView titleText = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows track_has_no_title.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section hides its heading, divider and text together when its
                    // value is empty, so no blank section is shown.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textText != null) {
                            textText.setText(trackInfoArtist);
                            textText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textText != null) {
                            textText.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textText != null) {
                            textText.setText(trackInfoAlbum);
                            textText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textText != null) {
                            textText.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textText != null) {
                            textText.setText(trackInfoYear);
                            textText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textText != null) {
                            textText.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textText != null) {
                            textText.setText(trackInfoShoutcast);
                            textText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textText != null) {
                            textText.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textText != null) {
                            textText.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textText != null) {
                            textText.setText(trackInfoDescription);
                            textText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll is applied after the dialog has laid out
                                // the text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } else if (id == DIALOG_ALERT_TRACK_INFO) {
            // Fetch the track info while the progress dialog is showing
            final AudioItem itemToCheck = pendingTrackItem;
            if (itemToCheck != null) {
                if (itemToCheck.source.isLiveStream()) {
                    // A stream whose URI matches lastBadStreamUri is not fetched; the dialog opens
                    // with empty metadata.
                    if (isNewStreamUri(itemToCheck.uri)) {
                        pendingTrackItem = itemToCheck;
                        MetadataFetchTask.ProgressListener metaListen = new TrackInfoFetchCallback(this, itemToCheck);
                        MetadataFetchTask metaTask = new MetadataFetchTask(metaListen);
                        trackInfoTask = metaTask;
                        metaTask.execute(new String[] {
                                itemToCheck.uri
                        });
                    } else {
                        applyTrackInfo(itemToCheck, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackItem = itemToCheck;
                    TrackInfoListener metaListen = new TrackInfoDialogListener(this, itemToCheck);
                    // Assets are opened from the app package, under the playlist folder when there
                    // is one: folder "music" and URI "a.mp3" open "music/a.mp3".
                    if (itemToCheck.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metaListen);
                        trackInfoTask = assetTask;
                        try {
                            String path = itemToCheck.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            assetTask.execute(new AssetFileDescriptor[] {
                                    getAssets().openFd(path)
                            });
                        } catch (IOException e) {
                            // When the asset cannot be opened, the info dialog still opens with
                            // the track's title and description. It is posted so it runs after
                            // onPrepareDialog returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoShowRunnable(this, itemToCheck));
                            }
                        }
                    } else {
                        // Other tracks go to a file metadata task given the URI string.
                        FileMetadataTask fileTask = new FileMetadataTask(metaListen);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[] {
                                itemToCheck.uri
                        });
                    }
                }
            } else if (handler != null) {
                // With no item pending, the progress dialog is swapped for the info dialog showing
                // the fields already held.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_ALERT_TRACK_INFO);
                        showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }
    }

    // See if we're playing this playlist (if there is one)
    private boolean isPlayingThisPlaylist() {
        // The service's playlist must match this one by isSamePlaylist; a missing service or
        // playlist gives false.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode repeatMode;
        // Check the item for the shuffle mode
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu submenu = subMenuItem.getSubMenu();
            if (submenu != null) {
                subMenuItem = submenu
                        .findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        // Check the item for the repeat mode
        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu submenu = subMenuItem.getSubMenu();
            if (submenu != null) {
                repeatMode = loadRepeatMode();
                int repeatItemId;
                switch (repeatMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }
                subMenuItem = submenu.findItem(repeatItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio173636_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Remember that we're retaining config
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(SAVED_STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(SAVED_STATE_LAST_BAD7_HTML, lastBadStreamUri);
        outState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The live scroll position is read from the dialog so the restored dialog
                    // reopens at the same place.
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(SAVED_STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVED_STATE_START_PROGRESS, progressPending);
        outState.putBoolean(SAVED_STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get audio player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the AudioService
        if (!serviceBound && !bindRequested) {
            // Set before binding so a second onStart does not bind twice; onStop clears both
            // flags.
            bindRequested = true;

            Intent serviceIntent = new Intent("com.privinor.ostnaruto.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.privinor.ostnaruto.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection,
                    BIND_AUTO_CREATE);
        }

        // Each start binds the cache service, and its connection then starts a new sync.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register for broadcasts from the AudioService
        if (serviceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(
                    "com.privinor.ostnaruto.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.privinor.ostnaruto.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.privinor.ostnaruto.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.privinor.ostnaruto.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.privinor.ostnaruto.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, broadcastFilter);
            }
        }

        // Register for broadcasts from the SetRingtoneService
        if (ringtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(
                    "com.privinor.ostnaruto.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.privinor.ostnaruto.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, broadcastFilter);
            }
        }

        // Register for broadcasts from the Playlist Manager
        if (playlistReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(
                    "com.privinor.ostnaruto.Audio173636.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.privinor.ostnaruto.Audio173636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.privinor.ostnaruto.Audio173636.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.privinor.ostnaruto.Audio173636.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.privinor.ostnaruto.Audio173636.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, broadcastFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Store the playlist unless the Playlist Manager is saving/expanding
        if (playlistExpandable) {
            // Left to the manager while it is saving or expanding.
            if (!Audio173636_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from AudioService
        if (serviceBound || bindRequested) {
            // bindRequested covers a binding that has not connected yet, so it is undone too.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        // Dropped so the next updates look the views up again.
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * The refresh menu item may not exist yet; progressPending then defers the spinner until
     * onCreateOptionsMenu finds the item.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            // Clearing progressPending also cancels a deferred spinner.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Refresh the list view (called on initial creation and playlist load)
    private void refreshList() {
        // Creates the adapter on first use and afterwards points it at the current playlist, then
        // scrolls to the saved row and, when refreshPending is set, plays the first track if the
        // service allows it.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio173636));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            // Restore saved scroll position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: a stopped service, or one paused on another playlist,
                // starts the first track.
                if (audioService.isStopped()
                        || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(0);
                }

                refreshPending = false;
            }
        }
    }

    // Save playback information between instances
    private void savePlaybackPrefs() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        // Playback state and current index go to the same preferences as the list
                        // position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Save current playlist
    private void savePlaylist() {
        // Saves through the playlist manager; the playlist is put in the manager's static slot
        // before the service starts, so the save has something to write.
        Intent intent = new Intent("com.privinor.ostnaruto.Audio173636.PlaylistManager.action.SAVE", null, this,
                Audio173636_PlaylistManager.class);
        intent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILENAME", "Audio173636_playlist.json");
        Audio173636_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Expand the current playlist
    private void expandPlaylist() {
        // Starts an expansion from the track resource arrays. A playlist built with this
        // activity's storage key and stored modes but no resources is set as the manager's current
        // one first. The manager is asked to save after expanding, the receiver handles
        // PLAYLIST_EXPANDED, and the spinner shows meanwhile.
        Intent intent = new Intent("com.privinor.ostnaruto.Audio173636.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio173636_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio173636/playlist_647357_652434_173636";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio173636_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio173636_track_files);
        intent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio173636_track_titles);
        intent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio173636_track_descriptions);
        intent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio173636_track_types);
        intent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILENAME", "Audio173636_playlist.json");
        intent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshSpinner();
    }

    // When the user clicks an entry in the list, start playing its audio file
    @Override
    public final void onTrackSelected(int itemIndex) {
        // Negative indexes, such as a row with no position, are ignored.
        if (itemIndex >= 0) {
            playTrackAt(itemIndex);
        }
    }

    // Process long-click on a track, creating a context menu
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Builds the long-press menu for one row. The group id names the action and the item id is
        // the track index, which onContextItemSelected reads back; groups 11 and 14 to 18 are
        // handled there but not added here.
        AudioItem item;
        if (playlist != null
                && playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
            if (item != null) {
                // A null item gets the generic header and no info entry.
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // The ringtone entry also needs a phone radio, matching the check in
                // setAsMediaType.
                if (hasCellularRadio()) {
                    menu.add(1, index, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // Download, cancel and delete entries appear only for cacheable tracks that are not
            // live streams.
            if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                menu.add(12, index, 0, R.string.audio_context_menu_download);
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    // Fill in the track information fields
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Metadata that is null or is the StreamMetadata.empty() object counts as none. With title
        // "T" and song "S" the title becomes "T", two line separators, then "S". A nonzero
        // online status reads as online.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator
                        + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            StringBuilder builder = new StringBuilder();
            if (metadata.online != 0) {
                builder.append(getString(R.string.metadata_status_online));
            } else {
                builder.append(getString(R.string.metadata_status_offline));
            }
            builder.append(lineSeparator);
            builder.append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)));
            builder.append(lineSeparator);
            builder.append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners)));
            builder.append(lineSeparator);
            builder.append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners)));
            builder.append(lineSeparator);
            builder.append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate)));
            trackInfoShoutcast = builder.toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked, so onPrepareDialog hides those sections; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then posts the dialog swap so it runs after the current
     * callback: the progress dialog is removed and the info dialog opens, filled from item and
     * metadata and scrolled to the top.
     */
    void applyTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ALERT_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    // Handle the context menu selection
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int audioFileId = item.getItemId();
        boolean handled = false;
        if (audioFileId != -1) {
            int itemGroup = item.getGroupId();
            switch (itemGroup) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            // The write-settings permission is requested first when missing;
                            // either path leads to setAsMediaType once permissions allow.
                            requestWriteExternalStoragePermission(REQUEST_SET_RINGTONE, audioFileId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, audioFileId);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestWriteExternalStoragePermission(REQUEST_SET_NOTIFICATION_RINGTONE,
                                    audioFileId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_RINGTONE,
                                    audioFileId);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestWriteExternalStoragePermission(REQUEST_SET_ALARM_RINGTONE, audioFileId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_RINGTONE, audioFileId);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(audioFileId);
                            if (selectedItem != null) {
                                String shareText = buildNowPlayingText(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, themeIndex));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(audioFileId);
                        if (selectedItem != null) {
                            // The item is parked in pendingTrackItem; onPrepareDialog of the
                            // progress dialog starts the fetch for it.
                            pendingTrackItem = selectedItem;
                            showDialog(DIALOG_ALERT_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(audioFileId);
                        if (audioItem != null && audioItem.isCacheable()
                                && !audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                // Group 11 downloads with the last flag true, and with AUTOPLAY
                                // true on the intent path used when the cache service is not
                                // bound; group 12 below passes false for both.
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.privinor.ostnaruto.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.privinor.ostnaruto.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.privinor.ostnaruto.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(audioFileId);
                        if (audioItem != null && audioItem.isCacheable()
                                && !audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.privinor.ostnaruto.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.privinor.ostnaruto.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.privinor.ostnaruto.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13:
                    if (playlist != null
                            && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(audioFileId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                case 14:
                    // Groups 14 and 15 both start the track.
                    playTrackAt(audioFileId);
                    handled = true;
                    break;
                case 15:
                    playTrackAt(audioFileId);
                    handled = true;
                    break;
                case 16:
                    // Pause and stop act only on a playable row, and only while the service is
                    // on this playlist; other rows are ignored.
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isPlayable(audioFileId)) {
                        // As elsewhere, the service's playlistIndex is set to 0 and auto-play
                        // turned off before the pause request.
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                case 17:
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isPlayable(audioFileId)) {
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                case 18:
                    // Rewinds to the start. For a playable track of this playlist the player
                    // seeks as well; for any other track only the cached progress is reset, and
                    // only when the cache service is bound.
                    if (audioService != null && playlist != null) {
                        boolean needRefresh = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isPlayable(audioFileId)) {
                            // Set to beginning
                            audioService.playlistIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                // The saved progress for that URI is reset too, when the cache
                                // service is bound.
                                cacheService.setProgress(playlist.getUri(audioFileId), 0);
                            }
                            needRefresh = true;
                        } else if (cacheService != null) {
                            // Set to beginning
                            cacheService.setProgress(playlist.getUri(audioFileId), 0);
                            needRefresh = true;
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(audioFileId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // Deletes the cached file directly when bound, otherwise asks the
                                // cache service to do it through a DELETE intent.
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.privinor.ostnaruto.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.privinor.ostnaruto.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    break;
            }
        }
        return handled ? true : super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflate = getMenuInflater();
        inflate.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            // Show the icon in the action bar
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // Remembered so showRefreshSpinner and hideRefreshSpinner can swap its action view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflate, menu, false);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Tells whether the device has a phone radio; used to offer and allow setting a ringtone.
     */
    private boolean hasCellularRadio() {
        boolean hasCellular;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager also counts as having a radio.
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasCellular = true;
        } else {
            hasCellular = false;
        }
        return hasCellular;
    }
}
