/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback through a bound AudioService while an AudioCacheService keeps per-track
 * download records. onStart binds both services and registers three broadcast receivers, and
 * onStop undoes each of them after saving an expandable playlist and cancelling the cache sync.
 * Player broadcasts drive the seek bar, time labels, title and play/pause buttons, but only while
 * the service holds the same playlist as this screen. Playlist manager broadcasts swap in a loaded
 * or expanded playlist and hand it to the service. Context menu items start a track info dialog
 * flow, downloads, and a permission chain that ends in SetRingtoneService.
 */
package com.privinor.ostnaruto;

import android.Manifest;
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
 * The activity is its own click listener for the control buttons, and refreshPlaylistView passes
 * it to PlaylistAdapter three times so row taps and row context menus also come back here.
 */
public class Audio173642 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {
    /**
     * Starts at -1 so onCreate knows to read the index from AppUtils; the value is only used as
     * the argument to AppUtils.getAppName when share text falls back to the app name.
     */
    int themeIndex = -1;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key each time.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
    private static boolean isFirstRun = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Mirrors whatever setTrackTitle last received, even when the title view is missing, so it can
     * be saved in onSaveInstanceState and shown again in onCreate. It is also compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;

    /**
     * Managed dialog ids for showDialog: id 2 shows the gathered track details, id 3 is the
     * progress dialog whose onPrepareDialog actually starts the metadata fetch.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int EXTRACT_TRACK_INFO_DIALOG_ID = 3;

    /**
     * True from the moment showTrackInfo posts the result dialog until OK or Back clears it. It is
     * saved across recreation, and while it is true onCreate loads the playlist with a maximum age
     * of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * A live stream whose URL equals this value is not fetched again; onPrepareDialog shows empty
     * info for it instead. The value is kept across recreation under the "LastBad7Html" key.
     */
    volatile String lastBadStreamUri;
    /**
     * The metadata task currently running for the progress dialog; it is cancelled when that
     * dialog is cancelled or the activity is destroyed, and cleared by showTrackInfo when a result
     * arrives.
     */
    TrackInfoLoader infoTask;
    /**
     * The track whose details are being fetched. It is parcelled into the saved state, and a
     * non-null value after recreation marks a track info flow as still in progress.
     */
    AudioItem pendingTrack;
    /**
     * The five trackInfo strings below feed the sections of the details dialog; each null or empty
     * one hides its heading, divider and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the details dialog, read from the live dialog when state is saved and
     * applied again after the description is laid out; showTrackInfo resets it to 0 for a new
     * track.
     */
    int trackInfoScrollY;
    /**
     * Inflated once in onCreateDialog for id 2 and refilled on every onPrepareDialog, so it always
     * belongs to the managed dialog that is currently cached.
     */
    private View trackInfoView;

    /**
     * The list on screen. When the bound service already holds a playlist that isSamePlaylist this
     * one, playerConnection replaces this field with the service's own object, so both sides then
     * share one instance.
     */
    private Playlist playlist;
    /**
     * Set only from playerConnection and cleared in onDestroy, not in onStop, so after a restart
     * the old reference is still held until the service connects again.
     */
    private AudioService playerService;
    /**
     * serviceBound is set once the connection arrives; serviceBinding is set before bindService so
     * onStart does not bind twice while a bind is pending. onStop clears both together.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Set when cacheConnection connects; the context menu download actions fall back to
     * startService intents while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The running reconciliation pass started on each cache service connection; onStop cancels it
     * and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheStore cacheStore;

    /**
     * When true, both a service connection and refreshPlaylistView start track 0 and then clear
     * the flag; onCreate sets it to false.
     */
    private boolean needsRefresh;
    private boolean configChanging;
    /**
     * Result of Playlist.needsExpansion for this screen's resource arrays. It decides whether the
     * playlist is loaded asynchronously, whether onStop saves it, and whether onRestart reloads
     * it.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; it is saved and restored so a recreated screen
     * keeps the same menu.
     */
    private boolean needRefreshAction;
    /**
     * The refresh menu item while it exists, or null when the menu has not been built or the item
     * was removed; the progress spinner is shown as its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the spinner was requested before the menu existed; onCreateOptionsMenu replays
     * the request once refreshMenuItem is found. It is saved under "StartProgressWhenActionReady".
     */
    private boolean progressIndicatorPending;

