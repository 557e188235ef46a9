/*
 * Runs an audio playlist screen that binds to a playback service and a cache service, shows the
 * tracks in a RecyclerView with transport controls and a seek bar, and asks a separate playlist
 * manager service to load, expand or save the playlist. The playlist is either built directly from
 * resource arrays or loaded or expanded by the manager. The manager's results come back as
 * broadcasts to PlaylistManagerReceiver, which installs the new playlist and passes it on to the
 * playback service. Playback state arrives as broadcasts to AudioServiceReceiver, and shuffle and
 * repeat modes are kept in shared preferences and copied onto both the local and the service
 * playlist. onStart binds the services and registers the receivers, and onStop releases them, so
 * the two must stay paired. Track info follows a fixed order: the context menu sets pendingItem
 * and shows the progress dialog, onPrepareDialog starts a metadata task, and the task's callback
 * fills the trackInfo fields before it shows the info dialog.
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
 * Acts as its own click listener, track-selection listener and context-menu listener, which is why
 * refreshListAdapter passes this to the adapter three times.
 */
public class Audio173635 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {



	/*=========== Constants ===========*/



	private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
	/**
	 * Group ids for the track context menu. onContextItemSelected switches on the group, while the
	 * item id carries the playlist position. All the values are distinct, and a new group needs a
	 * value not already taken.
	 */
	private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_SET_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_REWIND = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE = 19;
	private static final int CONTEXT_MENU_GROUP_PLAY_AUTO_DELETE = 15;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AUTO_DELETE = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	/**
	 * Ids of the two managed dialogs. onCreateDialog builds them, onPrepareDialog fills them in
	 * each time they are shown, and removeDialog discards the progress dialog so that the next
	 * showDialog builds a fresh one.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * These request codes also serve as the pending action type. requestStoragePermission passes
	 * the type as the permission request code, so onRequestPermissionsResult can map the code back
	 * to a RingtoneManager sound type.
	 */
	private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * pending sound request.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
	private static boolean firstRun = true;
	/**
	 * File names handed to the playlist manager (PLAYLIST_FILE) and to the cache service
	 * (CACHE_FILE). They keep this screen's data apart from any other screen that uses the same
	 * services.
	 */
	private static final String PLAYLIST_FILE = "Audio173635_playlist.json";
	private static final String CACHE_FILE = "Audio173635_cache.dat";
	/**
	 * Static, so all instances of this activity share one checker; isParentReachable queries it
	 * with the "material" key.
	 */
	private static ParentReachabilityChecker parentChecker = new ParentReachabilityChecker();
	/**
	 * Named preference file that holds the shuffle and repeat modes across all instances. The
	 * scroll position, playback state and current index go to getPreferences, the activity's own
	 * file, instead.
	 */
	private static final String PREFS_NAME = "com.privinor.ostnaruto.AudioActivity";
	/**
	 * Keys within the activity's own preferences, written by saveScrollPosition and read back by
	 * refreshListAdapter.
	 */
	private static final String SAVED_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	private static final String SAVED_SCROLL_POS_KEY = "listIndex";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	/**
	 * Keys for the saved instance state. onCreate reads several of these back with string literals
	 * of the same text, so the literals and constants must be changed together or restoring
	 * breaks.
	 */
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_SCROLL_POS_KEY = "TrackInfoScrollY";
	private static final String LAST_BAD_URL_KEY = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String PROGRESS_RUNNING_STATE_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";


	/*=========== UI components ===========*/


	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item, found in onCreateOptionsMenu. It stays null when the menu has no
	 * refresh action or has not been created yet.
	 */
	private MenuItem refreshItem;
	int trackInfoScrollY;
	/**
	 * Set when a refresh spinner was requested before the menu existed. onCreateOptionsMenu sees
	 * the flag and shows the spinner once refreshItem is available.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the refresh action stays in the options menu. It is true for expandable playlists,
	 * which the manager can rebuild on demand.
	 */
	private boolean needRefreshAction;
	/**
	 * -1 means the theme index has not been read yet; onCreate fills it once, and the share texts
	 * use it to look up the app name.
	 */
	int theme = -1;



	/*=========== "Controller" objects ===========*/



	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean serviceBound;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Bound cache service. It is null until cacheConnection connects, and every direct call is
	 * guarded by a null check, with an intent as the fallback where one is possible.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Background reconciliation of cache entries with the playlist. It is started on each cache
	 * connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheRefreshTask;



	/*=========== Models ===========*/



	private Playlist playlist;
	private AudioCacheStore cacheLoader;



	/*=========== State ===========*/



	volatile String lastBadStreamUri;
	/**
	 * True while the track info dialog is up. It is saved across recreation and cleared by the
	 * dialog's OK button or by cancelling it.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Text for the track info dialog. The metadata callbacks and showTrackInfo fill these before
	 * showDialog, and onPrepareDialog hides any section whose text is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * When true, the next playlist handed to the service or to the adapter starts track 0, in
	 * onServiceConnected or refreshListAdapter, and the flag is then cleared.
	 */
	private boolean pendingSeek;
	/**
	 * Item whose info is being fetched. When it is non-null at save time it goes into the bundle,
	 * and onCreate then treats track info as loading.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and it is cleared when its result arrives.
	 */
	TrackInfoLoader pendingTask;
	/**
	 * -1 in both fields means no sound request is pending. Otherwise they carry the chosen sound
	 * type and track position across the settings screen and the permission dialogs.
	 */
	private int permissionRequestType = -1;
	private int permissionTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Last text put in the title view, recorded even when the view is missing. It is saved and
	 * restored so the title survives recreation.
	 */
	private String statusText;
	/**
	 * Whether the playlist's resources need expanding by the manager, decided by
	 * Playlist.needsExpansion in onCreate.
	 */
	private boolean playlistExpandable;



	/*=========== Flags ===========*/



	private boolean blinkVisible = false;
	private int displayRotationValue = -1;
	/**
	 * Set when non-configuration-instance retention is requested and cleared again in onPause.
	 */
	private boolean retainedInstance;
	/**
	 * Gate the context menu entries and their handlers. The three sound flags start false and
	 * share starts true, and nothing in this class changes them.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Prevents a second bindService while a bind is outstanding but not yet connected. onStop
	 * unbinds when this flag or serviceBound is set.
	 */
	private boolean serviceBindRequested = false;



	/*=========== Layout ===========*/



	private int accentColor;
	/**
	 * Tint for the active controls. applyTheme replaces it with a themed colour or with the colour
	 * passed in.
	 */
	private int highlightColor = -536870913;
	/**
	 * Tint for the inactive shuffle and repeat indicators. applyTheme derives it from
	 * highlightColor.
	 */
	private int dimColor = -536870913;



	/*=========== Handlers ===========*/



	private final Handler handler = new Handler();



	/*=========== Misc ===========*/



	private Toast toast = null;



