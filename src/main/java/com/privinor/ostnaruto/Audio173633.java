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

public class Audio173633 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Feeds the superclass the string array resource activity_000_classes; nothing else in this
     * class reads it.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Root view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills its
     * sections and onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * True from the moment showTrackInfo opens the info dialog until its OK button or a cancel
     * clears it. It is saved with the instance state, lets onPrepareDialog fill the dialog, and in
     * onCreate it feeds the choice of age limit for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Texts for the track info dialog, written by setTrackInfo and carried through instance state;
     * onPrepareDialog hides any section whose text is null or empty. setTrackInfo sets artist,
     * album and year to "", so those three rows stay hidden after a fresh fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState while the dialog is up,
     * set to 0 by showTrackInfo for a new dialog and reapplied by onPrepareDialog once the view
     * has been laid out.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched. MENU_TRACK_INFO sets it before showing the progress
     * dialog, onPrepareDialog reads it to pick and start a task, and showTrackInfo, the progress
     * dialog's cancel, an asset open failure and onDestroy clear it. It is saved with the instance
     * state, so a recreated activity restarts the fetch when the progress dialog is prepared
     * again.
     */
    AudioItem pendingTrackItem;
    /**
     * Metadata task currently running, kept so the progress dialog's cancel and onDestroy can stop
     * it; showTrackInfo drops the reference once a result arrives.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Compared by isNewStreamUri; when it equals a live stream's URI the network fetch is skipped
     * and empty metadata is shown. Declared volatile so a write made on any thread is seen by that
     * read on the UI thread.
     */
    volatile String lastBadStreamUri;
    /**
     * Views found lazily by the setters below. onStop nulls trackTitleView and seekBar, so the
     * next update looks them up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent; it is saved with
     * the instance state and checked against R.string.no_track before the title is blanked on
     * stop.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * Player service reference taken from the binder in onServiceConnected. onStop leaves it set;
     * only onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart and playTrackAt test them to avoid binding twice, and onStop unbinds when
     * either is true and resets both.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;

    /**
     * Cache service reference and bound flag, set by cacheConnection; the download and delete menu
     * entries use the reference directly when present and fall back to service intents otherwise.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * A receiver field is null while unregistered. onStart creates and registers a receiver only
     * when its field is null and onStop unregisters and nulls it, so repeated start/stop cycles do
     * not register one twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Toolbar swatch colour from onToolbarSwatchReady, used as the music controls' background.
     */
    private int swatchColor;
    /**
     * -1 means not yet chosen; onCreate fills it from AppUtils.getThemeIndex and the share text
     * passes it to AppUtils.getAppName.
     */
    int themeColor = -1;
    /**
     * primaryColor tints the transport buttons, title and time texts and the active shuffle or
     * repeat icon; iconTint tints inactive mode icons. Both keep these starting values until
     * applyThemeColors, first called from onCreate, replaces them.
     */
    private int primaryColor = -536870913;
    private int iconTint = -536870913;

    /**
     * Shared by all instances of this activity; isParentReachable asks it with the key "material".
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker =
            new AndromoActivity.ParentReachabilityChecker();

    /**
     * The activity's current playlist. Load and expand broadcasts replace it outright, and
     * onServiceConnected may swap it for the service's own object when both describe the same
     * playlist, after which changes made through either reference act on one list.
     */
    private Playlist playlist;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Sound type request code and track index carried across the rationale dialog, the system
     * settings screen and the runtime permission callback; -1 in either means nothing is pending.
     * Completion and cancel paths reset both to -1. They are not saved with the instance state, so
     * after recreation a late permission result sees -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Request codes handed to requestPermissions; the same values choose the sound type in
     * setRingtoneWithPermission and onRequestPermissionsResult.
     */
    private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
    private static final int SET_NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
    private static final int SET_ALARM_SOUND_PERMISSION_REQUEST = 3;

    /**
     * Request code for the write-settings screen, matched in onActivityResult and kept apart from
     * the permission codes 1 to 3.
     */
    private static final int WRITE_SETTINGS_PERMISSIONS_REQUEST = 50;

    /**
     * Managed dialog ids passed to showDialog and dispatched in onCreateDialog and
     * onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * No other line in this class assigns these flags, so with these values
     * onCreateTrackContextMenu adds Share but none of the ringtone, notification or alarm entries,
     * and onContextItemSelected ignores those three groups.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * When true the toolbar share item is shown as an action with its icon; when false it is
     * removed from the menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * Visibility phase for the blinking current time; each blinker tick shows the view if set,
     * hides it if not, then flips it.
     */
    private boolean blinkOn = false;

    /**
     * CacheSyncTask started when the cache service connects; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheRefreshTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the resource arrays need expansion by the playlist manager. It is saved with the
     * instance state and decides whether onStop saves the playlist, whether onRestart reloads it
     * and, through needRefreshAction, whether the refresh item appears.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or player connection starts track 0 and clears it;
     * onCreate sets it to false.
     */
    private boolean restorePending;
    /**
     * Set when the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;

    private static boolean firstRun = true;

    /**
     * Cache file the cache service is switched to on each connection.
     */
    private final static String CACHE_FILENAME = "Audio173633_cache.dat";
    private final static String PLAYER_STATE_NAME = "playerState";
    /**
     * File the playlist manager loads from and saves to for this activity.
     */
    private final static String PLAYLIST_FILENAME = "Audio173633_playlist.json";
    /**
     * Storage key given to both PlaylistBuilder instances created in this class.
     */
    private final static String PLAYLIST_STORAGE_KEY = "Audio173633/" + "playlist_647357_652434_173633";
    /**
     * Keys in this activity's own getPreferences file, written by savePlaylistState; of these,
     * only LIST_INDEX_NAME is read back here, by refreshPlaylistView.
     */
    private final static String LIST_INDEX_NAME = "listIndex";
    private final static String CURRENT_TRACK_NAME = "currentTrack";

    /**
     * Refresh menu item, or null when the menu is not built yet or has no refresh entry;
     * startRefreshProgress and stopRefreshProgress swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * actionProgressPending remembers a spinner request made before refreshMenuItem existed so
     * onCreateOptionsMenu can apply it; needRefreshAction decides whether the refresh entry stays
     * in the menu. Both are saved with the instance state.
     */
    private boolean actionProgressPending;
    private boolean needRefreshAction;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheStore cacheHandle;

    /**
     * Named preferences file for shuffle and repeat modes; unlike getPreferences, which is keyed
     * by the activity's class, a named file is shared by any code that opens the same name.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.privinor.ostnaruto.AudioActivity";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread; showTrackInfo and onPrepareDialog use it to move dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Maps one of the three RingtoneManager types to its display name for toasts; any other value
     * throws IllegalArgumentException, and the callers in this class pass only those three.
     */
    private String getSoundTypeName(int type) {
        String desc;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                desc = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                desc = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                desc = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return desc;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream and, for ringtones, that the device has a phone radio; a
     * failure at any step shows a long toast naming the problem. When all pass it starts
     * SetRingtoneService with the item, the playlist folder and the type, and that service does
     * the work.
     */
    private void setAsSound(int trackNumber, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                // Out-of-range indexes, including a -1 left after a lost permission request, give
                // a null item and the could-not-get-item toast.
                if (playlist.isValidIndex(trackNumber)) {
                    item = playlist.getItem(trackNumber);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones need telephony; notification and alarm sounds are allowed on
                        // any device.
                        boolean cellularPhone = isCellularPhone();
                        if (!cellularPhone && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.privinor.ostnaruto.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.privinor.ostnaruto.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            serviceIntent.putExtra("com.privinor.ostnaruto.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both buttons share one click listener that switches on the button id; a back press or
     * outside touch goes to cancelListener instead, so callers reset their pending state in both.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the request first because the permission answer arrives later, keyed only by request
     * code. With permission already granted it sets the sound at once and clears the pending pair;
     * otherwise it shows the rationale dialog when the platform asks for one, or requests
     * directly, and onRequestPermissionsResult finishes the job.
     */
    private void setRingtoneWithPermission(int permissionRequestCode, int trackIndex) {
        pendingRequestCode = permissionRequestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio173633.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // A negative click or any other button drops the request
                                        // without asking the system.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        } else {
            // Permission already held: the request code picks the RingtoneManager type; unknown
            // codes do nothing but still clear the pending pair.
            switch (permissionRequestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SET_ALARM_SOUND_PERMISSION_REQUEST:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Before API 23 there is no per-app write-settings grant, so it reports true; from 23 on it
     * asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Explains the need for the write-settings grant and, on OK, opens the system screen for this
     * package; onActivityResult picks up WRITE_SETTINGS_PERMISSIONS_REQUEST, checks the grant
     * again and continues into setRingtoneWithPermission, so the settings grant comes before the
     * storage permission.
     */
    private void requestWriteSettingsAndSet(int permissionRequestCode, int trackIndex) {
        pendingRequestCode = permissionRequestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the system screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.privinor.ostnaruto"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSIONS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Replaces the refresh icon with an indeterminate progress layout. If the menu has not been
     * created yet it only records the request, and onCreateOptionsMenu calls back here once
     * refreshMenuItem is known.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);
            actionProgressPending = false;
        } else {
            actionProgressPending = true;
        }
    }

    /**
     * Removes the progress view so the plain refresh icon returns, and drops any pending request
     * in either case.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        actionProgressPending = false;
    }

    /**
     * True only when the cache service is bound, the URL is non-empty and a file exists at the
     * path the service maps it to. It touches the disk and is called from CacheSyncTask's
     * background work.
     */
    private boolean hasCachedFile(String trackUrl) {
        return cacheService != null && trackUrl != null && trackUrl.length() > 0
                && new File(cacheService.getPath(trackUrl)).exists();
    }

    /**
     * Polls the service once a second while it plays: it moves the seek bar and time text, then
     * reposts itself only if the service still reports playing, so a pause or stop ends the chain
     * and updatePlayerUi starts it again. A position of -1 from the service is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted through the seek bar, so the next tick runs on the UI thread.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // False for streams whose info page last returned no metadata
    private boolean isNewStreamUri(String uri) {
        return uri != null && !uri.equals(lastBadStreamUri);
    }

    /**
     * Asks the playlist manager service to load the saved playlist file with the given age limit.
     * The answer comes back as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED,
     * which falls back to expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.privinor.ostnaruto.Audio173633.PlaylistManager.action.LOAD",
                null, this, Audio173633_PlaylistManager.class);
        loadIntent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Creates the adapter the first time, with this activity as context and both listeners, and on
     * later calls only swaps in the new playlist. It then scrolls to the row saved by
     * savePlaylistState, defaulting to 0, and handles a pending restart.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio173633));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(LIST_INDEX_NAME, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A restart happens only when the service is stopped, or paused on a different
            // playlist, so a paused track from this same list is left alone; the flag is cleared
            // either way.
            if (restorePending && playlist != null && audioService != null) {
                boolean itemsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && (!itemsMatch))) {
                    playTrackAt(0);
                }
                restorePending = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playback
     * state name and current index. commit writes synchronously, so the values are stored before
     * onPause returns or before a refresh rebuilds the list.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_NAME, listIndex);
                    if (playlist != null) {
                        editor.putString(
                                PLAYER_STATE_NAME, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_NAME, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Passes the playlist through the manager's static current-playlist slot rather than the
     * intent, so the slot is set before the service is started; the manager reports back with
     * PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.privinor.ostnaruto.Audio173633.PlaylistManager.action.SAVE",
                null, this, Audio173633_PlaylistManager.class);
        saveIntent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio173633_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Puts a playlist built only from the storage key, automatic expand mode, saved shuffle and
     * repeat modes and owner class into the manager's static slot, then passes the ids of the four
     * resource arrays and asks for a save afterwards. The refresh spinner starts here and stops
     * when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.privinor.ostnaruto.Audio173633.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio173633_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.storageKey = PLAYLIST_STORAGE_KEY;
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = loadPlaylistMode();
        playlistBuilder.repeatMode = loadRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio173633_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        expandIntent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio173633_track_files);
        expandIntent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio173633_track_titles);
        expandIntent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio173633_track_descriptions);
        expandIntent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio173633_track_types);
        expandIntent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshProgress();
    }

    /**
     * These three setters look their view up on first use and do nothing when the current layout
     * lacks it, so callers need not check whether the controls were inflated.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Defaults to true when no TelephonyManager is available and reports false only for
     * PHONE_TYPE_NONE, for example a tablet without a radio.
     */
    private boolean isCellularPhone() {
        boolean cellPhone = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            cellPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return cellPhone;
    }

    /**
     * Shows pause and hides play only when the service is playing and its playlist is this one;
     * otherwise play is shown, so a device playing another list still offers play here. When both
     * buttons exist, exactly one of them is visible after a call.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showsPlaylist = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showsPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showsPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the saved shuffle mode, defaulting to SEQUENTIAL. valueOf never returns null and
     * throws on an unknown stored name, so the fallback chain below only runs when
     * getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode loadPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same pattern for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * True only when a service reference exists, a playlist exists and the service holds the same
     * playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the share text for an item. Title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)"; title with album only gives "Song (Album)"; a URI is appended after a space when
     * showUri is true. With no title the URI alone is used, and with neither the empty string is
     * passed to R.string.listening_to.
     */
    private String describeTrack(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                trackInfo = trackTitle;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo += " (";
                    if (hasArtist) {
                        trackInfo += artist;
                        if (hasAlbum) {
                            trackInfo += ", " + album;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackInfo += album;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                }
                if (item.showUri()) {
                    trackInfo += (trackInfo.length() > 0 ? " " : "")
                            + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    private void setTrackInfo(AudioItem item, StreamMetadata info) {
        // Compared with != against empty(), so a result counts as empty only when it is the very
        // object that call returns.
        if (info != null && info != StreamMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            // A title "Radio" with song "Tune" becomes "Radio", a blank line, then "Tune".
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine
                        + newLine + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A nonzero online value reads as online. The listener, peak, max and bitrate lines
            // are joined with the platform line separator.
            trackInfoShoutcast = (info.online != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)) + newLine
                    + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners) + newLine
                    + getString(R.string.metadata_peak_listeners,
                    info.peakListeners) + newLine
                    + getString(R.string.metadata_max_listeners,
                    info.maxListeners) + newLine
                    + getString(R.string.metadata_bitrate,
                    info.bitrate);
        } else {
            // Without metadata only the item title remains and the status block is cleared, so its
            // section is hidden.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked on every call, and the description comes from the
        // item itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Forgets the task and pending item at once, so a later cancel of the progress dialog finds
     * nothing to stop, and posts the dialog swap to the UI thread: remove the progress dialog,
     * fill the fields, reset the scroll and show the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Looks the seek bar up again on every call and enables it only when the service plays this
     * playlist. With a track loaded it sets the maximum to the duration, shows position and total
     * time (-1 reads as 0:00) and starts progressUpdater when playing; the title is refreshed only
     * when trackTitleView was nulled by playTrackAt or onStop. Otherwise the bar is disabled.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTimeText(TimeFormatter.format(position));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out the programmatic setProgress calls from
                        // progressUpdater and the broadcasts, which would otherwise send seeks to
                        // where the player already is. A drag while another playlist plays only
                        // moves the time text.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons follow the service only in this branch; when the bar is disabled
                // they keep their previous state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Puts the bar and time text back to zero, fetching the bar again if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops only when the time view exists, and then forces it visible so stopping in the hidden
     * phase does not leave the time blank.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The icons follow the saved preferences, not the playlist fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(loadPlaylistMode());
        updateRepeatIcon(loadRepeatMode());
    }

    /**
     * On connect it takes the service from the binder, updates the controls and starts blinking if
     * playback is paused. It then reconciles playlists: if the service holds a non-empty list
     * equal to this one, the activity adopts the service's object; if the service has none, the
     * activity's list is handed over; a different list is left alone. Auto-play is turned off in
     * the first two cases, and a pending restart plays track 0.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);
                        // The adapter may not exist yet when the connection arrives before the
                        // first playlist is shown.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (restorePending) {
                    playTrackAt(0);
                    restorePending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Switches the service to this activity's cache file before anything reads it, then starts a
     * CacheSyncTask, so a sync runs on each connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.switchCache(CACHE_FILENAME);
            cacheRefreshTask = new CacheSyncTask();
            cacheRefreshTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor; any other mode resets the
     * shuffle drawable and uses iconTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in iconTint, ONE_TRACK the repeat-one icon in primaryColor
     * and ALL_TRACKS the plain icon in primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (mode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's, shuffling when switching to
     * SHUFFLE; switching to SEQUENTIAL changes only the flag here. Then it updates the icon, saves
     * the mode name to the named preferences and shows the toast when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastString) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // If both references hold the same object, playlist.shuffle() above already
                // reordered it and hasSameTracks is true. This check keeps that list from being
                // shuffled a second time.
                if (playlist == null || (!servicePlaylist.hasSameTracks(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getSharedPreferences(
                SHARED_PREFERENCES_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * The service gets the mode through its setter while the playlist field is written directly;
     * the saved name is what loadRepeatMode returns next.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getSharedPreferences(
                SHARED_PREFERENCES_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * With -1, primaryColor comes from the toolbar theme when one is set and otherwise stays
     * unchanged; any other value is used as is. iconTint starts as primaryColor and, with a
     * toolbar theme, becomes the theme's secondary tint derived from it. The colours are then
     * applied to whichever controls exist.
     */
    private void applyThemeColors(int tintColor) {
        if (tintColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.readColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = tintColor;
        }

        iconTint = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconTint = ThemeUtils.getSecondaryTint(ThemeUtils.getThemedContext(
                    this, toolbarTheme), primaryColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView view = (TextView) findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(primaryColor);
        }
        view = (TextView) findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(primaryColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        view = (TextView) findViewById(R.id.time_total);
        if (view != null) {
            view.setTextColor(primaryColor);
        }
    }

    /**
     * Marks the index current, looks the item up through the adapter and, when both the item and
     * the service exist, hands the playlist to the service and sends a play intent carrying the
     * index. A missing adapter, an index with no item or no service makes the call do nothing
     * beyond setting the index. Nulling trackTitleView makes the next updatePlayerUi show the new
     * title.
     */
    private void playTrackAt(int clickedIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(clickedIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playingItem = null;
        if (adapter != null) {
            playingItem = adapter.getItem(clickedIndex);
        }
        if (playingItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.privinor.ostnaruto.extra.TRACK_INDEX", clickedIndex);
            startService(playIntent);
            trackTitleView = null;
            // startService alone gives no reference, so the activity binds again when the
            // connection was lost, for example after onServiceDisconnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping its current track where possible
    private void adoptPlaylist(Playlist newPlaylist) {
        // Does nothing unless both the service and the new list exist, and calls
        // Playlist.prepareComparison before any comparison. At both call sites playlist already
        // refers to newPlaylist, so the first test compares the service's list with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    // The service is playing something unrelated, so it keeps its own list and the
                    // method returns without calling setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when it still points at the service's current
                    // item; otherwise searches the new list by item, then by URI, giving -1 when
                    // nothing matches. Only a valid result moves the new list's current index.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1
                            || (!AudioItem.areSame(
                                    servicePlaylist.getItem(serviceIndex),
                                    audioService.getCurrentItem()))) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            serviceIndex = newPlaylist.indexOf(item);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The new list takes the service's playback state whether or not its index
                // changed.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playlistIndex = 0;
        }
    }

    /**
     * Reuses one Toast and only changes its text, so a new message replaces the one on screen.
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
    private Toast toast = null;

    // Brings the cache states of the playlist's tracks in line with the player and the stored files
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Runs off the UI thread. For each track the cache service knows: a track marked
         * downloaded is unmarked unless the cache is enabled and its file still exists; a QUEUED
         * track is downloaded when auto-download is on and the track is cacheable and not live; a
         * PLAYING or STREAMING mark on a track that is not the current one becomes STOPPED. The
         * current track then gets STREAMING, PLAYING or PAUSED from the service.
         */
        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                boolean autodelete = CachePreferences.isCacheEnabled();
                boolean autodownload = CachePreferences.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, the items are compared against
                    // AudioItem.empty() instead of the service's item.
                    AudioItem currentItem = (playingCurrent
                            ? audioService.getCurrentItem()
                            : AudioItem.empty());
                    boolean isSelected = false;
                    int count = playlist.size();
                    // isCancelled is checked on each pass so onStop's cancel ends the loop early.
                    for (int n = 0; n < count && !isCancelled(); ++n) {
                        AudioItem item = playlist.getItem(n);
                        if (item != null) {
                            String trackUri = item.uri;
                            isSelected = item.isSameAs(currentItem);
                            if (cacheService.contains(trackUri)) {
                                CacheItem cacheItem = cacheService.getItem(trackUri);
                                if (cacheItem.downloaded
                                        && !(autodelete && hasCachedFile(trackUri))) {
                                    cacheService.setDownloaded(trackUri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autodownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()
                                            && !item.source.isLiveStream()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrent || !isSelected)) {
                                    cacheService.setStatus(trackUri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (playingCurrent && isSelected) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(trackUri,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(trackUri,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(trackUri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the downloaded flags are checked.
                    int count = playlist.size();
                    for (int n = 0; n < count && !isCancelled(); ++n) {
                        AudioItem item = playlist.getItem(n);
                        if (item != null) {
                            String trackUri = item.uri;
                            if (cacheService.contains(trackUri)
                                    && cacheService.getItem(trackUri).downloaded
                                    && !(autodelete && hasCachedFile(trackUri))) {
                                cacheService.setDownloaded(trackUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Returns whether any cache entry was written, which decides whether the list is
            // redrawn.
            return (changed ? Boolean.TRUE : Boolean.FALSE);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // Runs on the UI thread; the rows are redrawn only when a cache entry changed.
            if (!isCancelled() && updated && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Toggles the current time's visibility while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flips after each tick, so the view alternates between visible and invisible.
                blinkOn = !blinkOn;
            }
        }
    });

    @Override
    public void onTrackSelected(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index >= 0) {
            playTrackAt(index);
        }
    }

    /**
     * Builds the long-press menu for one row. A non-null item gets its title as header and a Track
     * info entry; the sound entries depend on their flags and, for ringtones, on a phone radio;
     * the three download entries appear only for cacheable, non-live items. An invalid index
     * leaves the menu empty.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isCellularPhone()) {
                menu.add(MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                menu.add(MENU_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                menu.add(MENU_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(MENU_DELETE_DOWNLOAD, index, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }


    /**
     * Group ids for context menu actions. onContextItemSelected also handles 11 and 14 to 18,
     * which onCreateTrackContextMenu does not add.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_RESUME = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESTART = 18;
    private static final int MENU_DELETE_DOWNLOAD = 19;

    /**
     * Reacts only while the service plays this playlist. STATE_CHANGED updates title, buttons,
     * blinking and progress per state and then redraws the rows; POSITION_CHANGED moves the seek
     * bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
     * TRACK_CHANGED is received but changes nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.privinor.ostnaruto.broadcast.STATE_CHANGED".equals(intentAction)) {
                    String stateString = intent.getStringExtra("com.privinor.ostnaruto.extra.STATE");
                    // The state extra must be a PlaybackState name; valueOf throws on null or
                    // unknown text.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the new title and the pause button at once and zeroes the
                    // progress before playback starts.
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
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop unless it already reads no_track.
                        if (statusText != null
                                && (!statusText.equals(
                                getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.privinor.ostnaruto.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.privinor.ostnaruto.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.privinor.ostnaruto.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(intentAction)) {
                    String text = intent.getStringExtra("com.privinor.ostnaruto.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; with the player stopped and the title not
                    // already no_track the text is blanked instead, matching the Stopped case.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && (!statusText.equals(
                            getString(R.string.no_track)))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if (!"com.privinor.ostnaruto.broadcast.TRACK_CHANGED".equals(intentAction)
                        && "com.privinor.ostnaruto.broadcast.ERROR".equals(intentAction)) {
                    String errorText = intent.getStringExtra("com.privinor.ostnaruto.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!"com.privinor.ostnaruto.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.privinor.ostnaruto.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.privinor.ostnaruto.Audio173633.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(intentAction)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one; true when the service has no list or holds this same one.
                boolean isSamePlaylist = (audioService != null)
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // The saved modes overwrite whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
                Playlist newPlaylist = Audio173633_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // The loaded list is written back right away with those modes applied.
                    savePlaylist();
                    // When the service held no list or this same one, the new list is handed over
                    // again even if adoptPlaylist already did so.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.privinor.ostnaruto.Audio173633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(intentAction)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.privinor.ostnaruto.Audio173633.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(intentAction)) {
                // Same steps as PLAYLIST_LOADED without the save, which the manager was asked to
                // do after expanding, and without the player UI refresh. The spinner stops even
                // when no playlist came back.
                boolean isSamePlaylist = (audioService != null)
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
                Playlist newPlaylist = Audio173633_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }
                stopRefreshProgress();
            } else if (!"com.privinor.ostnaruto.Audio173633.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(intentAction)
                    && "com.privinor.ostnaruto.Audio173633.PlaylistManager.broadcast.ERROR"
                    .equals(intentAction)) {
                // Only an ERROR_EXPANDING status acts, stopping the spinner; other statuses and a
                // missing extra are ignored, and an unknown name throws from valueOf.
                String statusString =
                        intent.getStringExtra("com.privinor.ostnaruto.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Inflates the controls, wires the buttons and list, restores dialog and menu state, then
     * picks the playlist path; no new request is sent when the manager is already loading, since
     * that result will arrive as a broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio173633_activity_title);
        // inflatedId NO_ID makes the inflated layout keep the id from its own layout file.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsLayout = controlsStub.inflate();
            if (controlsLayout == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so RecyclerView can skip relayout
        // of itself when items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getThemeIndex(this);
        }

        boolean advanceOnRefresh = false;
        if (savedInstanceState != null) {
            // Key names here must match onSaveInstanceState exactly.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was cut off by recreation.
            if (pendingTrackItem != null) {
                advanceOnRefresh = true;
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
                setTrackTitle(statusText);
            }

            actionProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        restorePending = false;

        // When the manager is idle: if the arrays need expansion, the refresh item is enabled and
        // a load is requested; otherwise the playlist is built directly from the four arrays and
        // shown at once, with no broadcast round trip.
        if (!Audio173633_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.needsExpansion(this,
                    R.array.Audio173633_track_types,
                    R.array.Audio173633_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Age limit 0 when the info dialog was open or a fetch was pending. Otherwise
                // the manager's default age limit of one day.
                loadPlaylistIfStale(
                        showingTrackInfo || advanceOnRefresh ? 0L : Audio173633_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.storageKey = PLAYLIST_STORAGE_KEY;
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.withResources(this,
                        R.array.Audio173633_track_files,
                        R.array.Audio173633_track_titles,
                        R.array.Audio173633_track_descriptions,
                        R.array.Audio173633_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadPlaylistMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already loading, for example after a rotation, so no new request is
            // sent. The expandable flag is recomputed only on a fresh start because saved state
            // already carries it, and the spinner is shown while an expansion runs.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this,
                        R.array.Audio173633_track_types,
                        R.array.Audio173633_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio173633_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks for colours derived from the toolbar theme; onToolbarSwatchReady may apply a
        // tint later.
        applyThemeColors(-1);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play hands the playlist to the service and asks it to start at the current index, or
            // 0 without a playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.privinor.ostnaruto.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.privinor.ostnaruto.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // Prev and next go to the service when it plays this playlist; otherwise they only
                // move the selection in the local list and redraw the rows, and with no playlist a
                // toast explains why.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not the playlist
                // field.
                Playlist.ShuffleMode mode = loadPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = loadRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
                // mode.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Left out when null, so getParcelable in onCreate returns null and no fetch restarts.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the info dialog is up; otherwise the key is absent
        // and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", actionProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int tintColor) {
        // -1 means no swatch, leaving the background unchanged; colours are reapplied either way,
        // and a tint of -1 again means theme-derived colours.
        if (toolbarColor != -1) {
            swatchColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(tintColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Binds the player only when neither bound nor binding, with a START action and player
        // type 0; BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.privinor.ostnaruto.audio.action.START",
                    null, this, AudioService.class);
            playIntent.putExtra("com.privinor.ostnaruto.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start; cacheConnection starts a sync when it
        // connects.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.privinor.ostnaruto.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.privinor.ostnaruto.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.privinor.ostnaruto.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.privinor.ostnaruto.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.privinor.ostnaruto.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.privinor.ostnaruto.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.privinor.ostnaruto.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.privinor.ostnaruto.Audio173633.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.privinor.ostnaruto.Audio173633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.privinor.ostnaruto.Audio173633.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.privinor.ostnaruto.Audio173633.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.privinor.ostnaruto.Audio173633.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Uses whatever service reference is present now; onServiceConnected calls updatePlayerUi
        // again once the binding completes.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back from the background, an expandable list is refreshed: an EXPANDED status
        // rebuilds it, a SAVED status reloads the file with the default age limit, and other
        // statuses leave it.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio173633_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(Audio173633_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll position and playback state each time the activity leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the list unless a save is already running, so onStop does not queue a second one.
        if (playlistExpandable && !Audio173633_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelled here so the sync stops before the services it reads are unbound.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinds and unregisters what onStart set up, and nulls the receivers so the next onStart
        // registers fresh ones.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        // Dropping these views makes the next updatePlayerUi look them up again and refresh the
        // title.
        trackTitleView = null;
        seekBar = null;

        // The menu may be rebuilt before the next start, so the spinner and any pending spinner
        // request are cleared.
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels an unfinished metadata task and forgets the pending item and service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share becomes an always-visible action with its icon.
        if (shareMenuVisible) {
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
        // The refresh entry is kept, and its reference stored for the spinner, only when the
        // playlist is expandable; a spinner requested earlier is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (actionProgressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and menu on to the superclass's three-argument overload.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio items in the shuffle and repeat submenus from the saved modes each time
        // the menu is prepared.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleMenuItems = shuffleMenu.getSubMenu();
            if (shuffleMenuItems != null) {
                MenuItem selectedModeItem;
                if (loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    selectedModeItem = shuffleMenuItems.findItem(R.id.shuffle_mode_off);
                } else {
                    selectedModeItem = shuffleMenuItems.findItem(R.id.shuffle_mode_on);
                }
                if (selectedModeItem != null) {
                    selectedModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatMenuItems = repeatMenu.getSubMenu();
            if (repeatMenuItems != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedModeItem = repeatMenuItems.findItem(itemId);
                if (selectedModeItem != null) {
                    selectedModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean finished = false;
        switch (item.getItemId()) {
            // Share prefers the service's live title, unless it reads no_track, plus the current
            // URI; without a track it describes the playlist's current item, and with nothing at
            // all it shares the app name.
            case R.id.share:
                String trackInfo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0
                            && (!trackTitle.equals(getString(R.string.no_track)))) {
                        trackInfo += getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showUri()) {
                        trackInfo += (trackInfo.length() > 0 ? " " : "")
                                + currentItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        trackInfo = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(shareIntent);
                finished = true;
                break;

            case R.id.refresh:
                // Saves the list position and state before rebuilding the list from the resource
                // arrays.
                savePlaylistState();
                expandPlaylist();
                finished = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat entries act only when a playlist exists; otherwise the superclass receives
            // the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    finished = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    finished = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    finished = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                finished = true;
                break;

            case R.id.goto_current_track:
                // This entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                finished = true;
                break;

            default:
                break;
        }
        return finished || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;
        Dialog result;
        switch (id) {
            // Keeps the inflated view in trackInfoView so onPrepareDialog and onSaveInstanceState
            // can reach it; OK and cancel both clear showingTrackInfo.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .a()
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the task, forgets the item and removes the
                // dialog so the next showDialog builds a fresh one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                result = dialog;
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Runs on each showDialog and again when a managed dialog is restored after recreation, so
     * dialog contents and fetches are set up here rather than in onCreateDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For the info dialog it fills the title, using track_has_no_title when empty, and shows
        // each of the five sections with its heading, line view and text only when its string is
        // non-empty.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutCastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutCastHeading != null) {
                        shoutCastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutCastLine != null) {
                        shoutCastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutCastText != null) {
                        shoutCastText.setText(trackInfoShoutcast);
                        shoutCastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutCastHeading != null) {
                        shoutCastHeading.setVisibility(View.GONE);
                    }
                    if (shoutCastLine != null) {
                        shoutCastLine.setVisibility(View.GONE);
                    }
                    if (shoutCastText != null) {
                        shoutCastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll is reapplied in a posted runnable, after the new text
                        // has been laid out; the scroll view is looked up only inside the
                        // description branch, so without a description the offset is not restored.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // For the progress dialog this starts the fetch: live streams use a network task
            // unless the URI was marked bad, assets are opened from the app's assets, and other
            // tracks use a file task. The listener for each task holds this activity and the item.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // A stream whose URI matches lastBadStreamUri goes straight to the info dialog
                    // with empty metadata.
                    if (isNewStreamUri(item.uri)) {
                        pendingTrackItem = item;
                        MetadataFetchTask.ProgressListener listener = new Audio173633_TrackInfoFetchCallback(this, item);
                        MetadataFetchTask httpTask = new MetadataFetchTask(listener);
                        trackInfoTask = httpTask;
                        httpTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoListener listener = new Audio173633_TrackInfoDialogListener(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String filename = item.uri;
                            // With folder "audio" and URI "a.mp3" the asset path is "audio/a.mp3";
                            // a null or empty folder leaves the URI as the path.
                            String assetsFolder = (playlist != null) ? playlist.folder : null;
                            if (assetsFolder != null && !("".equals(assetsFolder))) {
                                filename = assetsFolder + "/" + filename;
                            }
                            assetTask.execute(new AssetFileDescriptor[]
                                    {getAssets().openFd(filename)});
                        } catch (IOException e) {
                            // openFd throws an IOException for a missing asset or one stored
                            // compressed; the info dialog is then shown with empty metadata.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No pending item, for example a dialog restored after its fetch ended, so the
                // progress dialog is removed in a posted runnable that runs after the current
                // showDialog completes.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // The context menu stores the track index as the item id and the action as the group id;
        // see onCreateTrackContextMenu.
        int trackIndex = item.getItemId();
        // An item id of -1 cannot come from onCreateTrackContextMenu and goes to the superclass.
        if (trackIndex != -1) {
            // Sound entries first need the write-settings grant, then the storage permission; each
            // missing one goes through its own dialog.
            switch (item.getGroupId()) {
            case MENU_RINGTONE:
                if (ringtoneEnabled) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        setRingtoneWithPermission(
                                SET_RINGTONE_PERMISSION_REQUEST, trackIndex);
                    } else {
                        requestWriteSettingsAndSet(
                                SET_RINGTONE_PERMISSION_REQUEST, trackIndex);
                    }
                }
                break;

            case MENU_NOTIFICATION:
                if (notificationEnabled) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        setRingtoneWithPermission(
                                SET_NOTIFICATION_SOUND_PERMISSION_REQUEST, trackIndex);
                    } else {
                        requestWriteSettingsAndSet(
                                SET_NOTIFICATION_SOUND_PERMISSION_REQUEST, trackIndex);
                    }
                }
                break;

            case MENU_ALARM:
                if (alarmEnabled) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        setRingtoneWithPermission(
                                SET_ALARM_SOUND_PERMISSION_REQUEST, trackIndex);
                    } else {
                        requestWriteSettingsAndSet(
                                SET_ALARM_SOUND_PERMISSION_REQUEST, trackIndex);
                    }
                }
                break;

            // Shares the described track; a missing playlist or item gets a toast instead of a
            // share sheet.
            case MENU_SHARE:
                if (shareEnabled) {
                    String trackInfo;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            trackInfo = describeTrack(selectedItem);
                            if (trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Sets the pending item before showDialog because onPrepareDialog reads it to start
            // the fetch.
            case MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        pendingTrackItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Starts a download through the bound cache service, or with a DOWNLOAD intent when it
            // is not bound; this entry differs from MENU_DOWNLOAD only in passing true as the
            // third argument and as the AUTOPLAY extra.
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isCacheable()
                            && (!selectedItem.source.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri, false, true);
                        } else {
                            Intent serviceIntent = new Intent(
                                    "com.privinor.ostnaruto.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.privinor.ostnaruto.extra.FROM_URI", selectedItem.uri);
                            serviceIntent.putExtra("com.privinor.ostnaruto.extra.AUTOPLAY", true);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isCacheable()
                            && (!selectedItem.source.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri, false, false);
                        } else {
                            Intent serviceIntent = new Intent(
                                    "com.privinor.ostnaruto.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.privinor.ostnaruto.extra.FROM_URI", selectedItem.uri);
                            serviceIntent.putExtra("com.privinor.ostnaruto.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent fallback.
            case MENU_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            case MENU_PLAY:
                playTrackAt(trackIndex);
                break;

            case MENU_RESUME:
                playTrackAt(trackIndex);
                break;

            // Pause and stop act only on the playlist the service is playing and only for a
            // playable track; the intents carry no track index.
            case MENU_PAUSE:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isPlayable(trackIndex)) {
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case MENU_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isPlayable(trackIndex)) {
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // Restart on the current playlist seeks the player to 0 and resets the cached
            // progress; on another playlist it only resets the cached progress, which needs a
            // bound cache service. The rows are redrawn when either happened.
            case MENU_RESTART:
                if (audioService != null && playlist != null) {
                    boolean restart = false;
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isSamePlaylist && playlist.isPlayable(trackIndex)) {
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        restart = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        restart = true;
                    }
                    if (restart) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes through the bound cache service or with a DELETE intent.
            case MENU_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(selectedItem.uri);
                        } else {
                            Intent serviceIntent = new Intent(
                                    "com.privinor.ostnaruto.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.privinor.ostnaruto.extra.FROM_URI", selectedItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            default:
                // Unknown groups return the superclass answer directly, skipping handled = true.
                return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen, the grant is checked again; with it the pending request
        // moves on to the storage permission step, without it the request is dropped. The
        // superclass still sees every result.
        if (requestCode == WRITE_SETTINGS_PERMISSIONS_REQUEST) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Uses the track index stored before the request; a denied or empty result does nothing,
        // and the pending pair is cleared afterwards for every code, including ones passed on to
        // the superclass.
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_SOUND_PERMISSION_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

}