    /**
     * These three codes are both the request codes passed to requestPermissions and the values
     * held in pendingPermissionRequest, so one number follows a sound choice through the whole
     * permission chain.
     */
    private static final int EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE = 1;
    private static final int EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION = 2;
    private static final int EXTERNAL_STORAGE_PERMISSION_FOR_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the storage step.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * -1 in both means nothing is pending. pendingPermissionPosition holds a list position.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionPosition = -1;

    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast so rapid mode toggles replace the text on screen instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Placeholder colors until applyThemeColors runs in onCreate; accentColor tints the main
     * controls and tintColor the inactive shuffle and repeat indicators.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * The three sound flags start false and the two share flags start true;
     * onCreateTrackContextMenu adds a group's item only when its flag is true, and
     * onContextItemSelected checks the same flag again.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean contextShareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * On connect, the cache file for this screen is selected before the sync task starts, and the
     * task's activity field is set before execute because doInBackground dereferences it at once.
     * Disconnect clears the bound flag only; cacheService itself keeps its last value.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.switchCache("Audio173642_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio173642.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheStore = null;
        }
    };

    /**
     * The blink toggles on each timer tick; starting from false, the first tick hides the current
     * time, the second shows it again, and so on while the timer runs.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinkTimer;
    {
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                // currentTimeView is looked up lazily by setCurrentTimeText, so it can still be
                // null when the first tick arrives.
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
    }

    /**
     * Created with the no-argument Handler constructor while the activity is constructed, so it
     * posts to the main thread; task callbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second and reschedules itself only while isPlaying is true, so the
     * chain ends on its own after a pause or stop. updateSeekBar starts the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int position = playerService.getPosition();
                    // A position of -1 means the service has none; the label then shows 0:00
                    // rather than a formatted negative time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private int displayRotation = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * On connect, three cases: a service with no playlist (or an empty one) is given this one
     * without autoplay; a service with the same playlist has its object adopted here and in the
     * adapter, so rows reflect its current index and state; a service playing a different playlist
     * is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            playerService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // The state at connect time is read directly, so a service that was already paused
            // makes the time blink without waiting for a later broadcast.
            if (playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && playerService != null) {
                Playlist serviceList = playerService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    playerService.setPlaylist(playlist);
                    playerService.playlistIndex = 0;
                    playerService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) { // service has the same list, use its playlist
                    playlist = serviceList;
                    playerService.playlistIndex = 0;
                    playerService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // A pending refresh can only start playback once the service exists, so it is
                // completed here as well as in refreshPlaylistView.
                if (needsRefresh) {
                    playTrackAt(0);
                    needsRefresh = false;
                }
            }
            // Indicators are redrawn from the stored preferences, which getShuffleMode and
            // getRepeatMode read first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1–3 are the EXTERNAL_STORAGE_PERMISSION_* values. pendingPermissionPosition
        // holds the list position stored when the request began. The pending pair is cleared after
        // every result, granted or not.
        switch (requestCode) {
            case EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE: {
                // Only the first grant result is checked because each request asks for the single
                // WRITE_EXTERNAL_STORAGE permission; an empty result array counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // setAsRingtone checks the position again, so a stale or -1 position ends in
                    // the could-not-get-item toast instead of touching the list.
                    setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case EXTERNAL_STORAGE_PERMISSION_FOR_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * Inner class so it can reach the activity's views and service fields; it is registered in
     * onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless a service is bound and its playlist isSamePlaylist this
            // activity's. Playback of any other playlist never changes this screen.
            if (!isPlaybackActive()) {
                return;
            }

            // The STATE extra must hold the exact name of a PlaybackState constant, since
            // Enum.valueOf is used to parse it.
            if ("com.privinor.ostnaruto.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.privinor.ostnaruto.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped : {
                        // onStop nulls seekBar, so a stop broadcast after a restart finds the view
                        // again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE); // show current time
                        }
                        // The title is blanked on stop unless it already shows the no_track text,
                        // so that placeholder survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing : {
                        if (playerService != null) {
                            setTrackTitle(playerService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE); // show current time
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing : {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE); // show current time
                        }
                        break;
                    }
                    case Paused : {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    default :
                        break;
                }
                // Every state change redraws the whole list, so row state shown by the adapter
                // follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.privinor.ostnaruto.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.privinor.ostnaruto.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.privinor.ostnaruto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.privinor.ostnaruto.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string. Otherwise, when the service
                // is stopped and the title is not already no_track, the incoming text is replaced
                // by an empty string, matching the blanking done for the Stopped state.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (playerService != null) {
                    AudioService.PlaybackState state = playerService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                // setTrackTitle also updates statusText, so this text is the one saved on
                // rotation.
                setTrackTitle(text);
            } else if ("com.privinor.ostnaruto.broadcast.TRACK_CHANGED".equals(action)) {
                // track changes need no update here
            } else if ("com.privinor.ostnaruto.broadcast.ERROR".equals(action)) {
                // A player error message is shown in the title slot; a missing message leaves the
                // title as it was.
                String message = intent.getStringExtra("com.privinor.ostnaruto.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService results; neither result changes this
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privinor.ostnaruto.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.privinor.ostnaruto.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the asynchronous results of load, expand and save requests sent to
     * Audio173642_PlaylistManager, which hands the new list over through its static current
     * playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privinor.ostnaruto.Audio173642.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // same must be computed against the old playlist field, before it is replaced
                // below; it is true when the service has no playlist or holds one that matches the
                // old field, and stays false when no service is bound.
                boolean same = false;
                if (playerService != null) {
                    Playlist servicePlaylist = playerService.getPlaylist();
                    same = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist); // no service playlist or playlists match, so use this one
                }
                // The modes are read from preferences before the swap and written onto the loaded
                // list, so the stored user choice wins over whatever modes the loaded list
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode(); // current mode
                Playlist.ShuffleMode shuffleMode = getShuffleMode(); // current mode
                // The local variable shadows the field; the field is assigned explicitly through
                // Audio173642.this.
                Playlist playlist = Audio173642_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio173642.this.playlist = playlist;
                    Audio173642.this.playlist.repeatMode = repeatMode;
                    Audio173642.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio173642.this.playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back at once; the expanded branch below does not
                    // do this because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylist();
                    // playerService is non-null here whenever same is true, since same can only
                    // become true inside the null check above.
                    if (same) {
                        playerService.setPlaylist(Audio173642.this.playlist);
                        playerService.playlistIndex = 0;
                    }
                    updateSeekBar();
                    // After a load the service may still be paused on this list, so the blink is
                    // restarted to match.
                    if (playerService != null && isPlaybackActive()) {
                        if (playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.privinor.ostnaruto.Audio173642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list could be loaded, so the list is built again from the resource
                // arrays; the result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.privinor.ostnaruto.Audio173642.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean same = false;
                if (playerService != null) {
                    Playlist servicePlaylist = playerService.getPlaylist();
                    same = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist); // no service playlist or playlists match, so use this one
                }
                Playlist.RepeatMode repeatMode = getRepeatMode(); // current mode
                Playlist.ShuffleMode shuffleMode = getShuffleMode(); // current mode
                Playlist playlist = Audio173642_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio173642.this.playlist = playlist;
                    Audio173642.this.playlist.repeatMode = repeatMode;
                    Audio173642.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio173642.this.playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (same) {
                        playerService.setPlaylist(Audio173642.this.playlist);
                        playerService.playlistIndex = 0;
                    }
                }
                // The spinner is hidden even when no expanded list is available, so a failed
                // hand-over does not leave it running.
                hideProgressIndicator();
            } else if ("com.privinor.ostnaruto.Audio173642.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.privinor.ostnaruto.Audio173642.PlaylistManager.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.privinor.ostnaruto.PlaylistManager.extra.STATUS");
                if (message != null) {
                    // The STATUS extra must hold an exact PlaylistStatus name; only
                    // ERROR_EXPANDING stops the spinner, other statuses leave the screen as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideProgressIndicator();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the share item is forced into the toolbar with its icon; with sharing
        // off it is removed from the inflated menu.
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is captured here because this is the first point where the item exists;
        // a spinner request made earlier is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressIndicatorPending) {
                showProgressIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Ticks the submenu entry matching the stored modes each time the menu opens, so the checks
     * follow changes made by the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleSubMenu = shuffle.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL ticks the on entry.
                int index = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleMenuItem = shuffleSubMenu.findItem(index);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatSubMenu = repeat.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeIndex;
                // An unknown repeat mode falls back to ticking the off entry.
                switch (repeatMode) {
                    case OFF: {
                        repeatModeIndex = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatModeIndex = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatModeIndex = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        repeatModeIndex = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem repeatMenuItem = repeatSubMenu.findItem(repeatModeIndex);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves everything onCreate reads back: the pending track, the skipped stream URL, the dialog
     * flag and texts, menu flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadStreamUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is showing; otherwise
        // trackInfoScrollY is not written and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View wrapper = trackInfoView.findViewById(R.id.scrollview);
            if (wrapper != null) {
                trackInfoScrollY = wrapper.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressIndicatorPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Restoring is done in onCreate from the same bundle, so this only calls the superclass, which
     * also restores managed dialogs.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog is called, so
     * trackInfoView stays tied to the cached details dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Inflated without a parent because AlertDialog supplies its own container through
                // setView.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .a()
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int which) {
                                // after dismissal
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // if user pressed Back button
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            // Cancelling the progress dialog cancels the fetch, forgets the pending track and
            // removes the dialog, so the next request builds a fresh one.
            case EXTRACT_TRACK_INFO_DIALOG_ID:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        // If the fetch has already finished, infoTask is null and cancelling does
                        // nothing more; showTrackInfo removes the dialog in that case.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(EXTRACT_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every showDialog and when the framework restores a managed dialog. For id 3 this is
     * where the metadata fetch starts, so a restored progress dialog starts the fetch again for
     * the saved pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id,  Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            // only fill dialog while it is meant to be shown
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A null or empty title shows the track_has_no_title text rather than an empty
                    // heading.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // The artist, album, year, stream and description sections follow one pattern:
                // heading, divider and text are all visible with the text set when the value is
                // non-empty, and all three are GONE otherwise. Missing views are skipped one by
                // one.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View headingLine = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                headingLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                headingLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                headingLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is restored only when a description exists, and is posted so
                        // it runs after the new text has been laid out; before layout, scrollTo
                        // has no content height to move within.
                        final ScrollView wrapper = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (wrapper != null) {
                            wrapper.post(new Runnable() { // wait for it to be rendered
                                @Override
                                public void run() {
                                    wrapper.scrollTo(0, trackInfoScrollY); // restore position
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == EXTRACT_TRACK_INFO_DIALOG_ID) {
            // A copy of pendingTrack is captured so the error path can post it after pendingTrack
            // itself has been cleared.
            final AudioItem track = pendingTrack;
            if (track != null) {
                // Live streams are queried over the network by MetadataFetchTask; other tracks are
                // read either from a packaged asset or from the track's URI.
                if (track.source.isLiveStream()) {
                    String trackUrl = track.uri;
                    // A live stream whose URL equals lastBadStreamUri is not fetched again and shows
                    // empty info. A null URL also goes straight to empty info.
                    if (isNewStreamUri(trackUrl)) {
                        // The fetch result comes back through Audio173642_TrackInfoFetchCallback,
                        // which is given this activity and the track.
                        pendingTrack = track;
                        MetadataFetchTask.ProgressListener listener = new Audio173642_TrackInfoFetchCallback(this, track);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        infoTask = task;
                        task.execute(trackUrl);
                    } else {
                        // A stream URL that matches lastBadStreamUri goes straight to the details
                        // dialog with the shared empty metadata object.
                        showTrackInfo(track, StreamMetadata.empty());
                    }
                } else {
                    // Both file-based tasks report to the same
                    // Audio173642_TrackInfoDialogListener.
                    pendingTrack = track;
                    TrackInfoListener listener = new Audio173642_TrackInfoDialogListener(this, track);
                    if (track.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        infoTask = task;
                        try {
                            String trackUrl = track.uri;
                            // A non-empty playlist folder is prefixed to the asset name; with
                            // folder "music" and uri "a.mp3" the asset opened is "music/a.mp3".
                            String subfolder = (playlist != null) ? playlist.folder : null;
                            if (subfolder != null && !"".equals(subfolder)) {
                                trackUrl = subfolder + "/" + trackUrl;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(trackUrl);
                            task.execute(descriptor);
                        } catch (IOException ex) {
                            // When the asset cannot be opened the flow still ends in the details
                            // dialog, posted to the UI thread with null metadata so only the title
                            // and description appear.
                            ex.printStackTrace();
                            infoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() { // call in UI thread
                                    @Override
                                    public void run() {
                                        showTrackInfo(track, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset tracks pass their URI string straight to FileMetadataTask.
                        String trackUrl = track.uri;
                        FileMetadataTask task = new FileMetadataTask(listener);
                        infoTask = task;
                        task.execute(trackUrl);
                    }
                }
            } else {
                // With no pending track there is nothing to fetch, so the progress dialog is
                // removed on the next pass of the main loop rather than inside onPrepareDialog.
                if (handler != null) {
                    handler.post(new Runnable() { // call in UI thread
                        @Override
                        public void run() {
                            removeDialog(EXTRACT_TRACK_INFO_DIALOG_ID);
                        }
                    });
                }
            }
        }
    }

    /**
     * Order matters here: the controls are inflated before their buttons are looked up, the
     * RecyclerView gets its layout manager before any adapter is set, and saved state is read
     * before the playlist setup, which uses showingTrackInfo and the restored menu flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio173642_activity_title);

        // The control bar lives in a ViewStub; with NO_ID the inflated root keeps the id from its
        // own layout.
        ViewStub containerStub = (ViewStub) findViewById(R.id.music_controls);
        if (containerStub != null) {
            containerStub.setLayoutResource(R.layout.music_controls);
            containerStub.setInflatedId(View.NO_ID);
            if (containerStub.inflate() == null) {
                containerStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached because updatePlayPauseButtons toggles them on
        // every state change; prev, next and the indicators are only wired here.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView: it is used without a null check here and in
        // several later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme index is read once per instance.
        if (themeIndex == -1) {
            themeIndex = AppUtils.getThemeIndex(this);
        }

        // dialog becomes true when the details dialog was showing or a fetch was pending, which
        // makes the playlist load below use a maximum age of 0.
        boolean dialog = false;
        if (savedInstanceState != null) {
            // Each saved key is read with its default when absent, so a bundle without them leaves
            // nulls, zeros and false.
            dialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = dialog;
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled pending track means the progress dialog was up; the framework restores
            // that dialog and onPrepareDialog restarts the fetch.
            if (pendingTrack != null) { // resume showing progress dialog
                dialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title text goes back into the title view and into statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressIndicatorPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Whatever caused a refresh before recreation does not carry over.
        needsRefresh = false;
        // Unless a load or an expand is already running, this either starts a load (when the track
        // types can be expanded) or builds the list straight from the resource arrays.
        if (!Audio173642_PlaylistManager.isLoadingOrExpanding(this)) { // not loading or expanding
            // An expandable list is loaded asynchronously and arrives through
            // PlaylistManagerReceiver; the maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms
            // normally, and 0 while a track info flow is active.
            playlistExpandable = Playlist.needsExpansion(this, R.array.Audio173642_track_types, R.array.Audio173642_track_files);
            if (playlistExpandable) {
                needRefreshAction = true; // add refresh option menu item
                long maxAge;
                if (!showingTrackInfo && !dialog) {
                    maxAge = 86400000L; // maximum age of one day
                } else {
                    maxAge = 0L;
                }
                startPlaylistLoad(maxAge);
            } else { // no track extraction, so use resources for track resources
                // A non-expandable list is built directly from the four resource arrays, with the
                // stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio173642/playlist_647357_652434_173642";
                builder = builder.withResources(this, R.array.Audio173642_track_files, R.array.Audio173642_track_titles, R.array.Audio173642_track_descriptions, R.array.Audio173642_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // While a load or expand is already running, the flags are recomputed only on a fresh
            // start; after recreation the saved flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this, R.array.Audio173642_track_types, R.array.Audio173642_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner request may come before the menu exists, in which case
            // showProgressIndicator only records it as pending.
            if (Audio173642_PlaylistManager.isExpanding(this)) { // if currently expanding
                showProgressIndicator(); // start progress indicator
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is recorded when the screen is created.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for the toolbar theme's colors rather than a fixed color.
        applyThemeColors(-1);
    }

    /**
     * Reads the player type, binds the player service unless a bind is done or pending, binds the
     * cache service, registers receivers that are not yet registered, and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);
        // The bind intent carries the START action and player type 0, and the same intent form is
        // later reused by playTrackAt when it has to bind.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playerIntent = new Intent("com.privinor.ostnaruto.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.privinor.ostnaruto.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; onStop unbinds it only when cacheServiceBound
        // was set by a completed connection.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created only when its field is null; onStop nulls all three, so every
        // start registers each one once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privinor.ostnaruto.broadcast.STATE_CHANGED");
            filter.addAction("com.privinor.ostnaruto.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.privinor.ostnaruto.broadcast.POSITION_CHANGED");
            filter.addAction("com.privinor.ostnaruto.broadcast.TRACK_CHANGED");
            filter.addAction("com.privinor.ostnaruto.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        // The ringtone receiver listens for the two result actions of SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privinor.ostnaruto.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.privinor.ostnaruto.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        // The playlist receiver listens for the five actions sent by Audio173642_PlaylistManager
        // for this screen.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privinor.ostnaruto.Audio173642.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.privinor.ostnaruto.Audio173642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.privinor.ostnaruto.Audio173642.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.privinor.ostnaruto.Audio173642.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.privinor.ostnaruto.Audio173642.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // On the first start playerService is still null, so the seek bar is disabled until
        // playerConnection calls this again.
        updateSeekBar();
    }

    /**
     * Undoes onStart in the same layers: save the list, stop the sync, unbind both services,
     * unregister the receivers, then drop cached views and the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written out before the screen stops, unless a save or an expand
        // is running.
        if (playlistExpandable && !Audio173642_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // cancel(true) also stops onPostExecute from running, so the pass cannot redraw a stopped
        // screen.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A completed or pending binding is undone here. Both binding flags are reset together.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Only a completed cache connection is unbound.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these cached views makes the next update look them up again;
        // hideProgressIndicator also clears the pending flag.
        titleView = null;
        seekBar = null;
        hideProgressIndicator();
    }

    /**
     * Cancels any running metadata fetch and forgets the pending track and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        playerService = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The list scroll position and playlist state are written on every pause, so
     * refreshPlaylistView can restore the position later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // configChanging is cleared after the save; onRetainCustomNonConfigurationInstance sets it
        // during a configuration change.
        savePlaylistState();
        configChanging = false;
    }

    /**
     * Only an expandable list is refreshed on return: a saved EXPANDED status expands again, a
     * saved SAVED status loads with the one-day maximum age, and any other status leaves the list
     * alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio173642_PlaylistManager.getSavedStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
        // intentionally empty
    }

    /**
     * Context items carry the list position in their item id and the action in their group id, as
     * added in onCreateTrackContextMenu. Groups 1–3 set sounds, 4 shares, 6 shows track info, and
     * 12, 13 and 19 download, cancel a download and delete a download.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // Context items carry the list position as their item id; menu items not built by
        // onCreateTrackContextMenu go to the superclass when their id is -1.
        int position = item.getItemId();
        if (position != -1) { // item selected for a context menu, not a menu item
            int action = item.getGroupId();
            switch (action) {
                // The sound groups share one chain: on Android M and above the write-settings
                // screen is requested first if needed, then the storage permission, and only then
                // setAsRingtone runs with the stored position.
                case 1 : { // use as ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE, position);
                        }
                    }
                    break;
                }
                case 2 : { // use as notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION, position);
                        }
                    }
                    break;
                }
                case 3 : { // use as alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(EXTERNAL_STORAGE_PERMISSION_FOR_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(EXTERNAL_STORAGE_PERMISSION_FOR_ALARM, position);
                        }
                    }
                    break;
                }
                // Sharing a row builds the text from that row's track; a missing playlist or item
                // shows an error toast instead.
                case 4 : { // share
                    if (contextShareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String text = buildListeningText(track);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                // Only the pending track is set here; the progress dialog's onPrepareDialog starts
                // the fetch for it.
                case 6 : { // track info
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            pendingTrack = track;
                            showDialog(EXTRACT_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                }
                // Groups 11 and 12 both queue the track for download with forPlaylist false; 11
                // asks for autoplay after downloading, 12 does not. Live streams and tracks that
                // are not cacheable are skipped.
                case 11 : {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isCacheable() && !track.source.isLiveStream()) {
                            if (cacheService != null) {
                                boolean autoPlay = true;
                                boolean forPlaylist = false; // play now
                                cacheService.download(track.uri, forPlaylist, autoPlay);
                            } else {
                                // Without a bound cache service, the same request goes out as a
                                // DOWNLOAD intent to AudioCacheService with the track URI and
                                // autoplay flag.
                                Intent intent = new Intent("com.privinor.ostnaruto.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.privinor.ostnaruto.extra.FROM_URI", track.uri);
                                intent.putExtra("com.privinor.ostnaruto.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 12 : {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isCacheable() && !track.source.isLiveStream()) {
                            if (cacheService != null) {
                                boolean autoPlay = false;
                                boolean forPlaylist = false; // download now
                                cacheService.download(track.uri, forPlaylist, autoPlay);
                            } else {
                                Intent intent = new Intent("com.privinor.ostnaruto.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.privinor.ostnaruto.extra.FROM_URI", track.uri);
                                intent.putExtra("com.privinor.ostnaruto.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service; there is no intent fallback.
                case 13 : {
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both simply play the selected row.
                case 14 : {
                    playTrackAt(position);
                    break;
                }
                case 15 : {
                    playTrackAt(position);
                    break;
                }
                // Groups 16 and 17 act only when the service holds this playlist and the row is
                // playable; the pause or stop intent then goes to the service as a whole, not to
                // the row.
                case 16 : {
                    if (playerService != null && playlist != null) {
                        boolean same = playlist.isSamePlaylist(playerService.getPlaylist());
                        if (same && playlist.isPlayable(position)) {
                            playerService.playlistIndex = 0;
                            playerService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }
                case 17 : {
                    if (playerService != null && playlist != null) {
                        boolean same = playlist.isSamePlaylist(playerService.getPlaylist());
                        if (same && playlist.isPlayable(position)) {
                            playerService.playlistIndex = 0;
                            playerService.setAutoPlay(false);
                            Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                // Resets a track's stored progress to 0. If the service holds this list and the
                // row is playable it also seeks playback to 0; otherwise only the cache record is
                // reset. The list redraws whenever a reset was made.
                case 18 : {
                    if (playerService != null && playlist != null) {
                        boolean same = playlist.isSamePlaylist(playerService.getPlaylist());
                        boolean refresh = false;
                        if (same && playlist.isPlayable(position)) {
                            playerService.playlistIndex = 0;
                            playerService.setAutoPlay(false);
                            playerService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the downloaded file through the bound service, or with a DELETE intent
                // when the service is not bound.
                case 19 : {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(track.uri);
                            } else {
                                Intent intent = new Intent("com.privinor.ostnaruto.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.privinor.ostnaruto.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Unknown groups go to the superclass without marking the item handled.
                default : {
                    return super.onContextItemSelected(item);
                }
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Options that are not handled here, or that leave handled false, go on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track : {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.share : {
                // Share text comes from the service when it has a track, else from the playlist's
                // current item, else the app name.
                String text = "";
                if (playerService != null && playerService.hasTrack()) {
                    String trackTitle = playerService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    // When the track allows showing its URI it is appended after a space; a
                    // service title "Song" with URI "u" gives the listening_to text for "Song"
                    // followed by " u".
                    AudioItem track = playerService.getCurrentItem();
                    if (track != null && track.showUri()) {
                        String url = track.uri;
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildListeningText formats the current item the same way the row share does.
                    text = buildListeningText(playlist.getCurrentItem());
                }
                // With no usable title or URL the text names the app instead.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.stop : {
                if (playerService != null) {
                    Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            // The scroll position is saved before expanding so the refreshed list can return to
            // it.
            case R.id.refresh : {
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            }
            // The menu shuffle entries call setPlaylistMode with no message, so no toast appears;
            // the indicator button passes one.
            case R.id.shuffle_mode_on : { // subitem from shuffle mode item
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off : { // subitem from shuffle mode item
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off : { // subitem from repeat mode item
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single : { // subitem from repeat mode item
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all : { // subitem from repeat mode item
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
        }
        // The superclass is asked only when this method did not handle the item.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Play and pause always address the bound service; previous and next go to the service only
     * while it holds this playlist, and otherwise just move this list's cursor and redraw.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this playlist to the service first, so pressing play always switches the
            // service to this screen's list at its current index (0 when there is no playlist).
            if (id == R.id.play) {
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.playlistIndex = 0;
                    Intent playIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    playIntent.putExtra("com.privinor.ostnaruto.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.privinor.ostnaruto.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (playerService != null) {
                    Intent pauseIntent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (playerService != null) {
                    Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // The isPlaybackActive check guarantees playerService is non-null before its
                // action is read.
                if (isPlaybackActive()) {
                    Intent previousIntent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
                    startService(previousIntent);
                } else {
                    // Moving the cursor locally does not start playback; the next play press uses
                    // the new current index.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    Intent nextIntent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The button toggles between sequential and shuffle and announces the new state in
                // a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    String text = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(mode, text);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    String text = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(mode, text);
                }
            } else if (id == R.id.indicator_repeat) {
                // The button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, announcing each new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF : {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        String text = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, text);
                        break;
                    }
                    case ONE_TRACK : {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        String text = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, text);
                        break;
                    }
                    case ALL_TRACKS : {
                        mode = Playlist.RepeatMode.OFF;
                        String text = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, text);
                        break;
                    }
                    default :
                        break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // The result code from the settings screen is ignored; the permission itself is checked
        // again.
        if (request == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            // When permission was granted, the storage step resumes with the request and position
            // stored before the settings screen opened.
            if (canWriteSettings()) { // user allowed action
                if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
                    // request storage permission now that we have settings permission
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionPosition);
                }
            } else { // user didn't allow action
                // Refusal clears the pending pair, ending the chain.
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(request, result, data);
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text is still saved
     * and restored.
     */
    void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Time labels are found lazily and cached, so setting text before the controls exist is a
     * no-op.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The adapter is created once with this activity as its three listeners and the row layout for
     * this screen; later calls only swap its playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio173642));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // restore previous list position
            SharedPreferences shared = getPreferences(MODE_PRIVATE);
            if (shared != null) {
                // Restores the top row stored by savePlaylistState; 0 when nothing was stored.
                int listIndex = shared.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh starts track 0 when the service is stopped, or when it is paused
            // on a different list; a service playing, or paused on this list, is left alone.
            if (needsRefresh && playlist != null && playerService != null) {
                boolean same = playlist.isSamePlaylist(playerService.getPlaylist());
                // On a pending refresh, the first track plays when the service is stopped, or
                // when it is paused on a different playlist.
                if (playerService.isStopped() || (playerService.isPaused() && !same)) {
                    playTrackAt(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * Without a refresh item the request is only recorded; onCreateOptionsMenu shows it later.
     */
    private void showProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressIndicatorPending = false;
        } else {
            progressIndicatorPending = true;
        }
    }

    /**
     * Removing the action view restores the refresh icon; the pending flag is cleared whether or
     * not the item exists.
     */
    private void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressIndicatorPending = false;
    }

    /**
     * True when a service is bound and its playlist isSamePlaylist this activity's. It does not say
     * whether audio is actually playing.
     */
    private boolean isPlaybackActive() {
        return playerService != null && (playlist != null && playlist.isSamePlaylist(playerService.getPlaylist()));
    }

    /**
     * The seek bar is looked up fresh each call because onStop nulls it. It is enabled only while
     * the service holds this playlist; then the maximum is the duration, the labels show position
     * and duration, and the one-second updater starts while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playerService != null && isPlaybackActive()) {
                seekBar.setEnabled(true);
                if (playerService.hasTrack()) {
                    // The seek bar's range is the service duration, so progress and seek values
                    // use the same units as getPosition and seekTo.
                    seekBar.setMax(playerService.getDuration());
                    // The title is filled from the service only when no title view has been cached
                    // yet, as after onStop or playTrackAt.
                    if (titleView == null) {
                        setTrackTitle(playerService.getTrackTitle());
                    }
                    int position = playerService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = playerService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starting the updater only while playing keeps a paused track from polling.
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener replaces the old one on each call; only user drags are sent to
                // the service, and only while it still holds this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar sbar, int newPositionFromUser, boolean fromUser) {
                        if (fromUser && playerService != null) {
                            if (isPlaybackActive()) {
                                playerService.seekTo(newPositionFromUser);
                            }
                            setCurrentTimeText(TimeFormatter.format(newPositionFromUser)); // refresh without extra playerService call
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // nothing to do
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // nothing to do
                    }
                });

                // Buttons follow the service's actual play state once the seek bar is set up.
                updatePlayPauseButtons(playerService.isPlaying());
            } else {
                // A disabled seek bar keeps its listener from any earlier call, but a disabled bar
                // takes no user drags.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Returns true only for a non-null URL that differs from lastBadStreamUri; with
     * lastBadStreamUri null any non-null URL counts as new, and a null URL is never new.
     */
    private boolean isNewStreamUri(String trackUrl) {
        boolean different = false;
        if (trackUrl != null) {
            different = !trackUrl.equals(lastBadStreamUri);
        }
        return different;
    }

    /**
     * Moves this list to the index and, when the adapter has a track there and a service exists,
     * hands the list to the service and sends a play intent with that index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The list cursor moves even when nothing can be played, so the row shows as current.
            playlist.setCurrentIndex(index);
        }
        AudioItem track = null;
        // The track is fetched through the adapter, which holds the same playlist object after
        // refreshPlaylistView.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            track = adapter.getItem(index);
        }
        // Nothing is sent to the service when the index has no track or no service is held.
        if (track != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.playlistIndex = 0;
            playerService.setAutoPlay(false);
            Intent playIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            playIntent.putExtra("com.privinor.ostnaruto.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached title view makes updateSeekBar fill in the new track's title.
            titleView = null; // start anew
            // When not bound, the play intent is reused to bind; playerConnection then updates the
            // seek bar, otherwise it is updated now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Pause shows only when the service is playing this playlist; playback of any other list, or
     * none, shows the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playablePlaylist = playing && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playablePlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playablePlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset to the plain shuffle icon with the secondary tint;
     * SHUFFLE keeps the current drawable and applies the accent color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL : {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE : {
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default : {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF and unknown modes use the plain repeat icon with the secondary tint; ONE_TRACK uses the
     * repeat-one icon and ALL_TRACKS the plain icon, both finishing with the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF : {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK : {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // The last setColorFilter call decides the color, so ALL_TRACKS ends up in the
                // accent color.
                case ALL_TRACKS : {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default : {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Each item uses its action as group id and the row index as item id, the pair
     * onContextItemSelected decodes. An invalid index leaves the menu empty.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Without a track at the index the header falls back to a generic title and the info item
        // is left out.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a cell radio, matching the check in setAsRingtone.
            if (ringtoneEnabled && hasCellRadio()) { // don't show ringtone menu item if phone doesn't have cell radio
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // Download, cancel and delete appear only for cacheable tracks that are not live
            // streams, the same test used when the download runs.
            if (track != null && track.isCacheable() && !track.source.isLiveStream()) {
                menu.add(12, index, 0, R.string.audio_context_menu_download);
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Row taps play the row; a negative index is ignored.
     */
    @Override
    public void onTrackSelected(int index) {
        if (index >= 0) {
            playTrackAt(index);
        }
    }

    /**
     * Builds the text inside the listening_to string: the title, then the non-empty parts of
     * artist, album and year in brackets, then the URI when the track allows it. Title "Song",
     * artist "A", album "B" gives "Song (A, B)".
     */
    private String buildListeningText(AudioItem track) {
        String text = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                text = title;
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // The bracket opens only when at least one part exists, so a bare title gets no
                // empty brackets.
                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }
                // The URI is added only for titled tracks that allow it; untitled tracks use the
                // URI alone below.
                if (track.showUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += track.uri;
                }
            } else {
                // An untitled track with no URL leaves the text empty.
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    text = track.uri;
                }
            }
        }
        // The result is always the formatted listening_to string, even when text is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * With -1 the accent comes from the toolbar theme when one is set, otherwise the previous
     * accent stays. The secondary tint is derived from the accent through the same theme, then
     * both colors are applied to every control that exists.
     */
    private void applyThemeColors(int color) { // explicitly set color or -1 for the theme's color
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.readColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = color;
        }
        // The tint starts equal to the accent and is replaced only when a toolbar theme exists.
        tintColor = accentColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryTint(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * A color of -1 keeps the control bar's background; colorDark is passed on, so -1 there falls
     * back to the theme's accent.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int colorDark) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout toolbarView = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbarView != null) {
                toolbarView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(colorDark);
    }

    /**
     * Decides whether the ringtone option applies: a phone type of PHONE_TYPE_NONE means no cell
     * radio.
     */
    private boolean hasCellRadio() {
        boolean hasRadio;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having a radio, so the ringtone option stays
        // available.
        if (telephony == null) { // service not found
            hasRadio = true;
        } else {
            hasRadio = (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE); // false if Wi-Fi only tablet
        }
        return hasRadio;
    }

    /**
     * May be called from a task callback: the task fields are cleared at once, and all dialog work
     * is posted to the main thread.
     */
    void showTrackInfo(AudioItem track, StreamMetadata info) {
        infoTask = null;
        pendingTrack = null;
        if (handler != null) {
            final AudioItem finalTrack = track;
            final StreamMetadata finalInfo = info;
            handler.post(new Runnable() { // call in UI thread
                @Override
                public void run() {
                    // remove dialog, then show properly refreshed dialog
                    removeDialog(EXTRACT_TRACK_INFO_DIALOG_ID);
                    // Lines are joined with the platform line separator.
                    String br = System.getProperty("line.separator");
                    // Metadata is shown only for a non-null result that is not the very object
                    // returned by StreamMetadata.empty(), since the comparison is by reference. The
                    // title is the track title, a blank line, then the stream title when there is
                    // one.
                    if (finalInfo != null && finalInfo != StreamMetadata.empty()) {
                        if (finalInfo.getSongTitle().length() > 0) {
                            // With track title "T" and stream song "S", the dialog title reads T,
                            // a blank line, then S.
                            trackInfoTitle = finalTrack.title + br + br + finalInfo.getSongTitle();
                        } else {
                            trackInfoTitle = finalTrack.title;
                        }
                        StringBuilder metadata = new StringBuilder();
                        // A non-zero online field counts as online; the listener and bitrate
                        // figures are filled into their resource strings.
                        metadata.append((finalInfo.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        metadata.append(br);
                        metadata.append(getString(R.string.metadata_current_listeners, finalInfo.currentListeners, finalInfo.uniqueListeners));
                        metadata.append(br);
                        metadata.append(getString(R.string.metadata_peak_listeners, finalInfo.peakListeners));
                        metadata.append(br);
                        metadata.append(getString(R.string.metadata_max_listeners, finalInfo.maxListeners));
                        metadata.append(br);
                        metadata.append(getString(R.string.metadata_bitrate, finalInfo.bitrate));
                        trackInfoShoutcast = metadata.toString();
                    } else {
                        trackInfoTitle = finalTrack.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so those sections stay
                    // hidden in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalTrack.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                }
            });
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the service on the track it already has. If
     * the service holds a playlist that neither isEqualTo the field nor isSamePlaylist newPlaylist, the
     * method returns and the service is not touched. Both callers assign the field to newPlaylist
     * just before calling, so `playlist` here is the same object as newPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is done without a service or a new list.
        if (playerService != null && newPlaylist != null) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // find the track the service is on within the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it still points at the item the
                    // service reports as current. The -1 test comes first, so getItem is never
                    // asked for -1. Otherwise the current item is found with indexOf, then by URL,
                    // so a reloaded list made of new item objects still finds it. With no current
                    // item the index becomes -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), playerService.getCurrentItem())) {
                        AudioItem current = playerService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not valid in the new list leaves the new list's own current index
                    // in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so the rows show it.
                newPlaylist.playbackState = playerService.getPlaybackState();
            }
            // The service gets the new list even when it held no list before.
            playerService.setPlaylist(newPlaylist);
            playerService.playlistIndex = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty URL, and a file at the path the service
     * reports for it.
     */
    private boolean isCachedFileOnDisk(String url) {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
    }

    /**
     * The static current playlist is set before the service is started because the manager reads
     * it from there; the file name must match the one used for loading.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.privinor.ostnaruto.Audio173642.PlaylistManager.action.SAVE", null, this, Audio173642_PlaylistManager.class);
        saveIntent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILENAME", "Audio173642_playlist.json");
        Audio173642_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The maximum age is passed in milliseconds; onCreate uses one day or 0, and onRestart one
     * day.
     */
    private void startPlaylistLoad(long extractionMaxAge) {
        Intent loadIntent = new Intent("com.privinor.ostnaruto.Audio173642.PlaylistManager.action.LOAD", null, this, Audio173642_PlaylistManager.class);
        loadIntent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILENAME", "Audio173642_playlist.json");
        loadIntent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.MAX_AGE_MILLISECS", extractionMaxAge);
        startService(loadIntent);
    }

    /**
     * The request carries an empty playlist with the same storage key, owner class and stored
     * modes as the list built in onCreate, plus the four resource arrays to expand.
     */
    private void expandPlaylist() {
        Intent extractIntent = new Intent("com.privinor.ostnaruto.Audio173642.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio173642_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        String source = "Audio173642/playlist_647357_652434_173642";
        builder.storageKey = source;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode(); // preferences
        builder.repeatMode = getRepeatMode(); // preferences
        builder.ownerClassName = getClass().getName();
        // The empty list is placed as the manager's current playlist before the service starts, as
        // savePlaylist does.
        Playlist emptyWrapper = builder.build();
        Audio173642_PlaylistManager.setCurrentPlaylist(emptyWrapper);
        extractIntent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILES_RES_ID", R.array.Audio173642_track_files);
        extractIntent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio173642_track_titles);
        extractIntent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio173642_track_descriptions);
        extractIntent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio173642_track_types);
        extractIntent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILENAME", "Audio173642_playlist.json");
        // Saving after expansion is why the PLAYLIST_EXPANDED handler does not save again.
        extractIntent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(extractIntent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showProgressIndicator();
    }

    /**
     * The stored preference wins; it defaults to SEQUENTIAL when absent, and the playlist or
     * service fallbacks are reached only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences shared = getSharedPreferences("com.privinor.ostnaruto.AudioActivity", MODE_PRIVATE);
        if (shared != null) {
            // The stored text must be an exact ShuffleMode name, as valueOf parses it.
            mode = Playlist.ShuffleMode.valueOf(shared.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (playerService != null) {
                mode = playerService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences shared = getSharedPreferences("com.privinor.ostnaruto.AudioActivity", MODE_PRIVATE);
        if (shared != null) {
            mode = Playlist.RepeatMode.valueOf(shared.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (playerService != null) {
                mode = playerService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to this list, shuffling it when shuffle is chosen, then to the service's
     * list, then stores it and optionally shows a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (playerService != null) {
            servicePlaylist = playerService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // A service list with the same tracks as this list is not shuffled again, since
                // this list was already shuffled above.
                boolean same = playlist != null && servicePlaylist.hasSameTracks(playlist);
                if (!same) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences shared = getSharedPreferences("com.privinor.ostnaruto.AudioActivity", MODE_PRIVATE);
        if (shared != null) {
            SharedPreferences.Editor editor = shared.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode sees the new value on its next
                // read.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told directly, then this list, the indicator and the stored preference
     * follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences shared = getSharedPreferences("com.privinor.ostnaruto.AudioActivity", MODE_PRIVATE);
        if (shared != null) {
            SharedPreferences.Editor editor = shared.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Checks run in order: storage mounted, a playlist, a valid position, not a live stream, and a
     * cell radio for ringtones; each failure shows its own toast.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        // Setting a sound writes to external storage, so unmounted storage stops the request
        // before any lookup.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) { // need to write to storage
            if (playlist != null) { // have a track list to use for lookup
                AudioItem track = null;
                // An invalid position, including -1 from a cleared pending request, leaves track
                // null.
                if (playlist.isValidIndex(position)) { // position valid in list
                    track = playlist.getItem(position);
                }
                if (track != null) { // track info at position successfully retrieved
                    if (track.source.isLiveStream()) {
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName), Toast.LENGTH_LONG).show();
                    } else if (!hasCellRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) { // wi-fi-only tablets
                        // Notification and alarm sounds are still allowed without a cell radio;
                        // only ringtones are refused.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the track, the playlist folder and the type, and
                        // reports back through SetRingtoneReceiver.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.privinor.ostnaruto.SetRingtoneService.AUDIO_ITEM", track);
                        setRingtoneIntent.putExtra("com.privinor.ostnaruto.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.privinor.ostnaruto.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast
                    .LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other type throws, and
     * the callers here only pass those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return ringtoneTypeName;
    }

    /**
     * Before Android M, writing system settings needs no separate grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean haveSettingsPermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // special permission for settings writing
            haveSettingsPermission = Settings.System.canWrite(this);
        } else {
            haveSettingsPermission = true;
        }
        return haveSettingsPermission;
    }

    /**
     * The pair is stored before the dialog so onActivityResult can resume the chain; OK opens the
     * write-settings page for this package, Cancel or dismissing clears the pair.
     */
    private void requestWriteSettingsPermission(int request, int position) {
        pendingPermissionRequest = request;
        pendingPermissionPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI points the settings page at this app's package name.
                        settingsIntent.setData(Uri.parse("package:com.privinor.ostnaruto"));
                        startActivityForResult(settingsIntent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: // same as next
                    default: { // includes NEUTRAL
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * The pair is stored first because the rationale dialog and onRequestPermissionsResult both
     * read it back. When permission is already held, the action runs at once and the pair is
     * cleared.
     */
    private void requestStoragePermission(int request, int position) {
        pendingPermissionRequest = request;
        pendingPermissionPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog requests the permission with pendingPermissionRequest as the
            // code, so the result is routed by the same number.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show rationale first
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio173642.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: // same as next
                            default: { // includes NEUTRAL
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                // request without rationale
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request);
            }
        } else {
            // permission has been granted, take action
            switch (request) {
                // Each stored code maps to its RingtoneManager type; an unknown code does nothing
                // but still clears the pair.
                case EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE: {
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION: {
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case EXTERNAL_STORAGE_PERMISSION_FOR_ALARM: {
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingPermissionPosition = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument;
     * dismissing goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Empty or null messages show nothing; the single Toast is created on first use and its text
     * replaced afterwards.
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
     * Stores the first fully visible row, or 0 when none is fully visible, together with this
     * playlist's playback state and current index, in the activity's private preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // NO_POSITION is returned when no row is completely visible, for example an empty
            // list.
            int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topPosition == RecyclerView.NO_POSITION) {
                topPosition = 0;
            }
            SharedPreferences shared = getPreferences(MODE_PRIVATE);
            if (shared != null) {
                SharedPreferences.Editor editor = shared.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reconciles cache records with the disk and the player on a worker thread, reading the
     * activity's fields directly, and reports whether any record changed so the list can redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio173642 activity;

        /**
         * With a service, each track's downloaded flag is checked against the disk, queued tracks
         * are downloaded when auto download is on, stale playing or streaming marks are stopped,
         * and the current track gets the player's state. Without a service only the downloaded
         * flags are checked.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // changed is a Boolean so onPostExecute can skip the redraw when nothing was altered.
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                // The loops stop early once the task is cancelled, which onStop does.
                if (activity.playerService != null) {
                    boolean active = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
                    // When the service holds another list, an empty item is used so isCurrent
                    // compares each track against nothing of this list.
                    AudioItem current = active ? activity.playerService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.isSameAs(current);
                            // Tracks without a cache record skip the record checks but can still
                            // be marked by the current-track step below.
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // drop the downloaded flag when the file is gone or caching is off
                                if (cacheItem.downloaded && !(cachingEnabled && activity.isCachedFileOnDisk(url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads started here do not set changed; the redraw is
                                // left to later updates.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.source.isLiveStream()) {
                                        activity.cacheService.download(track.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!active || !isCurrent)) {
                                    // A track still marked playing or streaming that is not the
                                    // current one of an active list is set to STOPPED.
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; a stopped player leaves its mark unchanged.
                            if (active && isCurrent) {
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are reconciled with the disk.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).downloaded
                                    && !(cachingEnabled && activity.isCachedFileOnDisk(url))) {
                                activity.cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // A missing playlist or cache service counts as no change.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled pass or one with no change does not redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The recycler view may be null if the pass finishes before onCreate set it, so it is
            // checked first.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