	/*=========== Unmodifiable data ===========*/



	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Runs after the bind from onStart or playTrackAt completes. The binder carries a
			// reference to the service object, so from here on the activity calls the service
			// directly instead of through intents.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;

			// Now that the service is known, enable the seek bar and load the track, position and
			// duration if the service is on this playlist.
			updateSeekBar();

			// A service that was already paused when the activity came back resumes the blinking
			// time display.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTask != null)
				{
					blinkTask.start();
				}
			}

			// Decides which playlist both sides use: an empty service adopts ours, and a service
			// holding the same playlist makes us adopt its copy, which carries its current index.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// The service has no playlist yet, so hand it this Activity's playlist
					audioService.setPlaylist(playlist);
					audioService.playlistIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// The service already holds this playlist, so adopt its copy
					playlist = servicePlaylist;

					audioService.playlistIndex = 0;
					audioService.setAutoPlay(false);

					// The adapter is pointed at the service's instance so the list highlights the
					// track the service is actually on.
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				if (pendingSeek)
				{
					Audio173635.this.playTrackAt(0);
					pendingSeek = false;
				}
			}

			// Shuffle and repeat icons come from the stored preferences, which the service
			// connection does not change, but the controls exist by now.
			refreshModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The service must be switched to this screen's cache file before the sync task reads
			// entries from it, so this order matters.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			cacheService.switchCache(CACHE_FILE);

			cacheRefreshTask = new CacheSyncTask();
			// hostActivity must be set before execute, because doInBackground reads the playlist
			// and both services through it.
			cacheRefreshTask.hostActivity = Audio173635.this;
			cacheRefreshTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheLoader = null;
		}
	};

	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the current time's visibility to make it blink. The timer runs
			// while playback is paused.
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(TextView.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(TextView.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Reschedules itself every 1000 ms while the service reports playing, and stops once
			// it does not. Because onStop nulls seekBar, the first tick after stopping also ends
			// the loop.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

					// A position of -1 means the service has no position; the text then shows 0:00
					// instead of a formatted time.
					if (position != -1)
					{
						seekBar.setProgress(position);

						String timeString = TimeFormatter.format(position);
						Audio173635.this.setCurrentTimeText(timeString);
					}
					else
					{
						seekBar.setProgress(position);

						String timeString = "0:00";
						Audio173635.this.setCurrentTimeText(timeString);
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};




	// ================================================================================================================
	// Methods overriding/implementing a supertype




	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from a string array resource rather than code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int toolbarTheme)
	{
		// -1 means no swatch colour, in which case the controls bar keeps its layout background.
		if (backgroundColor != -1)
		{
			accentColor = backgroundColor;

			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
			{
				musicControlsLayout.setBackgroundColor(accentColor);
			}
		}

		// The toolbar theme value goes to applyTheme as its colour argument; -1 makes applyTheme
		// read the colour from the theme attribute instead.
		applyTheme(toolbarTheme);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);


		setToolbarTitle(R.string.Audio173635_activity_title);


		// Controls may already exist ----------------------------------------------------------------------------



		// Inflate the music controls stub
		ViewStub controlFrame = (ViewStub)findViewById(R.id.music_controls);
		if (controlFrame != null)
		{
			controlFrame.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID, the inflated root keeps the id from its own layout instead of
			// taking the stub's.
			controlFrame.setInflatedId(View.NO_ID);
			View controls = controlFrame.inflate();
			// If the stub inflates nothing, the stub itself is hidden so it takes no space.
			if (controls == null)
			{
				controlFrame.setVisibility(View.GONE);
			}
		}


		// Register for control events ---------------------------------------------------------------------------



		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}


		// Set up the track list ---------------------------------------------------------------------------------



		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size means adapter changes do not trigger a relayout of the RecyclerView itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);


		// Restore state/models ----------------------------------------------------------------------------------


		if (theme == -1)
		{
			theme = AppUtils.getThemeIndex(this);
		}


		// True when a track info fetch was in flight at save time. It makes the playlist load
		// below pass a maximum age of 0.
		boolean loadingTrackInfo = false;
		if (savedInstanceState != null)
		{
			// These literal keys have the same text as the SHOWING_TRACK_INFO_KEY,
			// LAST_BAD_URL_KEY, GETTING_TRACK_INFO_KEY and TRACK_INFO_* constants that
			// onSaveInstanceState writes with.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				loadingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_POS_KEY, 0);

			// The restored status text is shown at once, before the service reconnects and sends
			// its own title.
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// A spinner owed before recreation is restored here, so onCreateOptionsMenu can show
			// it again.
			refreshInProgress = savedInstanceState.getBoolean(PROGRESS_RUNNING_STATE_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
		}


		pendingSeek = false;

		if (!Audio173635_PlaylistManager.isLoadingOrExpanding(this))
		{
			// The manager is idle: load an expandable one (a stored copy if fresh enough), or
			// build it from the resources
			playlistExpandable = Playlist.needsExpansion(this, R.array.Audio173635_track_types, R.array.Audio173635_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The value is passed to the manager as the maximum age of the stored playlist
				// copy: 0 while track info is shown or loading, otherwise 86,400,000 ms, which is
				// 24 hours.
				long maxAgeMillis = showingTrackInfo || loadingTrackInfo ? 0L : 86400000L;
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// For a non-expandable playlist the activity builds it directly from the resource
				// arrays, with modes from preferences and the owner set to this class name.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.storageKey = "Audio173635/playlist_647357_652434_173635";
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio173635_track_files,
					R.array.Audio173635_track_titles, R.array.Audio173635_track_descriptions, R.array.Audio173635_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = loadShuffleMode();
				resourceBuilder.repeatMode = loadRepeatMode();
				resourceBuilder.ownerClassName = this.getClass().getName();
				playlist = resourceBuilder.build();

				// Attaches or updates the adapter and restores the saved scroll position.
				refreshListAdapter();
			}
		}
		else
		{
			// While the manager loads or expands, expandability is worked out only on a fresh
			// start. After recreation the saved flags are kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.needsExpansion(this, R.array.Audio173635_track_types, R.array.Audio173635_track_files);
				needRefreshAction = playlistExpandable;
			}

			// While the manager is expanding, the spinner is requested. Before the menu exists
			// this only sets refreshInProgress.
			if (Audio173635_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}



		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);


		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));


		// The current rotation is recorded in displayRotationValue.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotationValue = display.getRotation();
		}


		// Passing -1 makes applyTheme take the highlight colour from the toolbar_theme attribute.
		applyTheme(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When share is enabled it is forced into the toolbar with its own icon; otherwise it is
		// removed from the menu entirely.
		if (shareMenuEnabled)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_ALWAYS);


				if (share != null)
				{
					share.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}


		// Worked case: onCreate called showRefreshProgress before the menu existed, so
		// refreshInProgress became true. Here refreshItem is found, and showRefreshProgress sets
		// the action view and clears the flag.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}


		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check the menu items matching the saved shuffle and repeat modes
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null)
		{
			SubMenu shuffleMenu = shuffle.getSubMenu();
			MenuItem item;
			if (shuffleMenu != null)
			{
				// Only SEQUENTIAL maps to the off entry; any other stored mode checks the on
				// entry.
				item = shuffleMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}


		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null)
		{
			SubMenu repeatMenu = repeat.getSubMenu();
			if (repeatMenu != null)
			{
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				MenuItem item;
				int id;
				switch (repeatMode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					default:
						id = R.id.repeat_mode_off;
				}

				item = repeatMenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}


		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) // onCreateOptionsMenu must return true for MenuItems to get here
	{
		// Items that leave handled false fall through to the superclass. The two shuffle cases do
		// this, so the superclass also receives them.
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.refresh:
				// The scroll position is saved before the manager rebuilds the list, so
				// refreshListAdapter can return to it.
				saveScrollPosition();
				expandPlaylist();
				handled = true;
				break;

			case R.id.share:
			{
				Intent shareIntent;

				// Builds the share text from the service's track first. Example: with title "Song"
				// and a track whose URI is shown, the text is the listening_to string for "Song",
				// a space, then the URI. Without a service track it falls back to describeItem of
				// the playlist's current item, then to the app name.
				StringBuilder subjectBuilder = new StringBuilder();
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getTrackTitle();
					// The service reports the no_track string when there is no real title, and
					// that text is not worth sharing.
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						subjectBuilder.append(getString(R.string.listening_to, trackTitle));
					}

					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.showUri())
					{
						if (subjectBuilder.length() > 0)
						{
							subjectBuilder.append(" ");
						}

						subjectBuilder.append(currentTrack.uri);
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					String trackText = describeItem(currentItem);

					subjectBuilder.append(trackText);
				}

				String subject = subjectBuilder.toString();
				if (subject.length() == 0)
				{
					subject = getString(R.string.listening_to, AppUtils.getAppName(this, theme));
				}

				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, subject);

				startActivity(shareIntent);

				handled = true;
				break;
			}

			// Playback and playlist mode ------------------------------------------------------------------------------

			case R.id.stop:
			{
				if (audioService != null)
				{
					// Stop is sent as an intent to the service rather than as a direct call, the
					// same as in onClick.
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// Repeat changes are applied only when a playlist exists; otherwise the item goes to
			// the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
			{
				// Shows the "no current track" toast in every case.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
		}

		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled;

		// onCreateTrackContextMenu stores the track position as the item id, so the id is an index
		// into the playlist; -1 marks items that are not track entries.
		int position = item.getItemId();

		if (position != -1)
		{
			// Playlist item events ------------------------------------------------------------------------------

			switch (item.getGroupId())
			{
				case CONTEXT_MENU_GROUP_PLAY:
					playTrackAt(position);
					break;

				case CONTEXT_MENU_GROUP_PLAY_AUTO_DELETE:
					playTrackAt(position);
					break;

				case CONTEXT_MENU_GROUP_PAUSE:
					// Pause and stop act only when the service is on this same playlist and the
					// chosen position is playable; otherwise the item is ignored but still counts
					// as handled.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position))
					{
						audioService.playlistIndex = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case CONTEXT_MENU_GROUP_STOP:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position))
					{
						audioService.playlistIndex = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case CONTEXT_MENU_GROUP_REWIND:
					// Rewind resets playback when the service is on this playlist, and resets the
					// stored progress through the cache service either way. The list is redrawn
					// only when something was actually reset.
					if (audioService != null && playlist != null)
					{
						boolean rewound;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position))
						{
							audioService.playlistIndex = 0;
							audioService.setAutoPlay(false);

							audioService.seekTo(0);

							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							rewound = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(position), 0);
							rewound = true;
						}
						else
						{
							rewound = false;
						}

						if (rewound)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case CONTEXT_MENU_GROUP_DELETE:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							// A bound cache service is called directly. Otherwise a DELETE intent
							// carries the URI, so deletion works even before the binding connects.
							if (cacheService != null)
							{
								cacheService.deleteFile(selectedItem.uri);
							}
							else
							{
								Context context = getApplicationContext();
								Intent intent = new Intent("com.privinor.ostnaruto.AudioCache.action.DELETE", null, context, AudioCacheService.class);
								intent.putExtra("com.privinor.ostnaruto.extra.FROM_URI", selectedItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}

				case CONTEXT_MENU_GROUP_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							// Only cacheable, non-live items can be downloaded. This group passes
							// true as the final flag and as AUTOPLAY; the auto-delete group below
							// passes false for both.
							if (selectedItem.isCacheable() && !selectedItem.source.isLiveStream())
							{
								if (cacheService != null)
								{
									cacheService.download(selectedItem.uri, false, true);
								}
								else
								{
									Context context = getApplicationContext();
									Intent intent = new Intent("com.privinor.ostnaruto.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
									intent.putExtra("com.privinor.ostnaruto.extra.FROM_URI", selectedItem.uri);
									intent.putExtra("com.privinor.ostnaruto.extra.AUTOPLAY", true);
									startService(intent);
								}
							}
						}
					}
					break;
				}

				case CONTEXT_MENU_GROUP_DOWNLOAD_AUTO_DELETE:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							if (selectedItem.isCacheable() && !selectedItem.source.isLiveStream())
							{
								if (cacheService != null)
								{
									cacheService.download(selectedItem.uri, false, false);
								}
								else
								{
									Context context = getApplicationContext();
									Intent intent = new Intent("com.privinor.ostnaruto.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
									intent.putExtra("com.privinor.ostnaruto.extra.FROM_URI", selectedItem.uri);
									intent.putExtra("com.privinor.ostnaruto.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				}

				case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
				{
					// Cancelling requires the bound service; there is no intent fallback for it.
					if (playlist != null && cacheService != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							cacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				}

				case CONTEXT_MENU_GROUP_TRACK_INFO:
				{
					// Sets pendingItem before showDialog, because onPrepareDialog for the progress
					// dialog reads and consumes it.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							pendingItem = audioItem; // Picked up by #onPrepareDialog().
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}

				case CONTEXT_MENU_GROUP_SET_RINGTONE:
					// On API 23 and later without write-settings access, the settings screen is
					// requested first, and onActivityResult continues to the storage permission.
					// With access, the storage permission is requested straight away.
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
						}
						else
						{
							requestSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
						}
					}
					break;

				case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
						}
						else
						{
							requestSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
						}
					}
					break;

				case CONTEXT_MENU_GROUP_SET_ALARM_SOUND:
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
						}
						else
						{
							requestSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
						}
					}
					break;

				case CONTEXT_MENU_GROUP_SHARE:
				{
					// Shares a single track using describeItem, falling back to the app name when
					// that text is empty, and toasts when there is no playlist or item.
					if (shareAllowed)
					{
						Intent shareIntent = null;

						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null)
							{
								String trackText = describeItem(selectedItem);

								String subject = trackText;
								if (subject.length() == 0)
								{
									subject = getString(R.string.listening_to, AppUtils.getAppName(Audio173635.this, theme));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				}

				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code equals the pending sound type, and permissionTrackIndex was stored by
		// requestStoragePermission. An empty grant array means the request was cancelled.
		switch (requestCode)
		{
			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Reset
		permissionRequestType = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The settings screen's result code is not used; canWriteSettings is checked again to
		// decide whether to continue to the storage permission.
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE)
		{
			if (canWriteSettings())
			{
				if (permissionRequestType != -1 && permissionTrackIndex != -1)
				{
					requestStoragePermission(permissionRequestType, permissionTrackIndex);
				}
			}
			else
			{
				permissionRequestType = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands the activity's playlist to the service and starts at the
					// playlist's current index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playlistIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					int index = 0;
					if (playlist != null)
					{
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.privinor.ostnaruto.extra.TRACK_INDEX", index);

					intent.putExtra("com.privinor.ostnaruto.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this playlist, prev and next go to the service. Otherwise
				// only the local current index moves and the list is redrawn, with no playback.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The toggle reads the stored preference rather than the playlist field, so it
				// stays correct even when the playlist was replaced.
				Playlist.ShuffleMode playlistMode = loadShuffleMode();
				if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
				// new mode.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode)
				{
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
	public void onTrackSelected(int pos)
	{
		// Negative positions, such as a position the adapter no longer holds, are ignored.
		if (pos >= 0)
		{
			playTrackAt(pos);
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Every entry uses the track position as its item id, which onContextItemSelected reads
		// back. The ringtone entry also requires a telephony-capable device.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				String trackText = audioItem.title;
				menu.setHeaderTitle(trackText);
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasTelephony()) menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed) menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed) menu.add(CONTEXT_MENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed) menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);

			// Cacheable, non-live items get download, cancel and delete entries. The download
			// entry uses the auto-delete group.
			if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream())
			{
				menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AUTO_DELETE, position, 0, R.string.audio_context_menu_download);
				menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(CONTEXT_MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// pendingItem is saved only while a fetch is pending. The track info scroll position is
		// read from the live scroll view only while the dialog is showing; otherwise the key is
		// absent and onCreate restores 0.
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
		}
		outState.putString(LAST_BAD_URL_KEY, lastBadStreamUri);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_POS_KEY, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(PROGRESS_RUNNING_STATE_KEY, refreshInProgress);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();


		// The player type preference is refreshed on each start.
		playerType = PodcastPreferences.getPlayerType(this);


		// The playback service is bound only once per start; serviceBindRequested covers the time
		// before the connection arrives.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;

			Context context = this;
			Intent intent = new Intent("com.privinor.ostnaruto.audio.action.START", null, context, AudioService.class);
			intent.putExtra("com.privinor.ostnaruto.extra.PLAYER_TYPE", 0);
			context.bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}


		// The cache service is bound on every start; cacheBound, set on connection, tells onStop
		// whether to unbind.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);


		// Each receiver is registered only while its field is null. onStop unregisters and nulls
		// them, so every start registers them exactly once.
		if (null == audioReceiver)
		{
			IntentFilter filter = new IntentFilter("com.privinor.ostnaruto.broadcast.STATE_CHANGED");
			filter.addAction("com.privinor.ostnaruto.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.privinor.ostnaruto.broadcast.POSITION_CHANGED");
			filter.addAction("com.privinor.ostnaruto.broadcast.TRACK_CHANGED");
			filter.addAction("com.privinor.ostnaruto.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				registerReceiver(audioReceiver, filter);
			}
		}


		if (null == ringtoneReceiver)
		{
			IntentFilter filter = new IntentFilter("com.privinor.ostnaruto.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.privinor.ostnaruto.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}


		if (null == playlistReceiver)
		{
			IntentFilter filter = new IntentFilter("com.privinor.ostnaruto.Audio173635.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.privinor.ostnaruto.Audio173635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.privinor.ostnaruto.Audio173635.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.privinor.ostnaruto.Audio173635.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.privinor.ostnaruto.Audio173635.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter);
			}
		}


		// Before the service connects this only disables the seek bar; onServiceConnected calls it
		// again.
		updateSeekBar();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists react to a restart. The manager's stored status decides the
		// action: EXPANDED starts a new expansion, and SAVED loads the saved copy with a 24-hour
		// maximum age.
		if (playlistExpandable)
		{
			AdManager.resume();

			PlaylistStatus status = Audio173635_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();


		// Saves the scroll position and playback index on every pause so the list can return to
		// them.
		saveScrollPosition();


		retainedInstance = false;
	}

	@Override
	protected void onStop()
	{
		super.onStop();


		// The playlist is saved only while the manager is neither saving nor expanding.
		if (playlistExpandable && !Audio173635_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}



		// The sync task is cancelled so it stops walking the playlist, and its onPostExecute skips
		// the redraw.
		if (cacheRefreshTask != null)
		{
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}


		// The service is unbound once connected or requested. The receivers below are
		// unregistered and nulled so that onStart registers them again.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}


		// Unbinding is skipped until the cache connection has completed, since only then is
		// cacheBound set.
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}


		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}


		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}


		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Nulling titleView makes the next updateSeekBar set the title afresh, and nulling seekBar
		// ends the progress loop at its next tick.
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The pending metadata task is cancelled so its callback does not post into a destroyed
		// activity's dialogs.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// The info dialog is filled from the trackInfo fields each time it is shown. Each
		// section's heading, rule and text are shown only when that text is non-empty, and the
		// title falls back to the "no title" string.
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (text != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						text.setText(trackInfoTitle);
					}
					else
					{
						String noTitle = Audio173635.this.getString(R.string.track_has_no_title);
						text.setText(noTitle);
					}
				}

				// Artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				// Album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				// Year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				// SHOUTcast
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				// Description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Scrolling is posted so it runs after the dialog has laid out the new
						// text; trackInfoScrollY is 0 for a new fetch or the value restored after
						// recreation.
						final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null)
						{
							scroll.post(new Runnable()
							{
								@Override
								public void run()
								{
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// The progress dialog's prepare step starts the fetch: file metadata for local items
			// and stream metadata for live items. A null pendingItem only removes the dialog and
			// shows a toast.
			final AudioItem audioItem = pendingItem;
			if (audioItem != null)
			{
				if (!audioItem.source.isLiveStream())
				{
					// File information
					pendingItem = audioItem;
					// The callback clears the pending state, then posts to the main-thread
					// handler. Missing metadata falls back to the item title with empty artist,
					// album and year.
					TrackInfoListener callback = new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(final TrackInfo metadata)
						{
							pendingTask = null;
							pendingItem = null;

							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									if (metadata != null)
									{
										trackInfoTitle = metadata.title;
										trackInfoArtist = metadata.artist;
										trackInfoAlbum = metadata.album;
										trackInfoYear = metadata.year;
									}
									else
									{
										trackInfoTitle = audioItem.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
									}
									trackInfoShoutcast = "";
									trackInfoDescription = audioItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					};

					// Assets are opened through AssetManager. Example: folder "music" and URI
					// "a.mp3" open "music/a.mp3", while a null or empty folder opens the URI as
					// given.
					if (audioItem.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(callback);
						pendingTask = task;

						try
						{
							String uri = audioItem.uri;

							String playlistFolder = (playlist != null) ? playlist.folder : null;
							String uriPlain;
							if (playlistFolder != null && !"".equals(playlistFolder))
							{
								uriPlain = playlistFolder + "/" + uri;
							}
							else
							{
								uriPlain = uri;
							}

							AssetFileDescriptor afd = this.getAssets().openFd(uriPlain);
							task.execute(afd);
						}
						catch (IOException e)
						{
							// On failure the pending state is cleared and a posted runnable
							// dismisses the progress dialog and names the URI in a toast.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										String toast = Audio173635.this.getString(R.string.unable_to_get_file_info_for_track, audioItem.uri);
										Toast.makeText(Audio173635.this, toast, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else
					{
						// Non-asset items are passed to the file metadata task by URI.
						FileMetadataTask task = new FileMetadataTask(callback);
						pendingTask = task;
						task.execute(audioItem.uri);
					}
				}
				else
				{
					// Stream (SHOUTcast) information
					if (differsFromLastBad(audioItem.uri))
					{
						pendingItem = audioItem;
						MetadataFetchTask.ProgressListener callback = new Audio173635_TrackInfoFetchCallback(this, audioItem);

						MetadataFetchTask task = new MetadataFetchTask(callback);
						pendingTask = task;
						task.execute(audioItem.uri);
					}
					else
					{
						// Reached for a null URL or one equal to lastBadStreamUri. The dialog opens
						// with no stream details and no fetch is made.
						showTrackInfo(audioItem, StreamMetadata.empty());
					}
				}
			}
			else if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						String toast = Audio173635.this.getString(R.string.unable_to_get_file_info_for_selected_track);
						Toast.makeText(Audio173635.this, toast, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		// The info view is kept in trackInfoView, which onPrepareDialog and onSaveInstanceState
		// use. OK and cancel both clear showingTrackInfo.
		if (id == DIALOG_TRACK_INFO)
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
				.a()
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dlg, int button)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// The indeterminate progress dialog stands in while metadata loads. Cancelling it
			// cancels the task and removes the dialog, so the next request builds a new one.
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (pendingTask != null)
					{
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
		}
		else
		{
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}




	// ================================================================================================================
	// Methods NOT overriding/implementing a supertype




	private void applyTheme(int toolbarColor)
	{
		// -1 takes the highlight colour from the toolbar_theme attribute, and a missing attribute
		// keeps the current value. Any other value is used as the colour directly.
		if (toolbarColor == -1)
		{
			int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (attr != 0)
			{
				highlightColor = ThemeUtils.readColor(ThemeUtils.getThemedContext(this, attr));
			}
		}
		else
		{
			highlightColor = toolbarColor;
		}

		{
			// dimColor starts equal to the highlight and becomes the theme's secondary tint of it
			// when the attribute exists.
			dimColor = highlightColor;
			int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (attr != 0)
			{
				dimColor = ThemeUtils.getSecondaryTint(ThemeUtils.getThemedContext(this, attr), highlightColor);
			}
		}

		// Play, pause, prev, next, the title and both times get the highlight colour, while the
		// shuffle and repeat indicators get the dim colour.
		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null)
		{
			image.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.pause);
		if (image != null)
		{
			image.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null)
		{
			text.setTextColor(highlightColor);
		}

		text = (TextView)findViewById(R.id.time_current);
		if (text != null)
		{
			text.setTextColor(highlightColor);
		}

		image = (ImageView)findViewById(R.id.prev);
		if (image != null)
		{
			image.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.next);
		if (image != null)
		{
			image.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView)findViewById(R.id.indicator_shuffle);
		if (image != null)
		{
			image.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null)
		{
			image.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView)findViewById(R.id.time_total);
		if (text != null)
		{
			text.setTextColor(highlightColor);
		}

	}

	private boolean isCachedLocally(String trackUrl)
	{
		// True only when the cache service is bound, the URL is non-empty, and a file exists at
		// the service's path for it. It touches the disk and is called from the background sync
		// task.
		return cacheService != null && trackUrl != null && trackUrl.length() > 0 && new File(cacheService.getPath(trackUrl)).exists();
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when the service's playlist describes the same playlist as ours. Many controls
		// and all service broadcasts depend on this.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		// The stored preference decides, defaulting to SEQUENTIAL when the key is absent. The
		// stored text must be a ShuffleMode constant name, since valueOf throws
		// IllegalArgumentException for any other name. The later fallbacks apply only when no
		// preferences object is returned.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		// Same pattern as loadShuffleMode, with OFF as the default when the key is absent.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString)
	{
		// The local playlist takes the mode and is reshuffled when switching to SHUFFLE.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			// A service playlist with the same tracks as the local one is not shuffled a second
			// time; a different one is shuffled on its own.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean syncedPlaylists = playlist != null && servicePlaylist.hasSameTracks(playlist);

				if (!syncedPlaylists)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				// commit writes synchronously, so a following loadShuffleMode in this activity
				// reads the new value.
				editor.commit();
			}
		}

		if (toastString != null && toastString.length() > 0)
		{
			showToast(toastString);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString)
	{
		// The mode goes to the service, the local playlist, the icon and the preferences, in that
		// order.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}

		if (toastString != null && toastString.length() > 0)
		{
			showToast(toastString);
		}
	}

	private void refreshModeIcons()
	{
		// Both icons are redrawn from the stored preferences.
		updateShuffleIcon(loadShuffleMode());
		updateRepeatIcon(loadRepeatMode());
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			// SHUFFLE only changes the tint and keeps the current drawable. SEQUENTIAL and any
			// other mode reset the drawable and dim it.
			switch (shuffleMode)
			{
				case SHUFFLE:
					shuffleButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			// ONE_TRACK shows the repeat-one icon highlighted, ALL_TRACKS the repeat icon
			// highlighted, and OFF or any other mode the repeat icon dimmed.
			switch (repeatMode)
			{
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is stored. RecyclerView.NO_POSITION (-1, for example
			// with an empty list) becomes 0, so scrollToPosition later gets a valid index.
			int listPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listPos == RecyclerView.NO_POSITION)
			{
				listPos = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt(SAVED_SCROLL_POS_KEY, listPos);

					if (playlist != null)
					{
						// The playlist's playback state name and current index are stored next to
						// the scroll position.
						editor.putString(SAVED_STATE_KEY, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean differsFromLastBad(String url)
	{
		boolean result;
		// A null URL counts as not different, so the stream fetch is skipped and the dialog shows
		// the item without stream details.
		if (url != null && !url.equals(lastBadStreamUri))
		{
			result = true;
		}
		else
		{
			result = false;
		}
		return result;
	}

	private String describeItem(AudioItem audioItem)
	{
		// Example: title "T", album "A", no artist, year "Y" gives "T (A, Y)", with the URI
		// appended after a space when the item shows it. With no title the URI alone is used, and
		// a null item gives "". The result is wrapped in the listening_to string.
		String trackText = audioItem != null ? audioItem.title : "";
		if (trackText != null && trackText.length() > 0)
		{
			String album = audioItem.album;
			String artist = audioItem.artist;
			String year = audioItem.year;

			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);

			if (hasAlbum || hasArtist || hasYear)
			{
				trackText += " (";
				if (hasAlbum)
				{
					trackText += album;
					if (hasArtist)
					{
						trackText += ", ";
						trackText += artist;
					}
					if (hasYear)
					{
						trackText += ", ";
						trackText += year;
					}
				}
				else if (hasArtist)
				{
					trackText += artist;
					if (hasYear)
					{
						trackText += ", ";
						trackText += year;
					}
				}
				else if (hasYear)
				{
					trackText += year;
				}
				trackText += ")";
			}

			if (audioItem.showUri())
			{
				if (trackText.length() > 0)
				{
					trackText += " ";
				}
				trackText += audioItem.uri;
			}
		}
		else
		{
			String uri = audioItem != null ? audioItem.uri : "";
			if (uri != null && uri.length() > 0)
			{
				trackText = audioItem.uri;
			}
			else
			{
				trackText = "";
			}
		}

		return getString(R.string.listening_to, trackText);
	}

	private void setCurrentTimeText(String timeString)
	{
		// Views are looked up lazily and cached, because the controls come from an inflated stub.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTimeText(String timeString)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeString);
		}
	}

	private void restoreCurrentTimeView()
	{
		// Stops the blink and forces the text visible, since a tick may have left it invisible.
		if (blinkTask != null && currentTimeView != null)
		{
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause is shown only when the service plays this playlist; exactly one of the two buttons
		// is visible at a time.
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void playTrackAt(int index)
	{
		// The local index moves even when the service is missing; the play request is sent only
		// when the adapter has an item at that index and the service exists.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playlistIndex = 0;
			audioService.setAutoPlay(false);

			// The play intent carries the index. The same intent is then used for binding when no
			// connection exists yet.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("com.privinor.ostnaruto.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing titleView makes updateSeekBar fetch the new track's title.
			titleView = null;

			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	private String soundTypeName(int ringtoneType)
	{
		String typeName;
		// Only the three RingtoneManager types map to names; any other value throws
		// IllegalArgumentException.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = this.getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = this.getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				typeName = this.getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return typeName;
	}

	private void expandPlaylist()
	{
		// The manager receives an empty playlist shell with this screen's storage key and modes
		// through its static slot, plus the resource ids. Its answer arrives as PLAYLIST_EXPANDED,
		// and the spinner stays up until then or until ERROR_EXPANDING.
		Context context = this.getApplicationContext();

		Intent intent = new Intent("com.privinor.ostnaruto.Audio173635.PlaylistManager.action.EXPAND", null, context, Audio173635_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.storageKey = "Audio173635/playlist_647357_652434_173635";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio173635_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILES_RES_ID", R.array.Audio173635_track_files);
		intent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio173635_track_titles);
		intent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio173635_track_descriptions);
		intent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio173635_track_types);
		intent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		// The request asks the manager to save the expanded playlist to PLAYLIST_FILE.
		intent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);


		startService(intent);


		showRefreshProgress();
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.privinor.ostnaruto.Audio173635.PlaylistManager.action.SAVE", null, this, Audio173635_PlaylistManager.class);
		intent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		// The static slot must hold the playlist before the intent starts, because the save
		// request carries only the file name.
		Audio173635_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands a freshly loaded playlist to the audio service, carrying over the
	 * service's current track position when both describe the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// The equality comparison below follows this preparation call.
				Playlist.prepareComparison();

				// Nothing is carried over when the service already holds a playlist equal to the
				// current local one. A service on an unrelated playlist keeps it, and the method
				// returns without touching the service.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					// The service playlist's index is trusted only when its item matches the
					// service's current item. Otherwise the playing item is searched in the new
					// playlist, first as an item and then by URI; -1 leaves the new playlist's
					// index unchanged.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						// Look up the service's current track in the new playlist
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null)
						{
							index = newPlaylist.indexOf(playingItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(playingItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new playlist takes the service's playback state so the list shows the
				// correct state. The service always receives the new playlist unless the early
				// return was taken.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playlistIndex = 0;
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is updated even without a title view, so the text is saved and restored
		// regardless.
		statusText = title;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	private void refreshListAdapter()
	{
		if (recyclerView != null)
		{
			// The adapter is created once and afterwards only given the new playlist.
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio173635));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}


			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				// Restores the row stored by saveScrollPosition, or row 0 when none was stored.
				int listPos = settings.getInt(SAVED_SCROLL_POS_KEY, 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listPos);
				}
			}

			if (pendingSeek && playlist != null && audioService != null)
			{
				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				// A pending seek starts track 0 only when the service is stopped, or paused on a
				// different playlist; either way the flag is cleared.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
				{
					playTrackAt(0);
				}
				pendingSeek = false;
			}
		}
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers
		// expandPlaylist.
		Intent intent = new Intent("com.privinor.ostnaruto.Audio173635.PlaylistManager.action.LOAD", null, this, Audio173635_PlaylistManager.class);
		intent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.privinor.ostnaruto.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private boolean canWriteSettings()
	{
		boolean result;
		// Before API 23 there is no write-settings permission to check, so access counts as
		// granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		else
		{
			result = true;
		}
		return result;
	}

	private void requestSettingsPermission(int requestType, int position)
	{
		// Stores the pending request so onActivityResult can resume it after the system screen.
		// Declining or cancelling the prompt clears it.
		permissionRequestType = requestType;
		permissionTrackIndex = position;


		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int button)
				{
					switch (button)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// Opens the write-settings screen for this app's package; its result
							// returns through onActivityResult with
							// WRITE_SETTINGS_PERMISSION_REQUEST_CODE.
							intent.setData(Uri.parse("package:com.privinor.ostnaruto"));
							startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestType = -1;
							permissionTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					permissionRequestType = -1;
					permissionTrackIndex = -1;
				}
			});
	}

	private void requestStoragePermission(int permissionRequestType, int position)
	{
		this.permissionRequestType = permissionRequestType;
		this.permissionTrackIndex = position;

		// Without the permission, it may show a rationale first, then requests the permission with
		// the sound type as the request code. With the permission, the sound is set at once and
		// the pending state is cleared.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{

			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (showRationale)
			{
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int button)
						{
							switch (button)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio173635.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio173635.this.permissionRequestType);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									Audio173635.this.permissionRequestType = -1;
									Audio173635.this.permissionTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							Audio173635.this.permissionRequestType = -1;
							Audio173635.this.permissionTrackIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
			}
		}
		else
		{
			switch (permissionRequestType)
			{
				case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
					setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
					setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
					setItemAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Reset
			this.permissionRequestType = -1;
			this.permissionTrackIndex = -1;
		}
	}

	private boolean hasTelephony()
	{
		boolean hasTelephony;
		// A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE rules it out.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			int phoneType = tm.getPhoneType();
			if (phoneType != TelephonyManager.PHONE_TYPE_NONE)
			{
				hasTelephony = true;
			}
			else
			{
				hasTelephony = false;
			}
		}
		else
		{
			hasTelephony = true;
		}
		return hasTelephony;
	}

	private void setItemAsSound(int position, int soundType)
	{
		// Checks in order that external storage is mounted, a playlist exists, the index is valid,
		// the item is not a live stream, and that a ringtone needs a telephony-capable device.
		// Each failure gives its own toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null)
				{
					if (!item.source.isLiveStream())
					{
						// Ringtones need a telephony-capable device
						if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE)
						{
							// Starts the ringtone service
							Intent intent = new Intent(this, SetRingtoneService.class);
							// SetRingtoneService receives the item, the playlist folder and the
							// sound type; the receiver registered in onStart listens for its
							// result broadcasts.
							intent.putExtra("com.privinor.ostnaruto.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.privinor.ostnaruto.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.privinor.ostnaruto.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private void showRefreshProgress()
	{
		// refreshInProgress marks a spinner that is owed but not shown. It is cleared when the
		// action view is set and set when the menu item is not available yet.
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		}
		else
		{
			refreshInProgress = true;
		}
	}

	private void hideRefreshProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, (View)null);
		}
		// Clears the pending flag so a recreated menu does not show the spinner again.
		refreshInProgress = false;
	}

	private void updateSeekBar()
	{
		// The seek bar is looked up on every call, because onStop nulls the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The seek bar is active only for this playlist. Its maximum is the service duration,
			// and the title is taken from the service only when titleView has been cleared.
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					if (titleView == null)
					{
						setTrackTitle(audioService.getTrackTitle());
					}

					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						String timeString = TimeFormatter.format(position);
						setCurrentTimeText(timeString);
					}
					else
					{
						seekBar.setProgress(0);
						String timeString = "0:00";
						setCurrentTimeText(timeString);
					}

					int duration = audioService.getDuration();
					if (duration != -1)
					{
						String timeString = TimeFormatter.format(duration);
						setTotalTimeText(timeString);
					}
					else
					{
						String timeString = "0:00";
						setTotalTimeText(timeString);
					}

					if (audioService.isPlaying())
					{
						// Starts the once-per-second progress loop while the service is playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							// Only user drags seek the service, and only when it plays this
							// playlist; the time text follows the drag in every such case.
							if (fromUser && audioService != null)
							{
								if (isPlayingThisPlaylist())
								{
									audioService.seekTo(progress);
								}

								String timeString = TimeFormatter.format(progress);
								setCurrentTimeText(timeString);
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
						}
					});


				updatePlayPauseButtons(audioService.isPlaying());

			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	void showTrackInfo(final AudioItem localItem, StreamMetadata shoutcastMetadata)
	{
		// Clears the pending fetch, then posts the dialog work to the main thread.
		pendingTask = null;
		pendingItem = null;

		if (handler != null)
		{
			final StreamMetadata metadata = shoutcastMetadata;

			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// StreamMetadata.empty() is compared by reference, so only that exact instance
					// counts as empty. With a song title, the dialog title becomes the item title,
					// a blank line and the song title.
					if (metadata != null && metadata != StreamMetadata.empty())
					{
						String lineSeparator = System.getProperty("line.separator");

						String title = metadata.getSongTitle();

						if (title.length() > 0)
						{
							trackInfoTitle = localItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
						}
						else
						{
							trackInfoTitle = localItem.title;
						}
						// The stream section has five lines: online or offline status, current and
						// unique listeners, peak listeners, maximum listeners and bitrate.
						String statusString = metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						trackInfoShoutcast = statusString + lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
							lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
							lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = localItem.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = localItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the button argument;
		// cancelListener covers back or outside taps.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}




	// ================================================================================================================
	// Inner types



	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; every step reads the playlist and both services through it.
		 */
		Audio173635 hostActivity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Walks the playlist until it ends or the task is cancelled. An entry marked
			// downloaded loses that mark when caching is off or its file is missing, and queued
			// entries start downloading when auto-download is on. The result tells the main thread
			// whether to redraw.
			boolean needsRefresh;
			if (hostActivity.playlist != null && hostActivity.cacheService != null)
			{
				boolean cacheMode = CachePreferences.isCacheEnabled();
				boolean prefetchMode = CachePreferences.isAutoDownloadEnabled();

				if (hostActivity.audioService != null)
				{
					boolean playing = hostActivity.playlist.isSamePlaylist(hostActivity.audioService.getPlaylist());
					// When the service is on another playlist, the current track is a placeholder
					// item, and the playing-and-current check below also needs playing to be true.
					AudioItem currentTrack = playing ? hostActivity.audioService.getCurrentItem() : AudioItem.empty();

					int size = hostActivity.playlist.size();
					int i = 0;
					needsRefresh = false;
					while (i < size && !isCancelled())
					{
						AudioItem audioItem = hostActivity.playlist.getItem(i);
						if (audioItem != null)
						{
							String trackUrl = audioItem.uri;
							boolean currentItem = audioItem.isSameAs(currentTrack);

							boolean containsTrack = hostActivity.cacheService.contains(trackUrl);
							if (containsTrack)
							{
								CacheItem cacheItem = hostActivity.cacheService.getItem(trackUrl);
								// Only entries marked downloaded are checked against their file. With
								// caching disabled, they are always marked not downloaded.
								if (cacheItem.downloaded)
								{
									boolean inCache = cacheMode && hostActivity.isCachedLocally(trackUrl);
									if (!inCache)
									{
										// The entry claims a download whose file is missing
										hostActivity.cacheService.setDownloaded(trackUrl, false);
										needsRefresh = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start a download when auto-download is enabled.
								// Entries still marked playing or streaming are reset to STOPPED
								// unless they are the service's current track on this playlist.
								if (prefetchMode && state == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isCacheable() && !audioItem.source.isLiveStream())
									{
										hostActivity.cacheService.download(audioItem.uri, false, false);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									if (!playing || !currentItem)
									{
										hostActivity.cacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
										needsRefresh = true;
									}
								}
							}

							// The service's current track takes its state from the service:
							// STREAMING or PLAYING while playing, and PAUSED while paused.
							if (playing && currentItem)
							{
								if (hostActivity.audioService.isPlaying())
								{
									if (hostActivity.audioService.isStreaming())
									{
										hostActivity.cacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
										needsRefresh = true;
									}
									else
									{
										hostActivity.cacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
										needsRefresh = true;
									}
								}
								else if (hostActivity.audioService.isPaused())
								{
									hostActivity.cacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
									needsRefresh = true;
								}
							}
						}
						i++;
					}
				}
				else
				{

					// Without a playback service, only the downloaded-file check runs.
					int size = hostActivity.playlist.size();
					int i = 0;
					needsRefresh = false;
					while (i < size && !isCancelled())
					{
						AudioItem audioItem = hostActivity.playlist.getItem(i);
						if (audioItem != null)
						{
							String trackUrl = audioItem.uri;

							boolean containsTrack = hostActivity.cacheService.contains(trackUrl);
							if (containsTrack)
							{
								CacheItem cacheItem = hostActivity.cacheService.getItem(trackUrl);
								if (cacheItem.downloaded)
								{
									boolean inCache = cacheMode && hostActivity.isCachedLocally(trackUrl);
									if (!inCache)
									{
										// The entry claims a download whose file is missing
										hostActivity.cacheService.setDownloaded(trackUrl, false);
										needsRefresh = true;
									}
								}
							}
						}
						i++;
					}
				}
			}
			else
			{
				needsRefresh = false;
			}

			return needsRefresh;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Runs on the main thread. The list is redrawn only if the task was not cancelled and
			// some entry changed.
			Boolean needsRefresh = (Boolean)result;

			if (!this.isCancelled())
			{
				if (needsRefresh)
				{
					if (hostActivity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = hostActivity.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

			}
		}
	}



	// ================================================================================================================
	// Receivers



	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts are ignored unless the service is on this playlist. STATE_CHANGED updates
			// the buttons, blink and time for each state, then redraws the list so rows show the
			// new state.
			String intentName = intent.getAction();

			if (isPlayingThisPlaylist()) // Only process broadcasts for this Activity's Playlist
			{
				if ("com.privinor.ostnaruto.broadcast.STATE_CHANGED".equals(intentName))
				{
					String state = intent.getStringExtra("com.privinor.ostnaruto.extra.STATE");

					// The STATE extra must name an AudioService.PlaybackState constant, because
					// valueOf throws for any other text.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					switch (playbackState)
					{
						case Preparing:
						{
							if (audioService != null)
							{
								setTrackTitle(audioService.getTrackTitle());
							}

							updatePlayPauseButtons(true);
							restoreCurrentTimeView();

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							String timeString = "0:00";
							Audio173635.this.setCurrentTimeText(timeString);
							break;
						}
						case Playing:
						{
							// Playing restarts the seek bar and its progress loop; Preparing and
							// Stopped reset the time to 0:00 instead.
							updateSeekBar();
							updatePlayPauseButtons(true);
							restoreCurrentTimeView();
							break;
						}
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTask != null)
							{
								blinkTask.start();
							}
							break;
						case Stopped:
							if (seekBar == null)
							{
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							String timeString = "0:00";
							Audio173635.this.setCurrentTimeText(timeString);
							Audio173635.this.updatePlayPauseButtons(false);
							restoreCurrentTimeView();
							// On Stopped the title is cleared unless it already shows the no_track
							// text.
							if (statusText != null && !statusText.equals(Audio173635.this.getString(R.string.no_track)))
							{
								Audio173635.this.setTrackTitle("");
							}
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.privinor.ostnaruto.broadcast.POSITION_CHANGED".equals(intentName))
				{
					if (seekBar != null)
					{
						// The position defaults to 0 when the extra is missing.
						int position = intent.getIntExtra("com.privinor.ostnaruto.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						String timeString = TimeFormatter.format(position);
						Audio173635.this.setCurrentTimeText(timeString);
					}
				}
				else if ("com.privinor.ostnaruto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentName))
				{
					String status = intent.getStringExtra("com.privinor.ostnaruto.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string. While the service is stopped, new
					// non-empty text is replaced by "" unless the title currently reads no_track.
					if (status == null || status.length() == 0)
					{
						status = Audio173635.this.getString(R.string.no_track);
					}
					else
					{
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null && !statusText.equals(Audio173635.this.getString(R.string.no_track)))
							{
								status = "";
							}
						}
					}
					Audio173635.this.setTrackTitle(status);
				}
				else if ("com.privinor.ostnaruto.broadcast.ERROR".equals(intentName))
				{
					// The error message replaces the track title; a missing message changes
					// nothing.
					String errorMessage = intent.getStringExtra("com.privinor.ostnaruto.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						Audio173635.this.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentName = intent.getAction();
			if (!"com.privinor.ostnaruto.SetRingtoneService.RINGTONE_SET".equals(intentName))
			{
				"com.privinor.ostnaruto.SetRingtoneService.ERROR".equals(intentName);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Both updateService checks run before the playlist is replaced, so they compare the
			// service with the old local playlist: true when the service has no playlist or holds
			// the same one.
			String intentName = intent.getAction();
			if ("com.privinor.ostnaruto.Audio173635.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentName))
			{
				boolean updateService = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio173635_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					// Modes from preferences override those the loaded playlist carries, so the
					// playlist stays consistent with the icons and menu.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshListAdapter();
					refreshModeIcons();
					// The loaded playlist is saved back, so the stored copy carries the current
					// modes.
					savePlaylist();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playlistIndex = 0;
					}

					updateSeekBar();
					// A service that is paused on this playlist restarts the blinking time.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTask != null)
						{
							blinkTask.start();
						}
					}
				}
			}
			else if ("com.privinor.ostnaruto.Audio173635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentName))
			{
				// A failed load falls back to expanding from the resources.
				expandPlaylist();
			}
			else if ("com.privinor.ostnaruto.Audio173635.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentName))
			{
				// Handled like a load, but without savePlaylist, since the expand request already
				// asked the manager to save. The spinner is hidden whether or not a playlist
				// arrived.
				boolean updateService = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist expandedPlaylist = Audio173635_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshListAdapter();
					refreshModeIcons();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playlistIndex = 0;
					}
				}
				hideRefreshProgress();
			}
			else if (!"com.privinor.ostnaruto.Audio173635.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentName)
				&& "com.privinor.ostnaruto.Audio173635.PlaylistManager.broadcast.ERROR".equals(intentName))
			{
				// Only ERROR_EXPANDING has an effect, which is hiding the spinner. The STATUS
				// extra must name a PlaylistStatus constant.
				String statusString = intent.getStringExtra("com.privinor.ostnaruto.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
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

}
