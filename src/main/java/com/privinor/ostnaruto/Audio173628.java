/*
 * Runs a music player screen. It lists a playlist in a RecyclerView, binds to an audio playback
 * service and an audio cache service, and mirrors their state in play and pause buttons, a seek
 * bar, time labels and a track title. Playback commands go out as intents started on the playback
 * service. State, position, title and error changes come back as broadcasts to receivers that are
 * registered in onStart and removed in onStop. The playlist is either built directly from resource
 * arrays or, when it needs expansion, loaded and expanded by a separate playlist manager service
 * that replies by broadcast and shares its result through a static current playlist. Shuffle and
 * repeat choices persist in shared preferences and are pushed into both the local and the
 * service's playlist objects.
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
 * The activity is the click listener for the control strip and the item and context menu listener
 * for the playlist adapter, so every button press, row tap and row long-press is handled in this
 * one class.
 */
public class Audio173628 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Named preferences file that holds only the repeat and shuffle modes. The list position is
     * kept apart from it, in the activity's own getPreferences file written by saveListPosition.
     */
    private final static String SHARED_PREFERENCES_NAME = "com.privinor.ostnaruto.AudioActivity";
    private final static String REPEAT_MODE_KEY = "REPEAT_MODE";
    private final static String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    /**
     * File name passed to the playlist manager on every load, save and expand request, so all
     * three work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio173628_playlist.json";

    // Intent actions
    private static final String MEDIA_SERVICE = "com.privinor.ostnaruto.audio.action.START";
    /**
     * Action of the load request sent by loadPlaylist. Save and expand use their own inline action
     * strings in savePlaylist and expandPlaylist.
     */
    private static final String PLAYMANAGER_SERVICE = "com.privinor.ostnaruto.Audio173628.PlaylistManager.action.LOAD";
    /**
     * Action used when a download is requested while no cache service is bound; the URI and an
     * autoplay flag ride along as extras.
     */
    private static final String AUDIOCACHE_SERVICE = "com.privinor.ostnaruto.AudioCache.action.DOWNLOAD";

    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog. The second
     * shows an indeterminate progress dialog while metadata is fetched, and the first shows the
     * fetched details.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Keys for the getPreferences file written in saveListPosition. Only the list index is read
     * back, in refreshAdapter, to restore the scroll position.
     */
    private static final String OUT_LIST_INDEX = "listIndex";
    private static final String OUT_PLAYER_STATE = "playerState";
    private static final String OUT_CURRENT_TRACK = "currentTrack";

    /**
     * The keys below hold instance state across recreation; each one written in
     * onSaveInstanceState is read back in onCreate.
     */
    private static final String OUT_STATUS_TEXT = "StatusText";

    private static final String OUT_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String OUT_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String OUT_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String OUT_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String OUT_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String OUT_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String OUT_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String OUT_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String OUT_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String OUT_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String OUT_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String OUT_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * The key keeps its odd name as written; it stores mLastBadStreamUri, not HTML.
     */
    private static final String OUT_LAST_BAD_HTML = "LastBad7Html";

    /**
     * A value of -1 means not yet resolved. onCreate fills it once, and the share actions pass it
     * to getAppName for their fallback text.
     */
    int themeIndex = -1;
    private int toolbarColor;
    private static boolean sAutoStart = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable queries
     * it.
     */
    private static AndromoActivity.ParentReachabilityChecker sParentChecker = new AndromoActivity.ParentReachabilityChecker();
    /**
     * Last text handed to setTrackTitle. It is saved with the instance state and compared with the
     * no_track string to decide whether a stop clears the title.
     */
    private String mStatusText;
    /**
     * Track action waiting on a permission: 1 ringtone, 2 notification, 3 alarm, plus the playlist
     * index it targets. Both hold -1 when nothing is pending, and every dialog outcome resets
     * them.
     */
    private int mPendingRequestCode = -1;
    private int mPendingItemIndex = -1;
    private Playlist mPlaylist;
    /**
     * Refreshed from the podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use and then reused, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast mToast = null;
    /**
     * Defaults that stay in force until applyTheme replaces them. mTintColor colors the transport
     * controls and active mode indicators; mIconTintColor colors the shuffle and repeat indicators
     * when they are off.
     */
    private int mTintColor = 0xDFFFFFFF;
    private int mIconTintColor = 0xDFFFFFFF;
    /**
     * mServiceBound is set once the playback connection completes. mServiceBinding marks a bind
     * request that has been sent, so onStart does not bind twice and onStop knows to unbind.
     */
    private boolean mServiceBound = false;
    private boolean mServiceBinding = false;
    /**
     * True when the playlist's tracks must be expanded by the playlist manager. It drives the save
     * in onStop and the reload in onRestart.
     */
    private boolean mPlaylistExpandable = false;
    /**
     * These flags gate both the context menu entries and the matching actions in
     * onContextItemSelected; of the four, only sharing starts enabled.
     */
    private boolean mRingtoneAllowed = false;
    private boolean mNotificationAllowed = false;
    private boolean mAlarmAllowed = false;
    private boolean mShareAllowed = true;
    /**
     * Controls whether the options menu shows the share action or removes it.
     */
    private boolean mShowShareAction = true;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;

    // Track info view
    private View mTrackInfoView;
    /**
     * Content of the track info dialog. showTrackInfo fills it, onPrepareDialog renders it, and
     * the instance state carries it so the dialog can be rebuilt with the same text after
     * recreation.
     */
    int mTrackInfoScrollY;
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    /**
     * Track whose metadata is being fetched. It is non-null while the progress dialog is meant to
     * be up, and it is parcelled into the saved state so the fetch restarts after recreation.
     */
    AudioItem mPendingTrackItem;
    /**
     * Metadata task in flight; the progress dialog's cancel handler and onDestroy cancel it.
     */
    TrackInfoLoader mTrackInfoTask;
    /**
     * True while the track info dialog is open; the dialog's OK and cancel handlers clear it.
     */
    boolean mShowingTrackInfo;
    /**
     * isNewStreamUri compares live stream URIs with this value, and a match skips the network
     * fetch. It is also carried in the saved state.
     */
    volatile String mLastBadStreamUri;

    /**
     * The layout manager is kept so saveListPosition can read the first fully visible row and
     * refreshAdapter can scroll back to it.
     */
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;

    private TextView mTimeCurrentView;
    private TextView mTimeTotalView;
    private TextView mTrackTitleView;
    private SeekBar mSeekBar;
    private MenuItem mRefreshMenuItem;

    /**
     * mProgressActive asks for the refresh spinner once the options menu exists.
     * mNeedRefreshAction keeps the refresh item in the menu. mPendingRefresh makes the next
     * adapter or service setup start track 0.
     */
    private boolean mProgressActive;
    private boolean mNeedRefreshAction;
    private boolean mPendingRefresh;
    private boolean mRetainingInstance;

    /**
     * Current phase of the blinking time label, flipped on each blinker tick.
     */
    private boolean mBlinkVisible = false;

    /**
     * Created with the activity, so its posts run on the main thread. showTrackInfo and the track
     * info error path use it to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    private final static int ROTATION_UNSPECIFIED = -1;
    /**
     * Display rotation recorded in onCreate; ROTATION_UNSPECIFIED until then.
     */
    private int mRotation = ROTATION_UNSPECIFIED;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Binding to the playback service is what gives this screen a direct service reference;
     * everything else talks to the service through intents and broadcasts.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service instance, which is read once here and
            // kept in audioService for direct calls.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            mServiceBound = true;

            // Syncs the seek bar, times and buttons with whatever the service is already doing,
            // for example when returning to a track that is already playing.
            updateSeekBar();

            // A paused service makes the time label blink, which is the same cue the Paused
            // broadcast gives.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (mBlinker != null) {
                    mBlinker.start();
                }
            }

            // Reconciles the two playlists. If the service has none or an empty one, it takes this
            // screen's list without autoplay. If it already holds the same playlist, this screen
            // adopts the service's instance, so the rows show live playback state.
            if ((mPlaylist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    audioService.setPlaylist(mPlaylist);
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (mPlaylist.isSamePlaylist(serviceList)) {
                    mPlaylist = serviceList;
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // A refresh that was waiting for the service now starts from the first track.
                if (mPendingRefresh) {
                    playTrackAt(0);
                    mPendingRefresh = false;
                }
            }

            // Make sure we have the correct shuffle and repeat modes indicated
            updateShuffleIndicator(getShuffleMode());
            // Run after the reconciliation above, so the indicators reflect the stored modes and
            // not the modes of whichever playlist instance survived.
            updateRepeatIndicator(getRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy nulls it.
            mServiceBound = false;
        }
    };

    /**
     * Set when the cache service connects; onStop uses it to decide whether to unbind.
     */
    private boolean mCacheServiceBound;
    private Audio173628.CacheSyncTask cacheSyncTask;
    private AudioCacheStore playlistTask;

    /**
     * When the cache connection completes, the service is switched to this screen's cache file
     * first, and only then does a CacheSyncTask reconcile cache entries with the playlist. Doing
     * it in the other order would check the wrong cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            mCacheServiceBound = true;
            // Chooses the cache data file used by this screen before any lookup below.
            audioCacheService.switchCache("Audio173628_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mCacheServiceBound = false;
            // Only playlistTask is reset here; audioCacheService keeps its last reference.
            playlistTask = null;
        }
    };

    /**
     * Translates playback service broadcasts into UI updates. Every broadcast is dropped unless a
     * service is bound and it is playing this screen's playlist, so the controls only follow the
     * service while it plays this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaybackActive()) {
                if ("com.privinor.ostnaruto.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.privinor.ostnaruto.extra.STATE");

                    // valueOf throws IllegalArgumentException for a state name that is not a
                    // PlaybackState constant, and NullPointerException when the extra is missing.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing resets the position to zero, shows the pause button, and stops
                        // any blinking left over from a pause with the label forced visible.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);

                            if (mBlinker != null) {
                                if (mTimeCurrentView != null) {
                                    mBlinker.stop();
                                    mTimeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (mSeekBar != null) {
                                mSeekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            break;

                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before being reset to zero.
                        case Stopped:
                            if (mSeekBar == null) {
                                mSeekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (mSeekBar != null) {
                                mSeekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (mBlinker != null) {
                                if (mTimeCurrentView != null) {
                                    mBlinker.stop();
                                    mTimeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            // The title is blanked after a stop unless it already shows no_track.
                            // A null status also leaves the title alone.
                            if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);

                            if (mBlinker != null) {
                                mBlinker.start();
                            }
                            break;

                        // Playing refreshes the full seek bar state, which also restarts the
                        // one-second progress updater.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (mBlinker != null) {
                                if (mTimeCurrentView != null) {
                                    mBlinker.stop();
                                    mTimeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        default:
                            break;
                    }

                    // Any state change can alter how rows are drawn, so the whole list is redrawn.
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.privinor.ostnaruto.broadcast.POSITION_CHANGED".equals(action)) {
                    if (mSeekBar != null) {
                        int position = intent.getIntExtra("com.privinor.ostnaruto.extra.SEEK_POSITION", 0);
                        mSeekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.privinor.ostnaruto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.privinor.ostnaruto.extra.NOW_PLAYING_TEXT");
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if ((mStatusText != null) && (!mStatusText.equals(getString(R.string.no_track)))) {
                                    text = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.privinor.ostnaruto.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.privinor.ostnaruto.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.privinor.ostnaruto.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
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

    /**
     * Registered for the ringtone service's success and error broadcasts; both branches take no
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privinor.ostnaruto.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.privinor.ostnaruto.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives results from the playlist manager. A loaded or expanded playlist replaces the local
     * one and is synced into the service; a failed load falls back to expanding from resources; an
     * expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privinor.ostnaruto.Audio173628.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Captured before mPlaylist is replaced: true when the service has no playlist or
                // holds the same one as this screen, meaning the service should receive the new
                // list.
                boolean wasPlaying = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(mPlaylist));
                // The modes are read before the swap and copied onto the new instance, so a
                // reloaded playlist keeps the user's shuffle and repeat choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio173628_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    // Lets the service keep its current track position within the new list before
                    // the adapter is rebound.
                    syncServicePlaylist(mPlaylist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Save a potentially updated playlist
                    savePlaylist();
                    if (wasPlaying) {
                        // The service is handed the list directly as well, even though
                        // syncServicePlaylist may already have done so.
                        audioService.setPlaylist(mPlaylist);
                        audioService.playlistIndex = 0;
                    }
                    updateSeekBar();
                    // Restores the blinking time label when the reloaded list belongs to a paused
                    // playback.
                    if (audioService != null && isPlaybackActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (mBlinker != null) {
                            mBlinker.start();
                        }
                    }
                }
            } else if ("com.privinor.ostnaruto.Audio173628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no stored playlist to load, the list is rebuilt from the resource arrays by
                // the manager.
                expandPlaylist();
            } else if ("com.privinor.ostnaruto.Audio173628.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a loaded playlist, except that nothing is saved here;
                // expandPlaylist asks the manager to save after expanding.
                boolean wasPlaying = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(mPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio173628_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(mPlaylist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(mPlaylist);
                        audioService.playlistIndex = 0;
                    }
                }
                // The spinner is hidden even when no current playlist came back, so it cannot
                // remain visible after the expansion ends.
                hideRefreshProgress();
            } else if ("com.privinor.ostnaruto.Audio173628.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.privinor.ostnaruto.Audio173628.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.privinor.ostnaruto.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs in the background to bring the cache service's per-URI records in line with the
     * playlist and the playback state. It returns true when any record changed, so the list is
     * redrawn only if needed. onStop cancels it, and each loop checks for cancellation at every
     * track.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean rv = false;

            if ((mPlaylist != null) && (audioCacheService != null)) {
                // The local name reads "remove" but the value is whether caching is enabled. It
                // decides whether a file that still exists may keep its downloaded flag.
                boolean removeDownloadedTracks = CachePreferences.isCacheEnabled();
                boolean downloadAutomatically = CachePreferences.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean isPlayingPlaylist = mPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used, so no track
                    // here counts as current.
                    AudioItem item = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = mPlaylist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem aItem = mPlaylist.getItem(i);
                        if (aItem != null) {
                            String uri = aItem.uri;
                            boolean isCurrentTrack = aItem.isSameAs(item);
                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // The downloaded flag is cleared unless caching is enabled and the
                                // cached file still exists. For example, downloaded true with
                                // caching enabled but the file gone clears the flag, and so does
                                // downloaded true with caching disabled.
                                if (cacheItem.downloaded && !(removeDownloadedTracks && isFileCached(uri))) {
                                    audioCacheService.setDownloaded(uri, false);
                                    rv = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry starts downloading automatically when
                                // auto-download is on, but only for cacheable tracks that are not
                                // live streams.
                                if (downloadAutomatically && (state == CacheItem.CacheState.QUEUED)) {
                                    if (aItem.isCacheable() && !aItem.source.isLiveStream()) {
                                        audioCacheService.download(aItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!isPlayingPlaylist || !isCurrentTrack) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        rv = true;
                                    }
                                }
                            }

                            // The current track's record is then set from the live player:
                            // STREAMING or PLAYING while playing, depending on the source, or
                            // PAUSED. A stopped player leaves the record as it is.
                            if (isPlayingPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        rv = true;
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        rv = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    rv = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service no track can be current, so only the downloaded
                    // flags are reconciled.
                    int count = mPlaylist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem aItem = mPlaylist.getItem(i);
                        if (aItem != null) {
                            String uri = aItem.uri;
                            if (audioCacheService.contains(uri) && audioCacheService.getItem(uri).downloaded
                                    && !(removeDownloadedTracks && isFileCached(uri))) {
                                audioCacheService.setDownloaded(uri, false);
                                rv = true;
                            }
                        }
                    }
                }

            }
            return rv;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Nothing is redrawn after cancellation or when no record changed.
            if (!isCancelled() && changed) {
                if (mRecyclerView != null) {
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * True only for a non-empty URI whose cache path from the service exists on disk; it is false
     * while the cache service is unbound.
     */
    private boolean isFileCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    // Brings the service's playlist in line with a freshly loaded playlist, keeping the current track
    private void syncServicePlaylist(Playlist playlist) {
        // When the service holds no playlist, the new one is handed over as is.
        if (audioService != null && playlist != null) {
            Playlist sp = audioService.getPlaylist();
            if (sp != null) {
                Playlist.prepareComparison();
                // If the service's playlist equals ours, only the playback state is copied below.
                // If it is a different playlist altogether, the method returns without giving ours
                // to the service.
                if (!sp.isEqualTo(mPlaylist)) {
                    if (!sp.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Preserve current index of playlist
                    int currentIndex = sp.getCurrentIndex();
                    // The service's index is trusted only if it still points at the item the
                    // service is playing. Otherwise the item is looked up in the new list, first
                    // as an object and then by URI. For example, a stale index with the playing
                    // URI at position 4 of the new list gives 4.
                    if (currentIndex == -1 || !AudioItem.areSame(sp.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item1 = audioService.getCurrentItem();
                        if (item1 != null) {
                            currentIndex = playlist.indexOf(item1);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(item1.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not valid for the new list, such as -1 when the track
                    // vanished, leaves the list's own current index untouched.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list inherits the service's playback state, so the rows can show playing
                // or paused at once.
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
        }
    }

    /**
     * The possible parent activities come from a string array resource, as the base activity needs
     * for up navigation.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClasses = getResources().getStringArray(R.array.activity_000_classes);
        return parentClasses;
    }

    /**
     * True only when a service is bound and it holds the same playlist as this screen. Most
     * control updates and the broadcast receiver depend on it.
     */
    private boolean isPlaybackActive() {
        boolean result = false;
        if (audioService != null) {
            if ((mPlaylist != null) && (mPlaylist.isSamePlaylist(audioService.getPlaylist()))) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when none is stored. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant, so the
     * fallback below is reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            String modeName = sp.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            // Default to using the repeat mode of the current playlist if there is one, otherwise
            // use the audio player if one exists or no repeat.
            if (mPlaylist != null) {
                mode = mPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, then persists
     * the choice. A null or empty message skips the toast, which is how the options menu path
     * stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                // commit writes synchronously, so a following getRepeatMode already sees the new
                // value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain icon in the icon tint. ONE_TRACK shows the repeat-one
     * icon and ALL_TRACKS the plain icon, both in the full tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(mIconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(Audio173628.this, R.attr.colorPrimary));
                    iv.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(mIconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL. As with the repeat mode, valueOf
     * throws on an unknown stored name, and the fallback applies only without a preferences
     * object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            String modeName = sp.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            // Default to using the shuffle mode of the current playlist if there is one, otherwise
            // use the audio player if one exists or sequential mode.
            if (mPlaylist != null) {
                mode = mPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Shuffling reorders the local list at once. The service's list is shuffled only when there is
     * no local list or hasSameTracks reports a difference from it. Switching back to SEQUENTIAL
     * only changes the mode field on both lists.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                mPlaylist.shuffle();
            }
        }
        Playlist sp = null;
        if (audioService != null) {
            sp = audioService.getPlaylist();
        }
        if (sp != null) {
            sp.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean diff = mPlaylist != null ? !sp.hasSameTracks(mPlaylist) : true;
                if (diff) {
                    sp.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * In SHUFFLE mode only the tint changes and the current drawable stays. Other modes also reset
     * the drawable to the plain shuffle icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton ibtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ibtn != null) {
            switch (mode) {
                case SEQUENTIAL:
                    ibtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ibtn.setColorFilter(mIconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    ibtn.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ibtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ibtn.setColorFilter(mIconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Layout inflated by the base activity's setup, before the views looked up in onCreate
        // exist.
        setContentView(R.layout.audio_main);
    }

   /**
    * Builds the control strip and wires its buttons, restores saved dialog and progress state,
    * then obtains the playlist. If the manager is already busy, its broadcast will deliver the
    * list. If the list needs expansion, a load is requested. Otherwise the list is built directly
    * from resources. The theme tint is applied last, once all controls exist.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Audio173628_activity_title);

      // Make sure the view stub is inflated and insert the track control strip
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
          stub.setLayoutResource(R.layout.music_controls);
          // NO_ID leaves the inflated strip with the id from its own layout instead of assigning
          // one here.
          stub.setInflatedId(View.NO_ID);
          if (stub.inflate() == null) {
              stub.setVisibility(View.GONE);
          }
      }

      // The view fields may be null here or filled earlier, so they are looked up only when empty,
      // the same pattern the later helpers use.
      if (mPlayButton == null) {
        mPlayButton = (ImageButton) findViewById(R.id.play);
      }
      if (mPlayButton != null) {
        mPlayButton.setOnClickListener(this);
      }

      if (mPauseButton == null) {
        mPauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (mPauseButton != null) {
        mPauseButton.setOnClickListener(this);
      }

      ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
      if (imageButton != null) {
        imageButton.setOnClickListener(this);
      }

      imageButton = (ImageButton) findViewById(R.id.next);
      if (imageButton != null) {
        imageButton.setOnClickListener(this);
      }

      ImageButton ibtn = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (ibtn != null) {
        ibtn.setOnClickListener(this);
      }

      ibtn = (ImageButton) findViewById(R.id.indicator_repeat);
      if (ibtn != null) {
        ibtn.setOnClickListener(this);
      }

      mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
      // The recycler view is used without a null check, so the layout must contain R.id.recycler.
      mRecyclerView.setHasFixedSize(true);

      mLayoutManager = new LinearLayoutManager(this);
      mRecyclerView.setLayoutManager(mLayoutManager);

      if (themeIndex == -1) {
        themeIndex = AppUtils.getThemeIndex(this);
      }

      // showingTrackInfo also turns true when a metadata fetch was in progress, so the playlist
      // load below is not aged out while a dialog is being restored.
      boolean showingTrackInfo = false;
      if (savedInstanceState != null) {
        mShowingTrackInfo = savedInstanceState.getBoolean(OUT_SHOWING_TRACK_INFO);
        showingTrackInfo = mShowingTrackInfo;
        mLastBadStreamUri = savedInstanceState.getString(OUT_LAST_BAD_HTML);
        mPendingTrackItem = (AudioItem) savedInstanceState.getParcelable(OUT_GETTING_TRACK_INFO);
        if (mPendingTrackItem != null) {
          showingTrackInfo = true;
        }
        mTrackInfoTitle = savedInstanceState.getString(OUT_TRACK_INFO_TITLE);
        mTrackInfoAlbum = savedInstanceState.getString(OUT_TRACK_INFO_ALBUM);
        mTrackInfoArtist = savedInstanceState.getString(OUT_TRACK_INFO_ARTIST);
        mTrackInfoYear = savedInstanceState.getString(OUT_TRACK_INFO_YEAR);
        mTrackInfoShoutcast = savedInstanceState.getString(OUT_TRACK_INFO_SHOUTCAST);
        mTrackInfoDescription = savedInstanceState.getString(OUT_TRACK_INFO_DESCRIPTION);
        mTrackInfoScrollY = savedInstanceState.getInt(OUT_TRACK_INFO_SCROLL_Y, 0);
        mStatusText = savedInstanceState.getString(OUT_STATUS_TEXT);
        if (mStatusText != null) {
          setTrackTitle(mStatusText);
        }
        mProgressActive = savedInstanceState.getBoolean(OUT_START_PROGRESS);
        mNeedRefreshAction = savedInstanceState.getBoolean(OUT_NEED_REFRESH_ACTION);
        mPlaylistExpandable = savedInstanceState.getBoolean(OUT_PLAYLIST_IS_EXPANDABLE);
      }
      mPendingRefresh = false;

      // While the manager is already loading or expanding, no new load is started. A fresh start
      // still works out whether the refresh action is needed, and a running expansion shows the
      // spinner again.
      if (Audio173628_PlaylistManager.isLoadingOrExpanding(this)) {
        if (savedInstanceState == null) {
          // Determine if the content of this playlist needs to be expanded
          boolean expandable = Playlist.needsExpansion(this, R.array.Audio173628_track_types, R.array.Audio173628_track_files);
          mPlaylistExpandable = expandable;
          mNeedRefreshAction = expandable;
        }
        if (Audio173628_PlaylistManager.isExpanding(this)) {
          showRefreshProgress();
        }
      } else {
        // Determine if the content of this playlist needs to be expanded
        mPlaylistExpandable = Playlist.needsExpansion(this, R.array.Audio173628_track_types, R.array.Audio173628_track_files);
        // Expandable playlists are loaded with a maximum age of 86400000 ms, which is 24 × 60 × 60
        // × 1000, one day. The age becomes 0 when a track info dialog is being restored.
        if (mPlaylistExpandable) {
          mNeedRefreshAction = true;
          long millisecs = (!mShowingTrackInfo && !showingTrackInfo) ? 86400000L : 0L;
          loadPlaylist(millisecs);
        } else {
          // A fixed playlist is built synchronously from the four resource arrays with the stored
          // modes, so the adapter can be bound at once.
          Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
          builder.storageKey = "Audio173628/playlist_647357_652434_173628";
          builder = builder.withResources(this, R.array.Audio173628_track_files, R.array.Audio173628_track_titles, R.array.Audio173628_track_descriptions, R.array.Audio173628_track_types);
          builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
          builder.shuffleMode = getShuffleMode();
          builder.repeatMode = getRepeatMode();
          builder.ownerClassName = getClass().getName();
          mPlaylist = builder.build();
          refreshAdapter();
        }
      }

      // Volume keys adjust the media stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      // Track screen rotations
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
        mRotation = display.getRotation();
      }

      // -1 makes applyTheme read the tint from the toolbar theme; onToolbarSwatchReady calls it
      // again later with a real color.
      applyTheme(-1);
    }

  /**
   * Sets mTintColor from the given color, or from the toolbar theme when color is -1 and the theme
   * resolves. mIconTintColor starts as that tint and becomes the theme's secondary tint when a
   * toolbar theme exists. The controls are then recolored: transport buttons and time labels use
   * the tint, and the shuffle and repeat indicators use the icon tint.
   */
  private void applyTheme(int color) {
    if (color == -1) {
      int themeColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeColor != 0) {
        mTintColor = ThemeUtils.readColor(ThemeUtils.getThemedContext(this, themeColor));
      }
    } else {
      mTintColor = color;
    }

    mIconTintColor = mTintColor;
    int themeColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeColor != 0) {
      mIconTintColor = ThemeUtils.getSecondaryTint(ThemeUtils.getThemedContext(this, themeColor), mTintColor);
    }

    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
    }

    TextView tv = (TextView) findViewById(R.id.track_title);
    if (tv != null) {
      tv.setTextColor(mTintColor);
    }
    tv = (TextView) findViewById(R.id.time_current);
    if (tv != null) {
      tv.setTextColor(mTintColor);
    }

    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(mIconTintColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(mIconTintColor, PorterDuff.Mode.SRC_IN);
    }

    tv = (TextView) findViewById(R.id.time_total);
    if (tv != null) {
      tv.setTextColor(mTintColor);
    }
  }

  /**
   * The mTintColor field is updated only through applyTheme.
   * A swatch of -1 leaves the control strip background unchanged.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
    // Only the strip background uses the swatch; the toolbar text color becomes the control tint
    // below.
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    // A toolbarTextColor of -1 makes applyTheme fall back to reading the theme.
    applyTheme(toolbarTextColor);
  }

  @Override
  protected boolean isParentReachable() {
      // The shared static checker is asked about the "material" parent.
      return sParentChecker.isReachable(this, "material");
    }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * The scroll offset of the open info dialog is read from its view at save time, so a rotation
   * restores the same position. The pending track is written only while a fetch is in flight.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      if (mPendingTrackItem != null) {
        outState.putParcelable(OUT_GETTING_TRACK_INFO, mPendingTrackItem);
      }
      outState.putString(OUT_LAST_BAD_HTML, mLastBadStreamUri);

      outState.putBoolean(OUT_SHOWING_TRACK_INFO, mShowingTrackInfo);
      if (mShowingTrackInfo && mTrackInfoView != null) {
        View sv = mTrackInfoView.findViewById(R.id.scrollview);
        if (sv != null) {
          mTrackInfoScrollY = sv.getScrollY();
          outState.putInt(OUT_TRACK_INFO_SCROLL_Y, mTrackInfoScrollY);
        }
      }
      outState.putString(OUT_TRACK_INFO_TITLE, mTrackInfoTitle);
      outState.putString(OUT_TRACK_INFO_ALBUM, mTrackInfoAlbum);
      outState.putString(OUT_TRACK_INFO_ARTIST, mTrackInfoArtist);
      outState.putString(OUT_TRACK_INFO_YEAR, mTrackInfoYear);
      outState.putString(OUT_TRACK_INFO_SHOUTCAST, mTrackInfoShoutcast);
      outState.putString(OUT_TRACK_INFO_DESCRIPTION, mTrackInfoDescription);
      outState.putBoolean(OUT_START_PROGRESS, mProgressActive);
      outState.putBoolean(OUT_NEED_REFRESH_ACTION, mNeedRefreshAction);
      outState.putBoolean(OUT_PLAYLIST_IS_EXPANDABLE, mPlaylistExpandable);
      outState.putString(OUT_STATUS_TEXT, mStatusText);
    }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Builds the share text inside the listening_to string. With a title, the album, artist and year
   * that are present follow in parentheses, separated by commas, and the URI is appended when
   * showUri allows. For example, title "Intro" with only artist "Band" gives "Intro (Band)".
   * Without a title the URI alone is used, and with neither an empty string is formatted.
   */
  private String buildNowPlayingText(AudioItem item) {
      String msg = "";
      if ((item != null) && (item.title != null) && (item.title.length() > 0)){
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = ((album != null) && (album.length() > 0));
        boolean hasArtist = ((artist != null) && (artist.length() > 0));
        boolean hasYear = ((year != null) && (year.length() > 0));
        msg = item.title;
        if (hasAlbum || hasArtist || hasYear) {
          msg += " (";
          if (hasAlbum) {
            msg += album;
            if (hasArtist) {
              msg += ", " + artist;
            }
            if (hasYear) {
              msg += ", " + year;
            }
          } else if (hasArtist){
            msg += artist;
            if (hasYear) {
              msg += ", " + year;
            }
          } else if (hasYear) {
            msg += year;
          }
          msg += ")";
        }
        if (item.showUri()) {
          if (msg.length() > 0) {
            msg += " ";
          }
          msg += item.uri;
        }
      } else {
          if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
              msg = item.uri;
          } else {
            msg = "";
          }
      }
      msg = getString(R.string.listening_to, msg);
      return msg;
  }

  /**
   * Before API 23 no special grant exists, so writing system settings counts as allowed.
   */
  private boolean canWriteSettings() {
        boolean rv = true;
        if (Build.VERSION.SDK_INT >= 23) {
            rv = Settings.System.canWrite(this);
        }
        return rv;
    }

  /**
   * The pause button is shown only when playing is requested and the service plays this screen's
   * playlist; in every other case the play button is shown.
   */
  private void updatePlayPauseButtons(boolean togglePlaying) {
      boolean playing = (togglePlaying && isPlaybackActive());

      if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            if (playing) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }

        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            if (playing) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

  /**
   * Sets the local current index, then asks the service to play that index from this playlist
   * without autoplay. Nothing is sent while the service is unbound or the adapter has no item at
   * the index. Clearing mTrackTitleView makes the next updateSeekBar fetch the new title from the
   * service.
   */
  private void playTrackAt(int index) {
      if (mPlaylist != null) {
          mPlaylist.setCurrentIndex(index);
      }
      AudioItem item = null;
      PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
      if (adapter != null) {
          item = adapter.getItem(index);
      }
      if (item != null) {
          if (audioService != null) {
              audioService.setPlaylist(mPlaylist);
              audioService.playlistIndex = 0;
              audioService.setAutoPlay(false);
              Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
              intent.putExtra("com.privinor.ostnaruto.extra.TRACK_INDEX", index);
              startService(intent);
              mTrackTitleView = null;
              if (!mServiceBound) {
                  mServiceBinding = true;
                  bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
              } else {
                  updateSeekBar();
              }
          }
      }
  }

  /**
   * Null or empty text shows nothing.
   */
  private void showToast(String text) {
    if ((text != null) && (text.length() > 0)) {
      if (mToast == null) {
        mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (mToast != null) {
        mToast.setText(text);
        mToast.show();
      }
    }
  }

  private void showPermissionDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      // The OK and Cancel buttons share one listener, which tells them apart by the which
      // argument.
      new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Stores the pending action, then checks the storage permission. If it is missing, a rationale
   * dialog or the system request follows, and the result arrives in onRequestPermissionsResult
   * with the same request code. If it is already granted, the sound is set at once and the pending
   * state is cleared.
   */
  private void requestWritePermission(int requestCode, final int itemIndex) {
      mPendingRequestCode = requestCode;
      mPendingItemIndex = itemIndex;
      int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (writePermission != PackageManager.PERMISSION_GRANTED) {
          if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
              showPermissionDialog(getString(R.string.file_save_permission_request),
                      new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                              switch (which) {
                                  case DialogInterface.BUTTON_POSITIVE:
                                      // The stored code is used here, which matches the
                                      // requestCode given to the method, since mPendingRequestCode
                                      // was set from it.
                                      ActivityCompat.requestPermissions(Audio173628.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mPendingRequestCode);
                                      break;
                                  case DialogInterface.BUTTON_NEGATIVE:
                                  default:
                                      mPendingRequestCode = -1;
                                      mPendingItemIndex = -1;
                                      break;
                              }
                          }
                      }, new DialogInterface.OnCancelListener() {
                          @Override
                          public void onCancel(DialogInterface arg0) {
                              mPendingRequestCode = -1;
                              mPendingItemIndex = -1;
                          }
                      });
          } else {
              ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
          }
      } else {
          // Codes 1 to 3 map to the ringtone, notification and alarm types; any other code does
          // nothing.
          switch (requestCode) {
              case 1:
                  setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                  break;
              case 2:
                  setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                  break;
              case 3:
                  setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                  break;
              default:
                  break;
          }

          mPendingRequestCode = -1;
          mPendingItemIndex = -1;
      }
  }

  /**
   * Always shows the explanation dialog first. OK opens the system write settings screen for this
   * package with request code 50, and onActivityResult continues from there.
   */
  private void requestSettingsPermission(int requestCode, final int itemIndex) {
      mPendingRequestCode = requestCode;
      mPendingItemIndex = itemIndex;
      showPermissionDialog(getString(R.string.write_settings_permission_request),
              new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      switch (which) {
                          case DialogInterface.BUTTON_POSITIVE:
                              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                              // ACTION_MANAGE_WRITE_SETTINGS takes a package: URI to open the page
                              // for one app.
                              intent.setData(Uri.parse("package:com.privinor.ostnaruto"));
                              startActivityForResult(intent, 50);
                              break;
                          case DialogInterface.BUTTON_NEGATIVE:
                          default:
                            mPendingRequestCode = -1;
                            mPendingItemIndex = -1;
                            break;
                      }
                  }
              }, new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface arg0) {
                      mPendingRequestCode = -1;
                      mPendingItemIndex = -1;
                  }
              });
    }

    /**
     * False for a null URI or one equal to the last bad stream URI, so that stream is not fetched
     * again.
     */
    private boolean isNewStreamUri(String uri) {
        boolean rv = false;
        if ((uri != null) && !uri.equals(mLastBadStreamUri)) {
            rv = true;
        }
        return rv;
    }

    /**
     * Called when a metadata fetch finishes, and possibly not on the main thread, so all dialog
     * work is posted to the handler. The progress dialog is removed, the info fields are filled,
     * and the info dialog is shown. Missing or empty metadata, which is compared by identity with
     * StreamMetadata.empty(), yields only the item's title.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        mTrackInfoTask = null;
        mPendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String br = System.getProperty("line.separator");
                    if ((metadata == null) || (metadata == StreamMetadata.empty())) {
                        mTrackInfoTitle = item.title;
                        mTrackInfoShoutcast = "";
                    } else {
                        if (metadata.getSongTitle().length() > 0) {
                            // A song title from the stream is added after a blank line. For
                            // example, item "Radio" playing "Tune" gives "Radio", the separator
                            // twice, then "Tune".
                            mTrackInfoTitle = item.title + br + br + metadata.getSongTitle();
                        } else {
                            mTrackInfoTitle = item.title;
                        }
                        // Built from the stream's online flag, listener counts and bitrate, with
                        // one line each.
                        mTrackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + br +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + br +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + br +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + br +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // These fields are always blank here; only the title, stream status and
                    // description can fill the dialog.
                    mTrackInfoArtist = "";
                    mTrackInfoAlbum = "";
                    mTrackInfoYear = "";
                    mTrackInfoDescription = item.description;
                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * The manager reports back through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver; the maximum age is passed on unchanged.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent(PLAYMANAGER_SERVICE, null, this, Audio173628_PlaylistManager.class);
        intent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.privinor.ostnaruto.Audio173628.PlaylistManager.action.SAVE", null, this, Audio173628_PlaylistManager.class);
        intent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is placed in the manager's static slot before the service starts, because
        // the save request carries only the file name.
        Audio173628_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(intent);
    }

    /**
     * Publishes an empty builder-made playlist with the stored modes, then asks the manager to
     * fill it from the resource arrays and save it after expanding. The reply arrives as
     * PLAYLIST_EXPANDED or as an error. The application context is used for the intent.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.privinor.ostnaruto.Audio173628.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio173628_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio173628/playlist_647357_652434_173628";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist playlist = builder.build();
        Audio173628_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILES_RES_ID", R.array.Audio173628_track_files);
        intent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio173628_track_titles);
        intent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio173628_track_descriptions);
        intent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio173628_track_types);
        intent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    private void hideRefreshProgress() {
        if (mRefreshMenuItem != null) {
            // Removing the action view brings back the normal refresh icon.
            MenuItemCompat.setActionView(mRefreshMenuItem, (View) null);
        }
        mProgressActive = false;
    }

    /**
     * If the refresh menu item does not exist yet, the flag is set so onCreateOptionsMenu shows
     * the spinner once the menu is built.
     */
    private void showRefreshProgress() {
        if (mRefreshMenuItem != null) {
            MenuItemCompat.setActionView(mRefreshMenuItem, R.layout.actionbar_indeterminate_progress);
            mProgressActive = false;
        } else {
            mProgressActive = true;
        }
    }

    private void setCurrentTimeText(String text) {
        if (mTimeCurrentView == null) {
            mTimeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (mTimeCurrentView != null) {
            mTimeCurrentView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (mTimeTotalView == null) {
            mTimeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (mTimeTotalView != null) {
            mTimeTotalView.setText(text);
        }
    }

    /**
     * Re-finds the seek bar on each call because onStop drops it. It is enabled only while the
     * service plays this playlist. Its maximum is the track duration, and position and duration
     * are shown, with -1 shown as 0:00. While playing, the updater is scheduled one second ahead.
     * The listener installed here seeks only for user drags during active playback.
     */
    private void updateSeekBar() {
        // Setup seek bar
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (mSeekBar != null) {
            if ((audioService != null) && isPlaybackActive()) {
                mSeekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    mSeekBar.setMax(audioService.getDuration());
                    if (mTrackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        mSeekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        mSeekBar.postDelayed(mProgressUpdater, 1000);
                    }
                } else {
                    mSeekBar.setProgress(0);
                }

                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Programmatic progress updates arrive with fromUser false and are
                        // ignored, so the updater cannot trigger a seek.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaybackActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The buttons follow the player's state, and they are shown as paused unless the
                // service is actually playing.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                mSeekBar.setEnabled(false);
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    /**
     * Requires mounted external storage, a playlist and a valid index. It refuses live streams,
     * and it refuses ringtones on devices without telephony. Otherwise it hands the item, the
     * playlist folder and the type to SetRingtoneService. Each refusal shows a long toast naming
     * the problem.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (mPlaylist != null) {
                AudioItem selectedItem = null;
                if (mPlaylist.isValidIndex(itemIndex)) {
                    selectedItem = mPlaylist.getItem(itemIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.source.isLiveStream()) {
                        Toast.makeText(Audio173628.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio173628.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent targetIntent = new Intent(Audio173628.this, SetRingtoneService.class);
                        targetIntent.putExtra("com.privinor.ostnaruto.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        targetIntent.putExtra("com.privinor.ostnaruto.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                        targetIntent.putExtra("com.privinor.ostnaruto.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(targetIntent);
                    }
                } else {
                    Toast.makeText(Audio173628.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio173628.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio173628.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

   /**
    * A device reporting PHONE_TYPE_NONE counts as unable to take a ringtone. When the telephony
    * service is unavailable, it is treated as capable.
    */
   private boolean isPhoneCapable() {
       boolean rv = false;
       TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
       if (manager != null) {
           int phoneType = manager.getPhoneType();
           rv = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
       } else {
           rv = true;
       }
       return rv;
   }

  /**
   * Each menu item's id is the track index and its group is the action, so onContextItemSelected
   * can recover both. Group 6 is track info, 1 to 3 are the sound types, and 4 is share. Groups
   * 12, 13 and 19 download a cacheable track, cancel its download and delete its download.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
      // For an invalid index or a missing playlist no items are added and the menu stays empty.
      if ((mPlaylist != null) && mPlaylist.isValidIndex(index)) {
            AudioItem item1 = mPlaylist.getItem(index);

            if (item1 != null) {
                menu.setHeaderTitle(item1.title);
                // Track info is offered only when the item exists; the other entries do not
                // require it except the download ones.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (mRingtoneAllowed && isPhoneCapable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (mNotificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (mAlarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (mShareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

            if ((item1 != null) && item1.isCacheable() && !item1.source.isLiveStream()) {
                menu.add(12, index, 0, R.string.audio_context_menu_download);
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            }
        }
  }

  /**
   * The item id carries the track index and the group carries the action. Besides the groups added
   * in onCreateTrackContextMenu, groups 11 and 14 to 18 are handled here: 11 downloads with
   * autoplay, 14 and 15 play, 16 pauses, 17 stops and 18 rewinds. An id of -1 or an unknown group
   * is left to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {

      boolean result = true;

      int itemIndex = item.getItemId();

      if (itemIndex != -1) {
          switch (item.getGroupId()) {
              // For each sound type the system settings grant is checked first, and the storage
              // permission follows only after it, through requestWritePermission.
              case 1: // Set ringtone
                  if (mRingtoneAllowed) {
                      if (!canWriteSettings()) {
                          requestSettingsPermission(1, itemIndex);
                      } else {
                          requestWritePermission(1, itemIndex);
                      }
                  }
                  break;

              case 2: // Set notification
                  if (mNotificationAllowed) {
                      if (!canWriteSettings()) {
                          requestSettingsPermission(2, itemIndex);
                      } else {
                          requestWritePermission(2, itemIndex);
                      }
                  }
                  break;

              case 3: // Set alarm
                  if (mAlarmAllowed) {
                      if (!canWriteSettings()) {
                          requestSettingsPermission(3, itemIndex);
                      } else {
                          requestWritePermission(3, itemIndex);
                      }
                  }
                  break;

              case 4:
                  if (mShareAllowed) {
                      Intent shareIntent = null;
                      if (mPlaylist != null) {
                          AudioItem item1 = mPlaylist.getItem(itemIndex);
                          if (item1 != null) {
                              // buildNowPlayingText returns text wrapped in listening_to; the app
                              // name fallback covers a result that comes back empty.
                              String msg = buildNowPlayingText(item1);
                              if (msg.length() == 0) {
                                  msg = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                              }
                              shareIntent = new Intent(Intent.ACTION_SEND);
                              shareIntent.setType("text/plain");
                              shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                          } else {
                              Toast.makeText(Audio173628.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                          }
                      } else {
                          Toast.makeText(Audio173628.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                      }
                      if (shareIntent != null) {
                          startActivity(shareIntent);
                      }
                  }
                  break;

              case 6:
                  if (mPlaylist != null) {
                    AudioItem item1 = mPlaylist.getItem(itemIndex);
                    if (item1 != null) {
                        mPendingTrackItem = item1;
                        // Showing the progress dialog is what starts the fetch, because
                        // onPrepareDialog launches the loader for mPendingTrackItem.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                  }
                  break;

              case 11:
                  if (mPlaylist != null) {
                    AudioItem item1 = mPlaylist.getItem(itemIndex);
                    if (item1 != null) {
                        // Only cacheable, non-live tracks are downloaded. Without a bound cache
                        // service the request goes as an intent, with the same autoplay choice as
                        // the direct call.
                        if (item1.isCacheable() && !item1.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri, false, true);
                            } else {
                                Context context = getApplicationContext();
                                Intent intent = new Intent(AUDIOCACHE_SERVICE, null, context, AudioCacheService.class);
                                intent.putExtra("com.privinor.ostnaruto.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.privinor.ostnaruto.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                  }
                  break;

              case 12:
                  if (mPlaylist != null) {
                    AudioItem item1 = mPlaylist.getItem(itemIndex);
                    if (item1 != null) {
                        if (item1.isCacheable() && !item1.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri, false, false);
                            } else {
                                Context context = getApplicationContext();
                                Intent intent = new Intent(AUDIOCACHE_SERVICE, null, context, AudioCacheService.class);
                                intent.putExtra("com.privinor.ostnaruto.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.privinor.ostnaruto.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                  }
                  break;

              case 13:
                  if (mPlaylist != null) {
                    if (audioCacheService != null) {
                        AudioItem item1 = mPlaylist.getItem(itemIndex);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                  }
                  break;

              case 14:
                  playTrackAt(itemIndex);
                  break;

              case 15:
                  playTrackAt(itemIndex);
                  break;

              // Pause and stop act only when the service is playing this playlist and the index is
              // playable; otherwise the selection does nothing.
              case 16: // Pause
                  if (audioService != null) {
                      boolean canProcess = false;
                      if (mPlaylist != null) {
                          boolean isPlayingPlaylist = mPlaylist.isSamePlaylist(audioService.getPlaylist());
                          if (isPlayingPlaylist) {
                              if (mPlaylist.isPlayable(itemIndex)) {
                                  canProcess = true;
                              }
                          }
                      }
                      if (canProcess) {
                          audioService.playlistIndex = 0;
                          audioService.setAutoPlay(false);
                          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                          startService(intent);
                      }
                  }
                  break;

              case 17: // Stop
                  if (audioService != null) {
                      boolean canProcess = false;
                      if (mPlaylist != null) {
                          boolean isPlayingPlaylist = mPlaylist.isSamePlaylist(audioService.getPlaylist());
                          if (isPlayingPlaylist) {
                              if (mPlaylist.isPlayable(itemIndex)) {
                                  canProcess = true;
                              }
                          }
                      }
                      if (canProcess) {
                          audioService.playlistIndex = 0;
                          audioService.setAutoPlay(false);
                          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                          startService(intent);
                      }
                  }
                  break;

              // Rewind seeks the service to 0 when this playlist is active and the track is
              // playable. Either way, the stored cache progress for that URI is reset when the
              // cache service is bound, and the list is redrawn if anything changed.
              case 18:
                  if (audioService != null) {
                      boolean refresh = false;
                      if (mPlaylist != null) {
                          boolean isPlayingPlaylist = mPlaylist.isSamePlaylist(audioService.getPlaylist());
                          boolean canProcess = false;
                          if (isPlayingPlaylist) {
                              if (mPlaylist.isPlayable(itemIndex)) {
                                  canProcess = true;
                                  refresh = true;
                              }
                          }
                          if (canProcess) {
                              audioService.playlistIndex = 0;
                              audioService.setAutoPlay(false);
                              audioService.seekTo(0);
                              if (audioCacheService != null) {
                                  audioCacheService.setProgress(mPlaylist.getUri(itemIndex), 0);
                              }
                              refresh = true;
                          } else {
                              if (audioCacheService != null) {
                                  audioCacheService.setProgress(mPlaylist.getUri(itemIndex), 0);
                                  refresh = true;
                              }
                          }
                      }
                      if (refresh) {
                          RecyclerView.Adapter adapter = null;
                          adapter = mRecyclerView.getAdapter();
                          if (adapter != null) {
                              adapter.notifyDataSetChanged();
                          }
                      }
                  }
                  break;

              // Deletes the downloaded file directly, or by intent when the cache service is
              // unbound.
              case 19: {
                    if (mPlaylist != null) {
                        AudioItem item1 = mPlaylist.getItem(itemIndex);
                        if (item1 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(item1.uri);
                            } else {
                                Context context = getApplicationContext();
                                Intent intent = new Intent("com.privinor.ostnaruto.AudioCache.action.DELETE", null, context, AudioCacheService.class);
                                intent.putExtra("com.privinor.ostnaruto.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                        }
                    }
                  }
                  break;

              default:
                  result = super.onContextItemSelected(item);
                  break;
            }
      } else {
        result = super.onContextItemSelected(item);
      }

      return result;
  }

  // PlaylistAdapter.TrackClickListener
  @Override
  public final void onTrackSelected(int index) {
        // Negative indexes from the adapter are ignored.
        if (index >= 0) {
            playTrackAt(index);
        }
    }

  @Override
  public void onClick(View v) {
        if (v != null) {

            int id = v.getId();

            // Play hands this playlist to the service and asks for the local current index, or 0
            // without a playlist. Nothing is sent while the service is unbound.
            if (id == R.id.play) {

                if (audioService != null) {
                    audioService.setPlaylist(mPlaylist);
                    audioService.playlistIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.privinor.ostnaruto.extra.TRACK_INDEX", (mPlaylist != null ? mPlaylist.getCurrentIndex() : 0));
                    intent.putExtra("com.privinor.ostnaruto.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }

            } else if (id == R.id.pause) {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {

                // While the service plays this playlist, previous and next are delegated to it.
                // Otherwise only the local current index moves and the rows are redrawn, without
                // starting playback.
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (mPlaylist != null) {
                        mPlaylist.previous();
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio173628.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {

                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (mPlaylist != null) {
                        mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio173628.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                }

            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle and toasts the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
  protected void onStart() {
        super.onStart();

        // Read on every start, so a preference change takes effect when returning to this screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // mServiceBinding stops a second bind while one is still pending. It is cleared only in
        // onStop, which unbinds a pending bind as well as a completed one.
        if (!mServiceBound && !mServiceBinding) {
            mServiceBinding = true;
            Intent serviceIntent = new Intent(MEDIA_SERVICE, null, this, AudioService.class);
            serviceIntent.putExtra("com.privinor.ostnaruto.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; its connection then switches the cache file
        // and runs a sync.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only if onStop has cleared it, so a receiver is
        // never registered twice.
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privinor.ostnaruto.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.privinor.ostnaruto.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privinor.ostnaruto.Audio173628.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.privinor.ostnaruto.Audio173628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.privinor.ostnaruto.Audio173628.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.privinor.ostnaruto.Audio173628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.privinor.ostnaruto.Audio173628.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Restores the controls from a service that is already bound; a fresh bind updates them
        // again in onServiceConnected.
        updateSeekBar();

    }

  /**
   * Reverses onStart. It saves an expandable playlist when the manager is idle, cancels the cache
   * sync, unbinds both services and unregisters the receivers. The cached seek bar and title views
   * are dropped so they are looked up again on the next start.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (mPlaylistExpandable && !Audio173628_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (mServiceBound || mServiceBinding) {
        unbindService(audioConnection);
        mServiceBound = false;
        mServiceBinding = false;
    }
    if (mCacheServiceBound) {
        unbindService(cacheConnection);
        mCacheServiceBound = false;
    }
      if (audioServiceReceiver != null) {
          unregisterReceiver(audioServiceReceiver);
          audioServiceReceiver = null;
      }
      if (ringtoneReceiver != null) {
          unregisterReceiver(ringtoneReceiver);
          ringtoneReceiver = null;
      }
      if (playlistManagerReceiver != null) {
          unregisterReceiver(playlistManagerReceiver);
          playlistManagerReceiver = null;
      }
      mTrackTitleView = null;
      mSeekBar = null;
      hideRefreshProgress();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Only for expandable playlists: a manager status of EXPANDED triggers a new expansion, and
   * SAVED reloads the saved file with a one-day maximum age, the same 86400000 ms as in onCreate.
   */
  @Override
  protected void onRestart() {
      super.onRestart();
      if (mPlaylistExpandable) {
          AdManager.resume();
          PlaylistStatus status = Audio173628_PlaylistManager.getStatus(this);
          if (status == PlaylistStatus.EXPANDED) {
              expandPlaylist();
          } else if (status == PlaylistStatus.SAVED) {
              long millisecs = 86400000L;
              loadPlaylist(millisecs);
          }
      }
    }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Stores the scroll position and current track every time the screen leaves the foreground.
    saveListPosition();
    mRetainingInstance = false;
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void onDestroy() {
      super.onDestroy();
      // A fetch still running is cancelled so it cannot report to this destroyed instance.
      if (mTrackInfoTask != null) {
          mTrackInfoTask.cancel(true);
          mTrackInfoTask = null;
       }
      mPendingTrackItem = null;
      audioService = null;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set when the instance is kept across a configuration change and cleared again in onPause.
    mRetainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The info dialog's view is kept in mTrackInfoView so onPrepareDialog can fill it each time the
   * dialog is shown. Its OK and cancel handlers both clear mShowingTrackInfo. The progress
   * dialog's cancel stops the running fetch and removes the dialog, so it is rebuilt fresh on its
   * next show.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
    case DIALOG_TRACK_INFO: {
      LayoutInflater inflater = LayoutInflater.from(this);
      mTrackInfoView = inflater.inflate(R.layout.audio_track_info, null);

      dialog = new AlertDialog.Builder(this).a()
          .setView(mTrackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              mShowingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                    mShowingTrackInfo = false;
                  }
              })
          .create();
    } break;

      case DIALOG_GETTING_TRACK_INFO: {
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            if (mTrackInfoTask != null) {
                mTrackInfoTask.cancel(true);
                mTrackInfoTask = null;
                mPendingTrackItem = null;
                removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
        }
      });
    } break;

    default:
      dialog = super.onCreateDialog(id);
      break;
    }

    return dialog;
  }

  /**
   * For the info dialog, each section's heading, divider and text are shown only when its field is
   * non-empty. An empty title shows track_has_no_title instead. For the progress dialog, preparing
   * it is what starts the metadata fetch.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

      if (id == DIALOG_TRACK_INFO) {
        if (mShowingTrackInfo && mTrackInfoView != null) {
             TextView tv = (TextView) mTrackInfoView.findViewById(R.id.title_text);
             if (tv != null) {
                 if ((mTrackInfoTitle == null) || (mTrackInfoTitle.length() <= 0)) {
                   tv.setText(getString(R.string.track_has_no_title));
                 } else {
                   tv.setText(mTrackInfoTitle);
                 }
             }
             View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
             View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
             TextView tvArtist = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
             if ((mTrackInfoArtist != null) && (mTrackInfoArtist.length() > 0)) {
               if (artistHeading != null) {
                 artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                 artistLine.setVisibility(View.VISIBLE);
               }
               if (tvArtist != null) {
                 tvArtist.setText(mTrackInfoArtist);
                 tvArtist.setVisibility(View.VISIBLE);
               }
             } else {
               if (artistHeading != null) {
                 artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null) {
                 artistLine.setVisibility(View.GONE);
               }
               if (tvArtist != null) {
                 tvArtist.setVisibility(View.GONE);
               }
             }

             View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
             View albumLine = mTrackInfoView.findViewById(R.id.album_line);
             TextView tvAlbum = (TextView) mTrackInfoView.findViewById(R.id.album_text);
             if ((mTrackInfoAlbum != null) && (mTrackInfoAlbum.length() > 0)) {
               if (albumHeading != null) {
                 albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null) {
                 albumLine.setVisibility(View.VISIBLE);
               }
               if (tvAlbum != null) {
                 tvAlbum.setText(mTrackInfoAlbum);
                 tvAlbum.setVisibility(View.VISIBLE);
               }
             } else {
               if (albumHeading != null) {
                 albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null) {
                 albumLine.setVisibility(View.GONE);
               }
               if (tvAlbum != null) {
                 tvAlbum.setVisibility(View.GONE);
               }
             }

             View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
             View yearLine = mTrackInfoView.findViewById(R.id.year_line);
             TextView tvYear = (TextView) mTrackInfoView.findViewById(R.id.year_text);
             if ((mTrackInfoYear != null) && (mTrackInfoYear.length() > 0)) {
               if (yearHeading != null) {
                 yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null) {
                 yearLine.setVisibility(View.VISIBLE);
               }
               if (tvYear != null) {
                 tvYear.setText(mTrackInfoYear);
                 tvYear.setVisibility(View.VISIBLE);
               }
             } else {
               if (yearHeading != null) {
                 yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null) {
                 yearLine.setVisibility(View.GONE);
               }
               if (tvYear != null) {
                 tvYear.setVisibility(View.GONE);
               }
             }

             View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
             View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
             TextView tvShoutcast = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
             if ((mTrackInfoShoutcast != null) && (mTrackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (tvShoutcast != null) {
                  tvShoutcast.setText(mTrackInfoShoutcast);
                  tvShoutcast.setVisibility(View.VISIBLE);
                }
              } else {
                if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
                }
                if (tvShoutcast != null) {
                  tvShoutcast.setVisibility(View.GONE);
                }
              }

              View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
              View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
              TextView tvDescription = (TextView) mTrackInfoView.findViewById(R.id.description_text);
              if ((mTrackInfoDescription != null) && (mTrackInfoDescription.length() > 0)) {
                 if (descriptionHeading != null) {
                   descriptionHeading.setVisibility(View.VISIBLE);
                 }
                 if (descriptionLine != null) {
                   descriptionLine.setVisibility(View.VISIBLE);
                 }
                 if (tvDescription != null) {
                   tvDescription.setText(mTrackInfoDescription);
                   tvDescription.setVisibility(View.VISIBLE);
                   final ScrollView sv = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
                   if (sv != null) {
                     // The scroll is posted so it runs after the new text has been laid out;
                     // scrolling earlier would be limited by the old content height.
                     sv.post(new Runnable() {
                       @Override
                       public void run() {
                         sv.scrollTo(0, mTrackInfoScrollY);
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
                 if (tvDescription != null) {
                   tvDescription.setVisibility(View.GONE);
                 }
               }
           }
         } else if (id == DIALOG_GETTING_TRACK_INFO) {
          // The loader depends on the source. A stream is fetched over the network unless its URI
          // equals the last recorded bad value. An asset is opened from the APK. Anything else is
          // read as a file. The stream reports back through showTrackInfo, the asset and file tasks
          // through the tag listener.
          if (mPendingTrackItem != null) {
            final AudioItem item = mPendingTrackItem;
            if (item.source.isLiveStream()) {
              if (isNewStreamUri(item.uri)) {
                mPendingTrackItem = item;
                // The stream callback receives this activity and the item so it can report back
                // through showTrackInfo.
                MetadataFetchTask.ProgressListener listener = new Audio173628_TrackInfoFetchCallback(this, item);
                MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                mTrackInfoTask = fetchTask;
                fetchTask.execute(new String[] {item.uri});
              } else {
                showTrackInfo(item, StreamMetadata.empty());
              }
            } else {
              mPendingTrackItem = item;
              TrackInfoListener listener = new Audio173628_TrackInfoDialogListener(this, item);
              if (item.isAsset()) {
                AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                mTrackInfoTask = assetTask;
                try {
                  String uri = item.uri;
                  // Asset tracks are opened relative to the playlist folder when one is set. For
                  // example, folder "music" and URI "a.mp3" open "music/a.mp3".
                  String folder = (mPlaylist != null) ? mPlaylist.folder : null;
                  if ((folder != null) && !"".equals(folder)) {
                    uri = folder + "/" + uri;
                  }
                  AssetFileDescriptor afd = getAssets().openFd(uri);
                  assetTask.execute(new AssetFileDescriptor[] {afd});
                } catch (IOException e) {
                  // If the asset cannot be opened, the pending state is cleared and the dialog is
                  // dismissed with a failure toast through a post, not while it is being prepared.
                  e.printStackTrace();
                  mTrackInfoTask = null;
                  mPendingTrackItem = null;
                  if (handler != null) {
                    handler.post(
                        new Audio173628_TrackInfoErrorRunnable(this));
                  }
                }
              } else {
                FileMetadataTask fileTask = new FileMetadataTask(listener);
                mTrackInfoTask = fileTask;
                fileTask.execute(new String[] {item.uri});
              }
            }
          } else {
            // With no pending item, for instance after the fetch was cleared, the progress dialog
            // is closed by a post instead of during its own preparation.
            if (handler != null) {
              handler.post(
                  new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                  });
            }
          }
        }
  }

  /**
   * Shows the share action as an icon or removes it. The refresh item is kept only when
   * mNeedRefreshAction is set, and a spinner requested before the menu existed is shown now. The
   * base class finishes the setup with its own three-argument overload.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (mShowShareAction) {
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

    if (mNeedRefreshAction) {
      mRefreshMenuItem = menu.findItem(R.id.refresh);
      if (mProgressActive) {
        showRefreshProgress();
      }
    } else {
      mRefreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries that match the stored modes, so the menu agrees with the
    // indicators each time it opens.
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
      SubMenu shuffleMode = menuItem.getSubMenu();
      if (shuffleMode != null) {
        Playlist.ShuffleMode mode = getShuffleMode();
        menuItem = shuffleMode.findItem(
            (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }

    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      SubMenu repeatMode = menuItem.getSubMenu();
      if (repeatMode != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int repeatModeId = R.id.repeat_mode_off;
        switch (mode) {
        case OFF:
          repeatModeId = R.id.repeat_mode_off;
          break;

        case ONE_TRACK:
          repeatModeId = R.id.repeat_mode_single;
          break;

        case ALL_TRACKS:
          repeatModeId = R.id.repeat_mode_all;
          break;

        default:
          repeatModeId = R.id.repeat_mode_off;
          break;
        }
        menuItem = repeatMode.findItem(repeatModeId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean consumed = false;

    switch (item.getItemId()) {

      // Share text comes from the service's current track when it has one, and is skipped if that
      // title is no_track. Otherwise it comes from the playlist's current item. The app name is
      // the last fallback, and the URI is appended when the item allows it.
      case R.id.share:
      {
        String msg = "";
        if ((audioService != null) && audioService.hasTrack()) {
          String current = audioService.getTrackTitle();
          if ((current != null) && (current.length() > 0) && !current.equals(getString(R.string.no_track))) {
            msg = getString(R.string.listening_to, current);
          }
          AudioItem item1 = audioService.getCurrentItem();
          if (item1 != null) {
            if (item1.showUri()) {
              if (msg.length() > 0) {
                msg += " ";
              }
              msg += item1.uri;
            }
          }
        } else if ((mPlaylist != null) && (mPlaylist.getCurrentIndex() != -1)){
          AudioItem item1 = mPlaylist.getCurrentItem();
          msg = buildNowPlayingText(item1);
        }
        if (msg.length() == 0) {
          msg = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(shareIntent);
        consumed = true;
      }
      break;

      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        consumed = true;
        break;

      // The list position is saved before the expansion, so refreshAdapter can scroll back to it
      // once the new list is bound.
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        consumed = true;
        break;

      // The shuffle cases leave consumed false, so the base class also receives these selections.
      case R.id.shuffle_mode_on:
       // Set the new shuffle mode
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        // Set the new shuffle mode
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      // The repeat cases act only when a playlist exists; without one the item falls through to
      // the base class.
      case R.id.repeat_mode_off:
        // Set the new repeat mode
        if (mPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          consumed = true;
        }
        break;

      case R.id.repeat_mode_single:
        // Set the new repeat mode
        if (mPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          consumed = true;
        }
        break;

      case R.id.repeat_mode_all:
        // Set the new repeat mode
        if (mPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          consumed = true;
        }
        break;

      case R.id.goto_current_track:
        Toast.makeText(Audio173628.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        consumed = true;
        break;

    }

    if (!consumed) {
      consumed = super.onOptionsItemSelected(item);
    }

    return consumed;
  }

  /**
   * The track index comes from mPendingItemIndex, which was stored when the request started. A
   * denial does nothing. The pending state is cleared after every result, including codes passed
   * on to the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(mPendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(mPendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(mPendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        mPendingRequestCode = -1;
        mPendingItemIndex = -1;
    }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Return from the write settings screen. If the grant is now present, the storage permission
    // step follows for the stored action; if not, the pending action is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((mPendingRequestCode != -1) && (mPendingItemIndex != -1)) {
          requestWritePermission(mPendingRequestCode, mPendingItemIndex);
        }
      } else {
        mPendingRequestCode = -1;
        mPendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Records the first fully visible row, or 0 when none is fully visible, along with the
   * playlist's playback state and current index. commit writes synchronously before the screen may
   * be stopped.
   */
  private void saveListPosition() {
    if (mLayoutManager != null) {
      int index = mLayoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(OUT_LIST_INDEX, index);
          if (mPlaylist != null) {
            editor.putString(OUT_PLAYER_STATE, mPlaylist.playbackState.name());
            editor.putInt(OUT_CURRENT_TRACK, mPlaylist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Creates the adapter on first use and swaps the playlist into it afterwards, then scrolls to
   * the stored list position. A pending refresh starts track 0 only if the service is stopped, or
   * is paused on a different playlist. The flag stays set until a service is available.
   */
  private void refreshAdapter() {
    if (mRecyclerView != null) {
      if (mRecyclerView.getAdapter() == null) {
        mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio173628));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(mPlaylist);
        }
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        int index = prefs.getInt(OUT_LIST_INDEX, 0);
        if (mLayoutManager != null) {
          mLayoutManager.scrollToPosition(index);
        }
      }

      if (mPendingRefresh) {
        if ((mPlaylist != null) && (audioService != null)) {
          boolean playlistsMatch = mPlaylist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
            playTrackAt(0);
          }
          mPendingRefresh = false;
        }
      }

    }
  }

  /**
   * Also records the text in mStatusText, so it survives recreation and feeds the stop and
   * no_track checks.
   */
  private void setTrackTitle(String title) {
    mStatusText = title;
    if (mTrackTitleView == null) {
      mTrackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (mTrackTitleView != null) {
       mTrackTitleView.setText(title);
    }
  }

  /**
   * Reschedules itself once a second while the service reports playing, and the chain ends at the
   * first tick after playback stops or pauses. It also stops when the service or the seek bar is
   * gone. A position of -1 is written to the bar as is and shown as 0:00.
   */
  private final Runnable mProgressUpdater = new Runnable() {
      @Override
      public void run() {
          int position;
          if (audioService != null) {
              if (mSeekBar != null) {
                  position = audioService.getPosition();
                  if (position != -1) {
                      mSeekBar.setProgress(position);
                      setCurrentTimeText(TimeFormatter.format(position));
                  } else {
                      // Default values to show when media player is invalid
                      mSeekBar.setProgress(position);
                      setCurrentTimeText("0:00");
                  }
                  if (audioService.isPlaying()) {
                      mSeekBar.postDelayed(mProgressUpdater, 1000);
                  }
              }
          }
      }
  };

  /**
   * Each tick flips the current time label between visible and invisible. It is started when
   * playback pauses, and every stop call elsewhere is followed by forcing the label visible, so it
   * never ends hidden.
   */
  private BlinkTimer mBlinker = new BlinkTimer(
      new Runnable() {
        @Override
        public void run() {
          if (mTimeCurrentView != null) {
            if (mBlinkVisible) {
              mTimeCurrentView.setVisibility(View.VISIBLE);
            } else {
              mTimeCurrentView.setVisibility(View.INVISIBLE);
            }
            mBlinkVisible = !mBlinkVisible;
          }
        }
      });

}
