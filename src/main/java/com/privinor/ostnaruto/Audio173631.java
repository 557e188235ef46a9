/*
 * Runs a track-list screen with playback controls for a fixed set of audio tracks. Playback goes
 * through a bound AudioService, and the download records for each track go through a bound
 * AudioCacheService. The playlist is either built straight from resource arrays in onCreate or,
 * when the tracks need expansion, delivered by the Audio173631_PlaylistManager service, whose
 * broadcasts replace the playlist field and push it to the player through syncServicePlaylist.
 * onStart binds both services and registers three receivers, and onStop undoes all of it, so
 * service updates reach the screen only between those two calls. Buttons and menus send intents to
 * the player, which answers with state and position broadcasts that redraw the seek bar, times,
 * title and list rows, while shuffle and repeat modes persist in a shared preferences file that
 * overrides the modes stored in any playlist.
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
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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

import com.privinor.ostnaruto.AudioService.PlaybackState;
import com.privinor.ostnaruto.CacheItem.CacheState;
import com.privinor.ostnaruto.Playlist.AdvanceReason;
import com.privinor.ostnaruto.Playlist.ExpandMode;
import com.privinor.ostnaruto.Playlist.PlaylistBuilder;
import com.privinor.ostnaruto.Playlist.RepeatMode;
import com.privinor.ostnaruto.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and the adapter's listener for
 * row taps and row context menus, so onClick, onTrackSelected and onCreateTrackContextMenu all
 * work on the same playlist and audioService fields.
 */
public class Audio173631
		extends AndromoActivity
		implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener {
	public class AudioCacheServiceReceiver
			extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Maps the player's broadcasts onto the controls. It is registered in onStart and unregistered
	 * in onStop, and it ignores every broadcast unless the bound service is playing this
	 * activity's playlist, so another screen's playback never moves this seek bar or title.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;

			// getAction may return null; every branch below calls equals on a constant string, so
			// a null action matches none of them and nothing is redrawn.
			action = intent.getAction();
			// Only react when the service is playing this activity's playlist.
			if (isPlayingCurrentPlaylist() == true) {
				if ("com.privinor.ostnaruto.broadcast.STATE_CHANGED".equals
						(action) == true) {
					String state;

					// The service must send a STATE extra that names a PlaybackState constant,
					// because PlaybackState.valueOf throws on a null or unknown name.
					state = intent.getStringExtra
							("com.privinor.ostnaruto.extra.STATE");
					intent.getIntExtra
							("com.privinor.ostnaruto.extra.PLAYER_TYPE",
									0);
					switch (PlaybackState.valueOf(state)) {
						// refreshPlaybackUi resets the seek bar maximum and restarts the
						// one-second progressUpdater chain. The blinker is then stopped and the
						// time view forced visible, because a stop in the middle of a blink could
						// otherwise leave the time hidden.
						case Playing:
							refreshPlaybackUi();
							updatePlayPauseButtons(true);
							if ((blinker != null) &&
									(currentTimeView != null)) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// While paused, the blinker toggles the current time view on and off to
						// show that playback is held.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						// onStop clears the seekBar field, so it is looked up again here before
						// being reset. The title is blanked only when it is not already the
						// no_track text; for example, "no track" stays on screen, while an ended
						// song title becomes empty.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById
										(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if ((blinker != null) &&
									(currentTimeView != null)) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if ((statusText != null) &&
									!(statusText.equals
											(getString(R.string.no_track)))) {
								setTrackTitle("");
							}
							break;
						// Preparing shows the coming track's title and the pause button before any
						// audio plays, and it resets the position display to zero for the new
						// track.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getTrackTitle());
							}
							updatePlayPauseButtons(true);
							if ((blinker != null) &&
									(currentTimeView != null)) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
					}
					// Refresh the list to show the new state.
					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.privinor.ostnaruto.broadcast.POSITION_CHANGED".equals
						(action) == true) {
					// The position is on the same scale as the duration that refreshPlaybackUi
					// gives to setMax, so one number drives both the bar and the formatted time.
					if (seekBar != null) {
						int currentPosition;

						currentPosition = intent.getIntExtra
								("com.privinor.ostnaruto.extra.SEEK_POSITION",
										0);
						seekBar.setProgress(currentPosition);
						setCurrentTimeText
								(TimeFormatter.format(currentPosition));
					}
				} else if ("com.privinor.ostnaruto.broadcast.ERROR".equals
						(action) == true) {
					// An error message takes the place of the title; setTrackTitle also stores it
					// in statusText, so it is saved with the instance state and survives a
					// recreation.
					String extra;

					extra = intent.getStringExtra
							("com.privinor.ostnaruto.extra.ERROR_MESSAGE");
					if (extra != null) {
						setTrackTitle(extra);
					}
				} else if ("com.privinor.ostnaruto.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals
								(action) == true) {
					String tracktitle;

					tracktitle = intent.getStringExtra
							("com.privinor.ostnaruto.extra.NOW_PLAYING_TEXT");
					// For example, an empty or missing text shows the no_track string. A non-empty
					// title that arrives after the service has reached Stopped is replaced by an
					// empty string, unless the shown text is already no_track.
					if ((tracktitle == null) || (tracktitle.length() == 0)) {
						tracktitle = getString(R.string.no_track);
					} else {
						if ((audioService != null) &&
								(audioService.getPlaybackState() ==
										PlaybackState.Stopped)) {
							String noTrack;

							// The track has ended. If there is no current
							// title, change it to blank; otherwise, don't.
							noTrack = getString(R.string.no_track);
							if ((statusText != null) &&
									(!statusText.equals(noTrack))) {
								// Blank.
								tracktitle = "";
							}
						}
					}
					setTrackTitle(tracktitle);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's record for each playlist track on a background thread and
	 * returns a Boolean telling whether any record was changed. cacheConnection starts one run
	 * each time the cache service connects, and onStop cancels it; the loops stop at the next
	 * track once the task is cancelled. onPostExecute redraws the list only when something
	 * changed.
	 */
	class CacheSyncTask
			extends AsyncTask {
		/**
		 * Must be set before execute is called, as cacheConnection does; doInBackground
		 * dereferences it with no null check.
		 */
		Audio173631 owner;

		public CacheSyncTask() {
			super();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed;

			changed = false;
			// Without a playlist or a connected cache service, the task changes nothing and
			// returns false.
			if ((owner.playlist == null) ||
					(owner.cacheService == null)) {
				if (owner.playlist != null) {
					AudioCacheService service;

					service = owner.cacheService;
				}
			} else {
				boolean cleanup;
				boolean prefetch;

				// When the cache is disabled, the file check below is skipped and present stays
				// false, so every record marked downloaded is cleared; when it is enabled, only
				// records whose file is missing on disk are cleared.
				cleanup = CachePreferences.isCacheEnabled();
				prefetch = CachePreferences.isAutoDownloadEnabled();
				// A bound audio service lets this branch also correct the playing states. Without
				// one, the else branch only cleans the downloaded flags.
				if (owner.audioService != null) {
					AudioItem currentItem;
					boolean currentPlaylist;
					int size;

					// When the service is playing another list, the empty item is compared instead
					// of the service's current item, so the current-track rules below apply only
					// to the service's own playlist.
					currentPlaylist = owner.playlist.isSamePlaylist
							(owner.audioService.getPlaylist());
					if (currentPlaylist == true) {
						currentItem = owner.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					size = owner.playlist.size();
					for (int i = 0; (i < size) &&
							(isCancelled() == false); i += 1) {
						AudioItem item;

						item = owner.playlist.getItem(i);
						if (item != null) {
							String uri;
							boolean isCurrentItem;

							uri = item.uri;
							isCurrentItem = item.isSameAs(currentItem);
							// Clean the downloaded flag against the actual existence
							// of the file.
							if (owner.cacheService.contains(uri)) {
								CacheItem existingItem;
								CacheState state;

								existingItem = owner.cacheService.getItem(uri);
								if (existingItem.downloaded) {
									boolean present;

									present = false;
									if (cleanup == true) {
										if (owner.cacheService != null) {
											if (uri != null) {
												if (uri.length() > 0) {
													String fileName;
													File file;

													fileName = owner.cacheService.getPath(uri);
													file = new File(fileName);
													if (file.exists() == true) {

														present = true;
													}
												}
											}
										}
									}
									// For example, a record marked downloaded whose file getPath
									// no longer points to an existing file is reset to not
									// downloaded, and the list is marked for redraw.
									if (present == false) {
										owner.cacheService.setDownloaded
												(uri,
														false);
										changed = true;
									}
								}
								// Fix the state for items not handled by the
								// AudioService.
								state = existingItem.state;
								// With auto download on, a QUEUED track that is cacheable and not
								// a live stream is downloaded with the same arguments as the plain
								// download menu action. changed is not set here, so the row is
								// redrawn only when a later step reports a change.
								if ((prefetch == true) &&
										(state == CacheState.QUEUED)) {
									if (item.isCacheable() == true) {
										if (item.source.isLiveStream() == false) {
											owner.cacheService.download
													(item.uri,
															false,
															false);
										}
									}
								} else if ((state == CacheState.PLAYING) ||
										(state == CacheState
												.STREAMING)) {
									// A track still recorded as PLAYING or STREAMING that is no
									// longer the service's current track, or that belongs to a
									// list the service is not playing, has finished and is set to
									// STOPPED.
									if ((currentPlaylist == false) ||
											(isCurrentItem == false)) {

										// The track is done playing
										owner.cacheService.setStatus
												(uri,
														CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// Reconcile the AudioService state with the Adapter.
							if (currentPlaylist == true) {
								if (isCurrentItem == true) {
									if (owner.audioService.isPlaying() == true) {
										if (owner.audioService.isStreaming() == true) {
											owner.cacheService.setStatus(uri, CacheState.STREAMING);
											changed = true;
										} else {
											owner.cacheService.setStatus(uri, CacheState.PLAYING);
											changed = true;
										}
									} else if (owner.audioService.isPaused() == true) {
										owner.cacheService.setStatus(uri, CacheState.PAUSED);
										changed = true;
									}
								}
							}

						}
					}
				} else {
					int size;

					size = owner.playlist.size();
					for (int i = 0; (i < size) &&
							(isCancelled() == false); i += 1) {
						AudioItem item;

						item = owner.playlist.getItem(i);
						if (item != null) {
							String uri;
							boolean present;

							uri = item.uri;
							// Clean the downloaded flag against the actual existence
							// of the file.
							present = false;
							// present is true when the file exists. A downloaded flag is reset only
							// when present is false, which is the same rule as in the branch above.
							if (cleanup == true) {
								if (owner.cacheService != null) {
									if (uri != null) {
										if (uri.length() > 0) {
											String fileName;
											File file;

											fileName = owner.cacheService.getPath(uri);
											file = new File(fileName);
											if (file.exists() == true) {

												present = true;
											}
										}
									}
								}
							}
							if (owner.cacheService.contains(uri) == true) {
								if ((owner.cacheService.getItem(uri).downloaded ==
										true) &&
										(present == false)) {
									owner.cacheService.setDownloaded
											(uri,
													false);
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Runs on the main thread with the Boolean from doInBackground, which is where the adapter
		 * may be notified.
		 */
		@Override
		protected void onPostExecute(Object result) {
			boolean changed;

			changed = ((Boolean) result).booleanValue();
			if ((isCancelled() == false) && (changed == true)) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter;

					adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Receives results from the playlist manager service and installs the playlist it produced.
	 * Registered in onStart and unregistered in onStop.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;

			action = intent.getAction();
			if (action != null) {
				if ("com.privinor.ostnaruto.Audio173631.PlaylistManager.broadcast.PLAYLIST_LOADED"
						.equals
								(action) == true) {
					Playlist tempPlaylist;
					ShuffleMode shuffleMode;
					RepeatMode repeatMode;
					boolean restart;

					// restart must be decided before the playlist field is replaced: it is true
					// when the service has no playlist or is playing the old one, and then the
					// service is pointed at the loaded list from index 0. restart can only become
					// true when audioService is non-null, which is why the later setPlaylist call
					// needs no null check.
					restart = false;
					if (audioService != null) {
						if ((audioService.getPlaylist() == null) ||
								(audioService.getPlaylist().isSamePlaylist
										(playlist)
										== true)) {
							restart = true;
						}
					}
					// The modes read from preferences are applied over whatever the loaded
					// playlist carried, so the user's last choice wins.
					repeatMode = getRepeatMode();
					shuffleMode = getShuffleMode();
					tempPlaylist = Audio173631_PlaylistManager
							.getCurrentPlaylist();
					if (tempPlaylist != null) {
						playlist = tempPlaylist;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;
						syncServicePlaylist(playlist);
						refreshPlaylistView();
						updateShuffleIndicator(getShuffleMode());
						updateRepeatIndicator(getRepeatMode());
						// savePlaylist publishes this playlist to the manager and writes it back
						// to the same JSON file, now carrying the current modes.
						savePlaylist();
						if (restart == true) {
							audioService.setPlaylist(playlist);
							audioService.playlistIndex = 0;
						}
						refreshPlaybackUi();
						if (audioService != null) {
							// A paused player bound to this list restarts the time blink, because
							// refreshPlaybackUi does not start it.
							if (isPlayingCurrentPlaylist() == true) {
								if (audioService.getPlaybackState() ==
										PlaybackState.Paused) {
									if (blinker != null) {
										blinker.start();
									}
								}
							}
						}
					}

				} else if ("com.privinor.ostnaruto.Audio173631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
						.equals(action)
						== true) {
					// When no saved playlist could be loaded, the playlist is rebuilt from the
					// resource arrays through the manager's expand action.
					expandPlaylist();
				} else if ("com.privinor.ostnaruto.Audio173631.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
						.equals
								(action) == true) {
					// Same steps as PLAYLIST_LOADED, minus the save, which the manager already
					// does because expandPlaylist sets SAVE_AFTER_EXPANDING, and minus the blink
					// restart; it also ends the refresh spinner.
					Playlist tempPlaylist;
					ShuffleMode shuffleMode;
					RepeatMode repeatMode;
					boolean restart;

					restart = false;
					if (audioService != null) {
						if ((audioService.getPlaylist() == null) ||
								(audioService.getPlaylist().isSamePlaylist
										(playlist)
										== true)) {
							restart = true;
						}
					}
					repeatMode = getRepeatMode();
					shuffleMode = getShuffleMode();
					tempPlaylist = Audio173631_PlaylistManager
							.getCurrentPlaylist();
					if (tempPlaylist != null) {
						playlist = tempPlaylist;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;
						syncServicePlaylist(playlist);
						refreshPlaylistView();
						updateShuffleIndicator(getShuffleMode());
						updateRepeatIndicator(getRepeatMode());
						if (restart == true) {
							audioService.setPlaylist(playlist);
							audioService.playlistIndex = 0;
						}
					}
					stopRefreshProgress();
				} else if ("com.privinor.ostnaruto.Audio173631.PlaylistManager.broadcast.PLAYLIST_SAVED"
						.equals(action)
						== true) {
					// Nothing to do once the playlist has been saved.
				} else if ("com.privinor.ostnaruto.Audio173631.PlaylistManager.broadcast.ERROR"
						.equals(action)
						== true) {
					String extra;

					extra = intent.getStringExtra
							("com.privinor.ostnaruto.PlaylistManager.extra.STATUS");
					if (extra != null) {
						PlaylistStatus status;

						// Only ERROR_EXPANDING has a handler, which ends the spinner that
						// expandPlaylist started; any other status is ignored. valueOf throws when
						// the extra names no PlaylistStatus constant.
						status = PlaylistStatus.valueOf(extra);
						switch (status) {
							case ERROR_EXPANDING:
								stopRefreshProgress();
							break;
						}
					}

				}
			}
		}
	}

	public class SetRingtoneReceiver
			extends BroadcastReceiver {
		public SetRingtoneReceiver() {

		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action;

			action = intent.getAction();
			// Neither result needs any handling here.
			if (action != null) {
				if ("com.privinor.ostnaruto.SetRingtoneService.RINGTONE_SET".equals
						(action) == true) {
				} else if ("com.privinor.ostnaruto.SetRingtoneService.ERROR".equals
						(action) == true) {
				}
			}
		}
	}

	// Context menu groups.
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_ITEM_CACHE_AND_PLAY = 11;
	private static final int MENU_GROUP_ITEM_CACHE = 12;
	private static final int MENU_GROUP_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_ITEM_PLAY = 14;
	private static final int MENU_GROUP_ITEM_PLAY_DOWNLOADED = 15;
	private static final int MENU_GROUP_ITEM_PAUSE = 16;
	private static final int MENU_GROUP_ITEM_STOP = 17;
	private static final int MENU_GROUP_ITEM_RESET = 18;
	private static final int MENU_GROUP_CLEAR_CACHE = 19;
	// Dialog ids.
	static final int TRACK_INFO_DIALOG_ID = 2;
	static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

	private static boolean firstLaunch = true;
	/**
	 * Static, so every instance of this activity shares one checker, which isParentReachable
	 * queries.
	 */
	private static ParentReachabilityChecker
			parentResolver =
			new ParentReachabilityChecker();
	private int displayRotation = -1;
	private int toolbarColor;
	/**
	 * Holds the text last passed to setTrackTitle, even when the title view is missing. It is
	 * saved with the instance state and compared with the no_track string to decide whether a
	 * finished track's title should be blanked.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private boolean cacheBound;
	private CacheSyncTask cacheStateTask;
	private boolean retainingInstance;
	/**
	 * The track info dialog's contents. showTrackInfo fills them or onCreate restores them,
	 * onPrepareDialog reads them into the dialog, and onSaveInstanceState saves them.
	 */
	View trackInfoView;
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Non-null while track info is being fetched: onPrepareDialog starts a fetch for it, and
	 * onSaveInstanceState keeps it so a recreated activity can start the fetch again.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running metadata fetch, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * volatile makes a write from another thread visible to isNewStreamUri; it is also saved and
	 * restored with the instance state.
	 */
	volatile String lastBadStreamUri;
	/**
	 * True when the track resources must be expanded by the manager service. It decides whether
	 * onCreate loads the saved JSON or builds the list directly, whether onStop saves, and whether
	 * onRestart reloads.
	 */
	private boolean playlistExpandable;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * The refresh spinner needs the menu item, which may not exist yet; startRefreshProgress then
	 * sets this flag, and onCreateOptionsMenu starts the spinner once it finds the item.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * The list shown and played by this screen. Manager broadcasts replace it, and on connect it
	 * can be replaced by the service's own instance of the same playlist.
	 */
	private Playlist playlist;
	private AudioCacheStore loadingTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * These view fields are looked up lazily and cleared in onStop. A null titleView also tells
	 * refreshPlaybackUi to copy the service's track title, which is why playTrackAt clears it.
	 */
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate fills it from the theme index; the share actions pass it to
	 * AppUtils.getAppName.
	 */
	int playerTypeId = -1;
	/**
	 * The sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting for a
	 * permission step, with -1 meaning nothing is pending. They outlive the settings screen and
	 * permission prompt round trips.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before onServiceConnected sets serviceBound, so
	 * onStart does not bind twice while a connection is pending.
	 */
	private boolean bindRequested = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * When true, the first track is started once both the service and the playlist are ready; each
	 * place that acts on it clears it afterwards.
	 */
	private boolean pendingStart;
	private ServiceConnection audioConnection =
			new ServiceConnection() {
				@Override
				public final void onServiceConnected
						(ComponentName componentName,
								IBinder iBinder) {
					// The binder hands over the service through its serviceReference; everything
					// below relies on the result being an AudioService.
					audioService =
							(AudioService) ((ServiceBinder) iBinder).serviceReference.get();
					serviceBound = true;
					refreshPlaybackUi();
					if (audioService.getPlaybackState() == PlaybackState
							.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
					// The two playlists are merged in one of three ways. A service with an empty
					// or missing list receives this one, with autoplay off so nothing starts. A
					// service already holding the same playlist keeps its instance, which this
					// screen and the adapter adopt so both share one current index and state. A
					// service playing a different list is left alone.
					if (playlist != null) {
						if (audioService != null) {
							Playlist audioServicePlaylist;

							audioServicePlaylist = audioService.getPlaylist();
							if ((audioServicePlaylist == null) ||
									(audioServicePlaylist.size() == 0)) {

								audioService.setPlaylist(playlist);
								audioService.playlistIndex = 0;
								audioService.setAutoPlay(false);
							} else if (playlist.isSamePlaylist
									(audioServicePlaylist)
									== true) {
								PlaylistAdapter adapter;

								playlist = audioServicePlaylist;
								audioService.playlistIndex = 0;
								audioService.setAutoPlay
										(false);
								// Reupdate the adapter with the new playlist
								adapter = (PlaylistAdapter)
										recyclerView.getAdapter();
								if (adapter != null) {
									adapter.setPlaylist(audioServicePlaylist);
								}

							}
						}
						if (pendingStart == true) {
							playTrackAt(0);
							pendingStart = false;
						}
					}
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
				}

				@Override
				public final void onServiceDisconnected
						(ComponentName componentName) {
					// Only the flag is cleared; audioService keeps pointing at the last instance
					// until onDestroy clears it.
					serviceBound = false;
				}
			};
	private ServiceConnection cacheConnection =
			new ServiceConnection() {
				@Override
				public final void onServiceConnected
						(ComponentName componentName,
								IBinder iBinder) {
					cacheService =
							(AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
					cacheBound = true;
					// The cache file is switched before the sync task starts, so the task reads
					// this activity's records; a new task is started on every connect.
					cacheService.switchCache("Audio173631_cache.dat");
					cacheStateTask = new CacheSyncTask();
					cacheStateTask.owner = Audio173631.this;
					cacheStateTask.execute();
				}

				@Override
				public final void onServiceDisconnected
						(ComponentName componentName) {
					cacheBound = false;
					loadingTask = null;
				}
			};

	/**
	 * Builds the share text for one track: the title, then the album, artist and year that are
	 * non-empty, in brackets and separated by commas, then the uri when showUri is true, all
	 * passed into the listening_to string. For example, title Song, album A, no artist and year
	 * 1999 gives "Song (A, 1999)". An untitled item uses its uri instead, and a null item passes
	 * an empty name.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String trackTitle;

		trackTitle = "";
		if (item != null) {
			String title;
			String uri;

			title = item.title;
			if ((title != null) &&
					(title.length() > 0)) {
				String album;
				String artist;
				String year;
				boolean hasAlbum;
				boolean hasArtist;
				boolean hasYear;

				trackTitle = title;
				album = item.album;
				artist = item.artist;
				year = item.year;
				hasAlbum = false;
				hasArtist = false;
				hasYear = false;
				if (album != null) {
					if (album.length() > 0) {

						hasAlbum = true;
					}
				}
				if (artist != null) {
					if (artist.length() > 0) {

						hasArtist = true;
					}
				}
				if (year != null) {
					if (year.length() > 0) {

						hasYear = true;
					}
				}
				if (hasAlbum || hasArtist || hasYear) {
					trackTitle += " (";
					if (hasAlbum) {
						trackTitle += album;
						if (hasArtist) {
							trackTitle += ", " + artist;
						}
						if (hasYear) {
							trackTitle += ", " + year;
						}
					} else {
						if (hasArtist) {
							trackTitle += artist;
							if (hasYear) {
								trackTitle += ", " + year;
							}
						} else {
							if (hasYear) {
								trackTitle += year;
							}
						}
					}
					trackTitle += ")";
				}
				if (item.showUri()) {

					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.uri;
				}
			} else {
				uri = item.uri;
				if (uri != null) {
					if (uri.length() > 0) {

						trackTitle = item.uri;
					}
				}
			}
		}
		return getString
				(R.string.listening_to, trackTitle);
	}

	private void requestRingtonePermission(int type,
										   int index) {
		// The type and index are stored first, because the dialog callbacks and
		// onRequestPermissionsResult run later and read them back.
		this.pendingPermissionRequest = type;
		this.pendingPermissionIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The rationale dialog asks for the storage permission only after a positive
				// answer; any other button or a cancel drops the pending request.
				showConfirmDialog(getString
								(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
													  int whichButton) {
								switch (whichButton) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions
												(Audio173631.this,
														new String[]{Manifest.permission.
																WRITE_EXTERNAL_STORAGE},
														pendingPermissionRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingPermissionIndex = -1;

								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionIndex = -1;
							}
						});
			} else {
				// The request code is the type itself, 1, 2 or 3, so onRequestPermissionsResult
				// can tell which kind of sound to set.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// With the permission already granted, the sound is set at once; a type other than 1,
			// 2 or 3 sets nothing, but the pending state is still cleared.
			switch (type) {
				case 1:
					setRingtone(index,
							RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(index,
							RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(index,
							RingtoneManager.TYPE_ALARM);
					break;
			}
			this.pendingPermissionRequest = -1;
			this.pendingPermissionIndex = -1;
		}
	}

	/**
	 * Asks the manager to load the saved JSON playlist, no older than maxAge milliseconds. The
	 * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to playlistReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent;

		intent = new Intent
				("com.privinor.ostnaruto.Audio173631.PlaylistManager.action.LOAD",
						null,
						this,
						Audio173631_PlaylistManager.class);
		intent.putExtra
				("com.privinor.ostnaruto.PlaylistManager.extra.FILENAME",
						"Audio173631_playlist.json");
		intent.putExtra
				("com.privinor.ostnaruto.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAge);
		startService(intent);
	}

	/**
	 * Called when a metadata fetch ends. Its work is posted to the handler, which was created on
	 * the main thread with the activity, so the dialogs are touched only there. The task fields
	 * are cleared first, so a late cancel of the progress dialog finds no task.
	 */
	void showTrackInfo(final AudioItem item,
							   final StreamMetadata metadata) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
					if ((metadata != null) &&
							(metadata != StreamMetadata.empty())) {
						String line;

						line = System.getProperty
								("line.separator");
						// For example, item title Radio and song title Tune give Radio, two line
						// breaks, then Tune; an empty song title leaves just Radio.
						if (metadata.getSongTitle().length() > 0) {

							trackTitle = item.title + line + line +
									metadata.getSongTitle();
						} else {
							trackTitle = item.title;
						}
						// The stream block lists online or offline, then current and unique
						// listeners, peak and maximum listeners, and the bitrate, one per line.
						trackShoutcast =
								(metadata.online != 0 ?
										getString(R.string.metadata_status_online) :
										getString(R.string.metadata_status_offline)) +
										line +
										getString(R.string.metadata_current_listeners,
												metadata.currentListeners,
												metadata.uniqueListeners) +
										line +
										getString(R.string.metadata_peak_listeners,
												metadata.peakListeners) +
										line +
										getString(R.string.metadata_max_listeners,
												metadata.maxListeners) +
										line +
										getString(R.string.metadata_bitrate,
												metadata.bitrate);
					} else {
						trackTitle = item.title;
						trackShoutcast = "";
					}
					// Artist, album and year are emptied so onPrepareDialog hides their rows; no
					// fetch path here fills them.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
				}
			});
		}
	}

	/**
	 * SHUFFLE shuffles this playlist and the service's list, but the service's list is shuffled
	 * only when hasSameTracks reports it differs from this one, so a matching list is not shuffled
	 * a second time. Choosing SEQUENTIAL changes only the mode field; no reordering is done here.
	 * The mode is stored under PLAYLIST_MODE, which getShuffleMode reads first.
	 */
	private void setShuffleMode(ShuffleMode mode,
								String message) {
		SharedPreferences prefs;

		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			Playlist audioServicePlaylist;

			audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				audioServicePlaylist.shuffleMode = mode;
				if (mode == ShuffleMode.SHUFFLE) {
					boolean same;

					same = false;
					if (playlist != null) {
						same = audioServicePlaylist.hasSameTracks(playlist);
					} else {
						same = false;
					}
					if (same == false) {
						audioServicePlaylist.shuffle();
					}
				}
			}
		}
		updateShuffleIndicator(mode);
		prefs = getSharedPreferences
				("com.privinor.ostnaruto.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor;

			editor = prefs.edit();
			if (editor != null) {
				editor.putString
						("PLAYLIST_MODE",
								mode.name());
				editor.commit();
			}
		}
		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
	}

	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton imageView;

		imageView = (ImageButton) findViewById
				(R.id.indicator_shuffle);
		if (imageView != null) {
			// SHUFFLE keeps the current icon and only switches to the active color; every other
			// mode restores the plain shuffle icon in the inactive color.
			switch (mode) {
				case SEQUENTIAL:
					imageView.setImageDrawable
							(getResources().getDrawable
									(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable
							(getResources().getDrawable
									(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The repeat mode is applied to the service and to this playlist, then stored under
	 * REPEAT_MODE, which getRepeatMode reads before any playlist value.
	 */
	private void setRepeatMode(RepeatMode mode,
							   String message) {
		SharedPreferences prefs;

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		prefs = getSharedPreferences
				("com.privinor.ostnaruto.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor;

			editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",
						mode.name());
				editor.commit();
			}
		}
		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
	}

	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView imageView;

		imageView = (ImageView) findViewById
				(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
				case OFF:
					imageView.setImageDrawable
							(getResources().getDrawable
									(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter
							(inactiveColor,
									PorterDuff.Mode.SRC_IN);
					break;
				// ONE_TRACK is the only mode that uses the repeat-one icon; OFF and any other
				// value use the plain icon in the inactive color.
				case ONE_TRACK:
					imageView.setImageDrawable
							(getResources().getDrawable
									(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter
							(activeColor,
									PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable
							(getResources().getDrawable
									(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter
							(ThemeUtils.getAttrColor
									(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable
							(getResources().getDrawable
									(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * True only for a non-null uri that differs from the last stream that failed. For example, a
	 * null uri or the saved bad uri gives false, and onPrepareDialog then shows empty metadata
	 * instead of fetching.
	 */
	private boolean isNewStreamUri(String uri) {
		boolean newStreamUri;

		newStreamUri = false;
		if (uri != null) {
			newStreamUri = !uri.equals(lastBadStreamUri);
		}
		return newStreamUri;
	}

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener okListener,
								   DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder;

		builder = new AlertDialog.Builder
				(this);
		// Both buttons report to okListener, which tells them apart by the whichButton value;
		// cancelListener handles back or outside-touch dismissals.
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing is true and the service is
	 * playing this playlist, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playThis;

		playThis = false;
		if (playing == true) {
			if (isPlayingCurrentPlaylist() == true) {

				playThis = true;
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById
					(R.id.play);
		}
		if (playButton != null) {
			if (playThis == true) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById
					(R.id.pause);
		}
		if (pauseButton != null) {
			if (playThis == true) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showToast(String message) {
		if (message != null) {
			if (message.length() > 0) {
				// One Toast is created and reused, so a new message replaces the text of the toast
				// already showing.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}

			}
		}
	}

	/**
	 * Sends the user to the system screen that grants this package permission to write settings,
	 * using request code 50. onActivityResult then continues with the storage permission step if
	 * the permission was granted.
	 */
	private void requestSettingsPermission(final int type,
										   final int index) {
		String message;

		pendingPermissionRequest = type;
		pendingPermissionIndex = index;
		message =
				getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog,
											  int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent;

								intent =
										new Intent(android.provider.Settings
												.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData
										(Uri.parse("package:com.privinor.ostnaruto"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionIndex = -1;
					}
				});
	}

	private void setTotalTimeText(String totalTimeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById
					(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeText);
		}

	}

	/**
	 * A secondaryToolbarColor of -1 means no swatch color, so the active color comes from the
	 * toolbar theme; if that theme is also missing, the current activeColor is kept. The inactive
	 * color is the theme's secondary tint of the active one, or equal to it when there is no
	 * toolbar theme. Buttons and texts get the active color, while the shuffle and repeat
	 * indicators get the inactive one.
	 */
	private void applyThemeColors(int secondaryToolbarColor) {
		if (secondaryToolbarColor == -1) {
			int toolbarTheme;

			toolbarTheme = ThemeUtils.getThemeResId
					(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Context themedContext;

				themedContext = ThemeUtils.getThemedContext
						(this, toolbarTheme);
				activeColor = ThemeUtils.readColor
						(themedContext);
			}
		} else {
			activeColor = secondaryToolbarColor;
		}
		inactiveColor = activeColor;
		int toolbarTheme;

		toolbarTheme = ThemeUtils.getThemeResId
				(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context themedContext;

			themedContext = ThemeUtils.getThemedContext
					(this, toolbarTheme);
			inactiveColor = ThemeUtils.getSecondaryTint
					(themedContext, activeColor);

		}
		ImageView playImage;

		playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage;

		pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView;

		titleView = (TextView) findViewById
				(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		TextView currentView;

		currentView = (TextView) findViewById
				(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(activeColor);
		}
		ImageView prevImage;

		prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage;

		nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImage;

		shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage;

		repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView;

		totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(activeColor);
		}
	}

	private void setRingtone(int index,
							 int type) {
		// Checks run in this order: external storage must be mounted, there must be a playlist and
		// a valid item, the item must not be a live stream, and a ringtone needs a phone radio.
		// Only then is SetRingtoneService started with the item, the playlist folder and the
		// RingtoneManager type. Each failure shows a long toast instead.
		if ("mounted".equals
				(Environment.
						getExternalStorageState())
				==
				true) {
			AudioItem item;

			item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index) == true) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.source.isLiveStream()
							== true) {
						Toast.makeText(this,
								getString
										(R.string.unable_to_set_live_stream,
												getRingtoneTypeName(type)),
								Toast.LENGTH_LONG)
								.show();
					} else if ((hasPhoneRadio() == false) &&
							(type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
								.show();
					} else {
						Intent intent;

						intent = new Intent
								(this, SetRingtoneService.class);
						intent.putExtra
								("com.privinor.ostnaruto.SetRingtoneService.AUDIO_ITEM",
										item);
						intent.putExtra
								("com.privinor.ostnaruto.SetRingtoneService.AUDIO_FOLDER",
										playlist.folder);
						intent.putExtra
								("com.privinor.ostnaruto.SetRingtoneService.RINGTONE_TYPE",
										type);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(this,
					getString
							(R.string.unable_to_set_no_external_storage,
									getRingtoneTypeName(type)),
					Toast.LENGTH_LONG)
					.show();
		}
	}

	private void setCurrentTimeText(String currentTimeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById
					(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}

	}

	/**
	 * The playlist's current index is moved first, and the item is taken from the adapter, so
	 * nothing is sent when the adapter has no row at position. The whole playlist is handed to the
	 * service, and the play intent names the track. Without a service reference, only the index
	 * moves.
	 */
	private void playTrackAt(int position) {
		AudioItem audioItem;
		Intent intent;
		PlaylistAdapter adapter;

		audioItem = null;
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = adapter.getItem(position);
		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playlistIndex = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				intent.putExtra
						("com.privinor.ostnaruto.extra.TRACK_INDEX",
								position);
				startService(intent);
				// Clearing titleView makes the next refreshPlaybackUi copy the new track's title
				// from the service.
				titleView = null;
				// audioService can be set while serviceBound is false after a disconnect; binding
				// again with the play intent lets onServiceConnected refresh the screen.
				if (serviceBound == false) {
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {

					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException, so callers pass only the three RingtoneManager constants.
	 */
	private String getRingtoneTypeName(int type) {
		String name;

		name = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name =
						getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name =
						getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name =
						getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException
						("Invalid type: " + type);
		}
		return name;
	}

	private void expandPlaylist() {
		Intent listIntent;
		PlaylistBuilder builder;

		listIntent = new Intent
				("com.privinor.ostnaruto.Audio173631.PlaylistManager.action.EXPAND",
						null,
						getApplicationContext(),
						Audio173631_PlaylistManager.class);
		// The builder gets no resource arrays here. The resulting playlist only carries the key,
		// modes and owner, and is published to the manager, which fills it from the array ids in
		// the intent.
		builder = new PlaylistBuilder(this);
		// The same key as onCreate's direct build, so both paths describe one playlist.
		builder.storageKey =
				"Audio173631/playlist_647357_652434_173631";
		builder.expandMode
				= ExpandMode.AUTOMATIC;
		builder.shuffleMode =
				getShuffleMode();
		builder.repeatMode =
				getRepeatMode();
		builder.ownerClassName =
				getClass().getName();
		Audio173631_PlaylistManager.setCurrentPlaylist
				(builder.build());
		listIntent.putExtra
				("com.privinor.ostnaruto.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audio173631_track_files);
		listIntent.putExtra
				("com.privinor.ostnaruto.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audio173631_track_titles);
		listIntent.putExtra
				("com.privinor.ostnaruto.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio173631_track_descriptions);
		listIntent.putExtra
				("com.privinor.ostnaruto.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio173631_track_types);
		listIntent.putExtra
				("com.privinor.ostnaruto.PlaylistManager.extra.FILENAME",
						"Audio173631_playlist.json");
		// The manager saves the expanded list to the JSON file itself, which is why the
		// PLAYLIST_EXPANDED handler does not call savePlaylist. The result arrives as
		// PLAYLIST_EXPANDED or ERROR, and both end the spinner started here.
		listIntent.putExtra
				("com.privinor.ostnaruto.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						true);
		startService(listIntent);
		startRefreshProgress();
	}

	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById
					(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}

	}

	/**
	 * The adapter is created once, with this activity as its click and context menu listener;
	 * later calls swap in the current playlist. The scroll position saved by savePlaylistState is
	 * restored next.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter;

				adapter = new PlaylistAdapter
						(this, this, this, playlist, R.layout.audio_list_row_audio173631);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter;

				adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs;

			prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index;

				index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			// A pending start plays the first track when the service is stopped, or paused on a
			// different list. The flag is cleared only once a service is bound, so a start
			// requested before binding waits for onServiceConnected.
			if (pendingStart == true) {
				if (playlist != null) {
					if (audioService != null) {
						boolean sameSongs;

						sameSongs = playlist.isSamePlaylist(audioService.getPlaylist());
						if ((audioService.isStopped() == true) ||
								((audioService.isPaused() == true) &&
										(sameSongs == false))) {
							playTrackAt(0);
						}
						pendingStart = false;
					}
				}
			}
		}
	}

	private RepeatMode getRepeatMode() {
		RepeatMode mode;

		mode = null;
		SharedPreferences prefs;

		prefs = getSharedPreferences
				("com.privinor.ostnaruto.AudioActivity", MODE_PRIVATE);
		// valueOf never returns null, so whenever preferences exist the fallbacks below are
		// skipped; with nothing stored the default name gives OFF. A stored name that matches no
		// constant makes valueOf throw.
		if (prefs != null) {
			// Always trumps the playlist
			mode = RepeatMode.valueOf(prefs.getString
					("REPEAT_MODE",
							RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode mode;

		mode = null;
		SharedPreferences prefs;

		prefs = getSharedPreferences
				("com.privinor.ostnaruto.AudioActivity", MODE_PRIVATE);
		// Same order as getRepeatMode: the stored PLAYLIST_MODE wins, with SEQUENTIAL as the
		// default.
		if (prefs != null) {
			// Always trumps the playlist
			mode = ShuffleMode.valueOf(prefs.getString
					("PLAYLIST_MODE",
							ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, together with the
	 * playlist's playback state and current track. These go in the activity's own preferences, not
	 * the shared mode file. Runs in onPause and before a refresh, so refreshPlaylistView can
	 * scroll back.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int completelyVisiblePosition;

			completelyVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (completelyVisiblePosition == RecyclerView.NO_POSITION) {
				completelyVisiblePosition = 0;
			}
			SharedPreferences prefs;

			prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor;

				editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", completelyVisiblePosition);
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
	 * False whenever either the service or the playlist is missing, so callers that get true may
	 * use audioService without a null check.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean same;

		same = false;
		if (audioService != null) {
			if (playlist != null) {
				same = playlist.isSamePlaylist(audioService.getPlaylist());
			}
		}
		return same;
	}

	private boolean canWriteSettings() {
		boolean canWrite;

		canWrite = true;
		// Below API level 23 the setting is not checked and writing is assumed allowed.
		if (android.os.Build.VERSION
				.SDK_INT >= 23) {
			canWrite =
					android.provider.Settings
							.System
							.canWrite(this);
		}
		return canWrite;
	}

	private boolean hasPhoneRadio() {
		boolean hasPhone;
		TelephonyManager manager;

		hasPhone = false;
		manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service is treated as having a phone; otherwise any phone type other
		// than PHONE_TYPE_NONE counts.
		if (manager == null) {
			hasPhone = true;
		}
		if (manager != null) {
			if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {

				hasPhone = true;
			}
		}
		return hasPhone;
	}

	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem,
					R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again on every call, since onStop clears it. The bar is enabled only
	 * while the service is playing this playlist, and then takes the service's duration, position
	 * and title. A position or duration of -1 shows 0:00. Each call installs a fresh seek listener
	 * and syncs the play and pause buttons.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) &&
					(isPlayingCurrentPlaylist() == true)) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()
						== true) {
					seekBar.setMax
							(audioService
									.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int position;
					int duration;

					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress
								(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress
								(0);
						setCurrentTimeText("0:00");
					}
					duration = audioService.getDuration();
					if (duration != -1) {

						setTotalTimeText
								(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// While playing, the progressUpdater chain is started one second later and
					// keeps reposting itself.
					if (audioService.isPlaying() == true) {
						seekBar.postDelayed
								(progressUpdater, 1000);
					}
				} else {

					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged
							(SeekBar seekBar,
							 int progress,
							 boolean fromUser) {
						// Only user changes move the player position.
						if (fromUser == true) {
							if (audioService
									!= null) {
								// Dragging moves the player only while the service is playing this
								// list, but the time text follows the thumb either way.
								if (isPlayingCurrentPlaylist()
										== true) {
									audioService.seekTo
											(progress);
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
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The playlist is published through the manager's static setter before the SAVE intent,
	 * because the manager saves that published instance to the same JSON file loadPlaylist reads.
	 */
	private void savePlaylist() {
		Intent intent;

		intent = new Intent
				("com.privinor.ostnaruto.Audio173631.PlaylistManager.action.SAVE",
						null,
						this,
						Audio173631_PlaylistManager.class);
		intent.putExtra
				("com.privinor.ostnaruto.PlaylistManager.extra.FILENAME",
						"Audio173631_playlist.json");
		Audio173631_PlaylistManager.setCurrentPlaylist
				(playlist);
		startService(intent);
	}

	/**
	 * Callers assign the playlist field to newPlaylist before calling, so both names refer to one
	 * list. When the service's list is unequal but is the same playlist, the new list's current
	 * index is moved to the service's current track, and the service receives newPlaylist with the
	 * service's playback state.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) &&
				(newPlaylist != null)) {
			Playlist audioServicePlaylist;

			audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.prepareComparison();
				if (audioServicePlaylist.isEqualTo(playlist) == false) {
					int index;

					if (audioServicePlaylist.isSamePlaylist(newPlaylist) == false) {
						// A service playing a different playlist keeps it; this early return skips
						// the setPlaylist call below.
						return;
					}
					// Find the service's current track in the new playlist.
					index = audioServicePlaylist.getCurrentIndex();
					// For example, the service's index is 3 but item 3 is not its current item,
					// because the list was reordered. The current item is then looked up in the
					// new list, first as an item and then by uri; if it is found at 5, the new
					// list's current index becomes 5.
					if ((index == -1) ||
							(AudioItem.areSame(audioServicePlaylist.getItem(index),
									audioService.getCurrentItem()) == false)) {
						AudioItem currentItem;

						currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// isValidIndex filters out -1, so newPlaylist keeps its current index when the
					// playing track is not in it.
					if (newPlaylist.isValidIndex(index) == true) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playlistIndex = 0;
		}
	}

	/**
	 * Each run flips the time view; blinkVisible starts false, so the first run hides the time and
	 * the next one shows it again.
	 */
	private Runnable blinkUpdater =
			new Runnable() {
				@Override
				public void run() {
					if ((currentTimeView
							!= null)) {


						// Toggle the current time's visibility.
						if (blinkVisible == true) {
							currentTimeView.setVisibility
									(View.VISIBLE);
						} else {
							currentTimeView.setVisibility
									(View.INVISIBLE);
						}
						blinkVisible = !blinkVisible;
					}
				}
			};
	/**
	 * Field initializers run in textual order, so blinkUpdater must stay declared above this line;
	 * otherwise BlinkTimer would receive null.
	 */
	private BlinkTimer
			blinker =
			new BlinkTimer(blinkUpdater);
	/**
	 * Copies the player position into the bar and time text, then reposts itself after 1000 ms
	 * while the service is playing. The chain ends when playback stops or when onStop has cleared
	 * seekBar.
	 */
	private Runnable progressUpdater =
			new Runnable() {
				@Override
				public void run() {
					if (audioService != null) {
						if (seekBar != null) {

							int position;

							position = audioService.getPosition();
							if (position != -1) {
								seekBar.setProgress
										(position);
								setCurrentTimeText
										(TimeFormatter.format(position));
							} else {
								seekBar.setProgress
										(position);
								setCurrentTimeText("0:00");
							}
							if (audioService.isPlaying() == true) {
								seekBar.postDelayed
										(progressUpdater, 1000);
							}
						}
					}
				}
			};

	@Override
	public final void onTrackSelected(int index) {
		// Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
		if (index >= 0) {
			playTrackAt(index);
		}
	}

	/**
	 * Every entry uses the track index as its item id and the action as its group id, which
	 * onContextItemSelected reads back. Sound options depend on their allowed flags, and the
	 * ringtone option also needs a phone radio. Download options appear only for cacheable items
	 * that are not live streams.
	 */
	@Override
	public final void onCreateTrackContextMenu
			(ContextMenu menu,
			 int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index) == true) {
				AudioItem item;

				item = playlist.getItem
						(index);
				if (item != null) {
					menu.setHeaderTitle
							(item.title);

					menu.add
							(MENU_GROUP_TRACK_INFO,
									index,
									0,
									R.string.audio_context_menu_track_info);

				} else {
					menu.setHeaderTitle
							(R.string.audio_context_menu_title);
				}
				if (ringtoneAllowed == true) {
					if (hasPhoneRadio() == true) {
						menu.add
								(MENU_GROUP_SET_RINGTONE,
										index,
										0,
										R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationSoundAllowed == true) {

					menu.add
							(MENU_GROUP_SET_NOTIFICATION_SOUND,
									index,
									0,
									R.string.audio_context_menu_notification_sound);
				}
				if (alarmSoundAllowed == true) {

					menu.add
							(MENU_GROUP_SET_ALARM_SOUND,
									index,
									0,
									R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed == true) {
					menu.add
							(MENU_GROUP_SHARE,
									index,
									0,
									R.string.audio_context_menu_share);
				}
				if ((item != null) &&
						(item.isCacheable() == true) &&
						(item.source.isLiveStream() == false)) {
					menu.add
							(MENU_GROUP_ITEM_CACHE,
									index,
									0,
									R.string.audio_context_menu_download);
					menu.add
							(MENU_GROUP_ITEM_CANCEL_DOWNLOAD,
									index,
									0,
									R.string.audio_context_menu_cancel_download);
					menu.add
							(MENU_GROUP_CLEAR_CACHE,
									index,
									0,
									R.string.audio_context_menu_delete_download);
				}
			}
		}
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray
				(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable
				(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult
			(int requestCode,
			 int resultCode,
			 Intent data) {
		// 50 is the request code that requestSettingsPermission uses. If writing is now allowed
		// and a request is pending, the storage permission step runs next; otherwise the pending
		// request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()
					== true) {
				if (pendingPermissionRequest != -1) {
					if (pendingPermissionIndex != -1) {

						requestRingtonePermission
								(pendingPermissionRequest,
										pendingPermissionIndex);
					}
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionIndex = -1;
			}
		}
		super.onActivityResult(requestCode,
				resultCode,
				data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id;

			id = view.getId();
			// Play hands the service this whole playlist and names the playlist's current index,
			// or 0 without a playlist; pause and stop only send the service's own actions.
			if (id == R.id.play) {
				if (audioService != null) {
					Intent audioIntent;

					audioService.setPlaylist(playlist);
					audioService.playlistIndex = 0;
					audioIntent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					audioIntent.putExtra
							("com.privinor.ostnaruto.extra.TRACK_INDEX",
									(playlist != null) ? playlist.getCurrentIndex() : 0);
					audioIntent.putExtra
							("com.privinor.ostnaruto.extra.PLAYER_TYPE",
									0);
					startService(audioIntent);
				}
			} else if (id == R.id.pause) {

				if (audioService != null) {
					startService(new Intent
							(audioService.getPauseAction(),
									null,
									this,
									audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {

					startService(new Intent
							(audioService.getStopAction(),
									null,
									this,
									audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service is playing this list, the service moves to the previous track,
				// and isPlayingCurrentPlaylist guarantees audioService is set. Otherwise only this
				// list's current index moves and the rows are redrawn, with no playback.
				if (isPlayingCurrentPlaylist() ==
						true) {
					startService(new Intent
							(audioService.getPreviousAction(),
									null, this,
									audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter;

						adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist() ==
						true) {

					startService(new Intent
							(audioService.getNextAction(),
									null, this,
									audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter;

						adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}

					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				ShuffleMode mode;

				mode = getShuffleMode();
				if (mode ==
						ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE,
							getString
									(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL,
							getString
									(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode mode;

				mode = getRepeatMode();
				// Each tap advances the repeat mode one step in the cycle OFF, ONE_TRACK,
				// ALL_TRACKS, back to OFF, with a toast naming the new mode.
				switch (mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK,
								getString
										(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS,
								getString
										(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF,
								getString
										(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		int index;

		handled = false;
		// The item id is the track index and the group id the action, as set in
		// onCreateTrackContextMenu; NO_POSITION and unknown groups fall through to the base class.
		index = item.getItemId();
		if (index != RecyclerView.NO_POSITION) {
			int groupId;

			groupId = item.getGroupId();
			switch (groupId) {
				case MENU_GROUP_SET_ALARM_SOUND:
					// Types 3, 2 and 1 match the switch in requestRingtonePermission. When
					// settings can be written, the storage permission step comes next; otherwise
					// the settings screen comes first, and onActivityResult resumes from there.
					if (alarmSoundAllowed == true) {
						if (canWriteSettings()
								== true) {
							requestRingtonePermission(3,
									index);
						} else {
							requestSettingsPermission(3,
									index);
						}
					}
					handled = true;
					break;
				case MENU_GROUP_SET_NOTIFICATION_SOUND:
					if (notificationSoundAllowed
							== true) {
						if (canWriteSettings() ==
								true) {
							requestRingtonePermission(2,
									index);
						} else {
							requestSettingsPermission(2,
									index);
						}
					}
					handled = true;
					break;
				case MENU_GROUP_SET_RINGTONE:
					if (ringtoneAllowed == true) {
						if (canWriteSettings() ==
								true) {
							requestRingtonePermission(1,
									index);
						} else {
							requestSettingsPermission(1,
									index);
						}
					}
					handled = true;
					break;
				case MENU_GROUP_SHARE:
					if (shareAllowed == true) {
						Intent intent;

						intent = null;
						if (playlist !=
								null) {
							AudioItem audioItem;

							audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String trackName;

								// The share text has the same format as the options menu share; an
								// empty result falls back to the app's name.
								trackName = buildNowPlayingText(audioItem);
								if (trackName.length() == 0) {

									trackName =
											getString(R.string.listening_to,
													AppUtils.getAppName(this, playerTypeId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra
										(Intent.EXTRA_TEXT, trackName);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG)
										.show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG)
									.show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					handled = true;
					break;
				case MENU_GROUP_ITEM_CACHE_AND_PLAY:
					if (playlist != null) {
						AudioItem audioItem;

						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioItem.isCacheable() == true) {
								if (audioItem.source.isLiveStream() == false) {
									// A bound cache service is called directly; otherwise a
									// DOWNLOAD intent starts it with AUTOPLAY true, and the direct
									// call's last argument is true as well.
									if (cacheService != null) {
										cacheService.download(audioItem.uri, false, true);
									} else {
										Intent intent;

										intent = new Intent
												("com.privinor.ostnaruto.AudioCache.action.DOWNLOAD",
														null,
														getApplicationContext(),
														AudioCacheService.class);
										intent.putExtra
												("com.privinor.ostnaruto.extra.FROM_URI",
														audioItem.uri);
										intent.putExtra
												("com.privinor.ostnaruto.extra.AUTOPLAY",
														true);
										startService(intent);
									}
								}
							}
						}
					}
					handled = true;
					break;
				case MENU_GROUP_ITEM_CACHE:
					if (playlist != null) {
						AudioItem audioItem;

						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioItem.isCacheable() == true) {
								if (audioItem.source.isLiveStream() == false) {
									if (cacheService != null) {
										cacheService.download(audioItem.uri, false, false);
									} else {
										Intent intent;

										intent = new Intent
												("com.privinor.ostnaruto.AudioCache.action.DOWNLOAD",
														null,
														getApplicationContext(),
														AudioCacheService.class);
										intent.putExtra
												("com.privinor.ostnaruto.extra.FROM_URI",
														audioItem.uri);
										intent.putExtra
												("com.privinor.ostnaruto.extra.AUTOPLAY",
														false);
										startService(intent);
									}
								}
							}
						}
					}
					handled = true;
					break;
				case MENU_GROUP_ITEM_CANCEL_DOWNLOAD:
					if (playlist != null) {
						// Cancelling needs the bound cache service; unlike the download actions,
						// no intent is sent when it is missing.
						if (cacheService != null) {
							AudioItem audioItem;

							audioItem = playlist.getItem(index);
							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					handled = true;
					break;
				case MENU_GROUP_ITEM_PLAY:
					playTrackAt(index);
					handled = true;
					break;
				case MENU_GROUP_ITEM_PLAY_DOWNLOADED:
					playTrackAt(index);
					handled = true;
					break;
				case MENU_GROUP_ITEM_PAUSE:
					if (audioService !=
							null) {
						if (playlist != null) {
							// Only pause a track of the playlist the service is playing.
							boolean samePlaylist;

							samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
							// Pause and stop act only when the service is playing this playlist
							// and the index is playable. The intents name no track, so the service
							// acts on its current one.
							if ((samePlaylist == true) &&
									(playlist.isPlayable(index) == true)) {

								audioService.playlistIndex = 0;
								audioService.setAutoPlay(false);
								startService(new Intent
										(audioService.getPauseAction(),
												null, this, audioService.getClass()));
							}

						}
					}
					handled = true;
					break;
				case MENU_GROUP_ITEM_STOP:
					if (audioService !=
							null) {
						if (playlist != null) {
							// Only stop a track of the playlist the service is playing.
							boolean samePlaylist;

							samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
							if ((samePlaylist == true) &&
									(playlist.isPlayable(index) == true)) {

								audioService.playlistIndex = 0;
								audioService.setAutoPlay(false);
								startService(new Intent
										(audioService.getStopAction(),
												null, this, audioService.getClass()));
							}

						}
					}
					handled = true;
					break;
				case MENU_GROUP_ITEM_RESET:
					if (audioService !=
							null) {
						if (playlist != null) {
							boolean changed;
							boolean samePlaylist;

							changed = false;
							samePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()))
									&& (playlist.isPlayable(index) == true);
							// For the list being played, the player seeks to 0 and the stored
							// progress is reset. For another list, only the stored progress is
							// reset, which needs the cache service, and the rows are redrawn only
							// when something changed.
							if (samePlaylist == true) {

								audioService.playlistIndex = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo
										(0);
								changed = true;
								if (cacheService
										!= null) {
									cacheService.setProgress(playlist.getUri(index), 0);
								}
							} else {
								if (cacheService != null) {
									cacheService.setProgress(playlist.getUri(index), 0);
									changed = true;
								}
							}
							if (changed == true) {
								RecyclerView.Adapter adapter;

								adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					handled = true;
					break;
				case MENU_GROUP_CLEAR_CACHE:
					if (playlist != null) {
						AudioItem audioItem;

						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteFile(audioItem.uri);
							} else {
								Intent intent;

								intent = new Intent
										("com.privinor.ostnaruto.AudioCache.action.DELETE",
												null,
												getApplicationContext(),
												AudioCacheService.class);
								intent.putExtra
										("com.privinor.ostnaruto.extra.FROM_URI",
												audioItem.uri);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				case MENU_GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem;

						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							boolean isLiveStream;

							isLiveStream = audioItem.source.isLiveStream();
							// The item is stored before showDialog, because onPrepareDialog for
							// the progress dialog reads it to start the fetch.
							gettingTrackInfoItem = audioItem;
							showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
						}
					}
					handled = true;
					break;
			}
		}
		if (handled == false) {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle
				(R.string.Audio173631_activity_title);
		ViewStub stub;

		stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id its layout gives it.
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById
					(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById
					(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton;

		prevButton = (ImageButton) findViewById
				(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton;

		nextButton = (ImageButton) findViewById
				(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton;

		shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton;

		repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// The view is used without a null check here and in the receivers and click handlers, so
		// the audio_main layout must contain R.id.recycler.
		recyclerView =
				(RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager =
				new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (playerTypeId == -1) {
			playerTypeId = AppUtils.getThemeIndex
					(this);
		}
		boolean isTrackInfoVisible;

		isTrackInfoVisible = false;
		if (savedInstanceState !=
				null) {
			showingTrackInfo =
					savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadStreamUri =
					savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {

				isTrackInfoVisible = true;
			}
			trackTitle =
					savedInstanceState.getString("TrackInfoTitle");
			trackAlbum =
					savedInstanceState.getString("TrackInfoAlbum");
			trackArtist =
					savedInstanceState.getString("TrackInfoArtist");
			trackYear =
					savedInstanceState.getString("TrackInfoYear");
			trackShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription =
					savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText =
					savedInstanceState.getString("StatusText");
			if (statusText != null) {

				setTrackTitle(statusText);
			}
			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingStart = false;
		// While the manager is already loading or expanding, no new request is sent; its broadcast
		// delivers the playlist, and a running expansion only restores the spinner.
		if (Audio173631_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable =
					Playlist.needsExpansion(this,
							R.array.Audio173631_track_types, R.array.Audio173631_track_files);

			if (playlistExpandable == true) {
				needRefreshAction = true;
				if ((isTrackInfoVisible == false) &&
						(showingTrackInfo
								== false)) {
					// A maximum age of 86400000 ms is used normally, and 0 when a track info
					// dialog is being shown again after recreation.
					loadPlaylist(86400000L);
				} else {
					loadPlaylist(0);
				}
			} else {
				PlaylistBuilder builder;

				// Tracks that need no expansion are built straight from the four resource arrays,
				// with the stored modes and the same storage key as expandPlaylist.
				builder = new PlaylistBuilder(this);
				builder.storageKey =
						"Audio173631/playlist_647357_652434_173631";
				builder = builder.withResources(this,
								R.array.Audio173631_track_files,
								R.array.Audio173631_track_titles,
								R.array.Audio173631_track_descriptions,
								R.array.Audio173631_track_types);
				builder.expandMode
						= ExpandMode.AUTOMATIC;
				builder.shuffleMode =
						getShuffleMode();
				builder.repeatMode =
						getRepeatMode();
				builder.ownerClassName =
						getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.needsExpansion(this,
						R.array.Audio173631_track_types, R.array.Audio173631_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio173631_PlaylistManager.isExpanding(this) == true) {
				startRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager manager;
		Display display;

		manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		if (manager != null) {
			display = manager.getDefaultDisplay();
			if (display != null) {
				displayRotation = display.getRotation();
			}
		}
		this.applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		dialog = null;
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				AlertDialog.Builder
						builder;

				// The view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate
						(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder
						(this);
				builder.a();
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog,
											  int which) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {

						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			case TRACK_INFO_PROGRESS_DIALOG_ID:
				final ProgressDialog progressDialog;

				progressDialog =
						new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString
						(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling while a fetch runs cancels the task and removes the dialog, so the
				// next showDialog builds it again and its onPrepareDialog starts a new fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {

							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater;
		MenuItem menuItem;

		menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is always shown as an action when visible; otherwise it is removed. The refresh
		// item is kept only when needRefreshAction is set, and a spinner requested before the menu
		// existed is started now.
		if (shareMenuVisible == true) {
			menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction
							(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}

			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction == true) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady == true) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the fetch task and service reference are dropped here; unbinding and unregistering
		// already happen in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		handled = false;
		switch (item.getItemId()) {
			case R.id.share:
				String trackName;

				trackName = "";
				// A bound service with a track supplies the title, unless it is the no_track text,
				// with its uri appended when showUri is true. Otherwise the playlist's current
				// item, when it has one, is formatted by buildNowPlayingText, and an empty result
				// falls back to the app's name.
				if ((audioService != null) &&
						(audioService.hasTrack() == true)) {
					String title;

					title = audioService.getTrackTitle();
					if (title != null) {
						if (title.length() > 0) {
							if (title.equals(getString(R.string.no_track))
									==
											false) {
								trackName = getString(R.string.listening_to, title);
							}
						}
					}
					AudioItem currentItem;

					currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.showUri() == true) {
							if (trackName.length() > 0) {
								trackName += " ";
							}
							trackName += currentItem.uri;
						}
					}
				} else {
					if (playlist != null) {
						if (playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {

							AudioItem currentItem;

							currentItem =
									playlist.getCurrentItem();
							trackName = buildNowPlayingText(currentItem);
						}
					}
				}
				if (trackName.length() == 0) {
					trackName =
							getString
									(R.string.listening_to,
											AppUtils.getAppName(this, playerTypeId));
				}
				Intent extraIntent;

				extraIntent = new Intent
						(Intent.ACTION_SEND);
				extraIntent.setType("text/plain");
				extraIntent.putExtra
						(Intent.EXTRA_TEXT, trackName);
				startActivity(extraIntent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService !=
						null) {

					startService(new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first so the rebuilt list can scroll back to it in
				// refreshPlaylistView.
				savePlaylistState();
				expandPlaylist();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// The repeat items are handled only when a playlist exists; otherwise the base
				// class receives them.
				if (playlist != null) {

					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {

					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {

					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		return handled ||
				super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog
			(int id,
			 Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG_ID) {
			// The title falls back to track_has_no_title. Each of artist, album, year, stream
			// details and description shows its heading, line and text only when the value is
			// non-empty and hides all three otherwise.
			if (showingTrackInfo == true) {
				if (trackInfoView != null) {
					TextView textView;
					View extraView;
					TextView extraTextView;

					textView = (TextView)
							trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if ((trackTitle != null) &&
								(trackTitle.length() > 0)) {
							textView.setText(trackTitle);
						} else {
							textView.setText
									(getString
											(R.string.track_has_no_title));
						}
					}
					View extraView2;

					extraView = trackInfoView.findViewById(R.id.artist_heading);
					extraView2 = trackInfoView.findViewById
							(R.id.artist_line);
					extraTextView = (TextView)
							trackInfoView.findViewById(R.id.artist_text);

					if ((trackArtist != null) &&
							(trackArtist.length() > 0)) {
						if (extraView != null) {
							extraView.setVisibility(View.VISIBLE);
						}
						if (extraView2 != null) {
							extraView2.setVisibility(View.VISIBLE);
						}
						if (extraTextView != null) {
							extraTextView.setText(trackArtist);
							extraTextView.setVisibility(View.VISIBLE);
						}

					} else {
						if (extraView != null) {
							extraView.setVisibility(View.GONE);
						}
						if (extraView2 != null) {
							extraView2.setVisibility(View.GONE);
						}
						if (extraTextView != null) {
							extraTextView.setVisibility(View.GONE);
						}

					}
					extraView = trackInfoView.findViewById(R.id.album_heading);
					extraView2 = trackInfoView.findViewById
							(R.id.album_line);
					extraTextView = (TextView)
							trackInfoView.findViewById(R.id.album_text);

					if ((trackAlbum != null) &&
							(trackAlbum.length() > 0)) {
						if (extraView != null) {
							extraView.setVisibility(View.VISIBLE);
						}
						if (extraView2 != null) {
							extraView2.setVisibility(View.VISIBLE);
						}
						if (extraTextView != null) {
							extraTextView.setText(trackAlbum);
							extraTextView.setVisibility(View.VISIBLE);
						}

					} else {
						if (extraView != null) {
							extraView.setVisibility(View.GONE);
						}
						if (extraView2 != null) {
							extraView2.setVisibility(View.GONE);
						}
						if (extraTextView != null) {
							extraTextView.setVisibility(View.GONE);
						}

					}
					extraView = trackInfoView.findViewById(R.id.year_heading);
					extraView2 = trackInfoView.findViewById
							(R.id.year_line);
					extraTextView = (TextView)
							trackInfoView.findViewById(R.id.year_text);

					if ((trackYear != null) &&
							(trackYear.length() > 0)) {
						if (extraView != null) {
							extraView.setVisibility(View.VISIBLE);
						}
						if (extraView2 != null) {
							extraView2.setVisibility(View.VISIBLE);
						}
						if (extraTextView != null) {
							extraTextView.setText(trackYear);
							extraTextView.setVisibility(View.VISIBLE);
						}

					} else {
						if (extraView != null) {
							extraView.setVisibility(View.GONE);
						}
						if (extraView2 != null) {
							extraView2.setVisibility(View.GONE);
						}
						if (extraTextView != null) {
							extraTextView.setVisibility(View.GONE);
						}

					}
					extraView =
							trackInfoView.findViewById(R.id.shoutcast_heading);
					extraView2 =
							trackInfoView.
									findViewById(R.id.shoutcast_line);
					extraTextView = (TextView)
							trackInfoView.findViewById
									(R.id.shoutcast_text);

					if ((trackShoutcast != null) &&
							(trackShoutcast.length() >
									0)) {

						if (extraView != null) {
							extraView.setVisibility(View.VISIBLE);
						}
						if (extraView2 != null) {
							extraView2.setVisibility(View.VISIBLE);
						}
						if (extraTextView != null) {

							extraTextView.setText(trackShoutcast);
							extraTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (extraView != null) {
							extraView.setVisibility(View.GONE);
						}
						if (extraView2 != null) {
							extraView2.setVisibility(View.GONE);
						}
						if (extraTextView != null) {

							extraTextView.setVisibility(View.GONE);
						}
					}
					extraView =
							trackInfoView.findViewById(R.id.description_heading);
					extraView2 =
							trackInfoView.
									findViewById(R.id.description_line);
					extraTextView = (TextView)
							trackInfoView.findViewById
									(R.id.description_text);

					if ((trackDescription
							!= null) &&
							(trackDescription.length() >
									0)) {

						if (extraView != null) {
							extraView.setVisibility(View.VISIBLE);
						}
						if (extraView2 != null) {
							extraView2.setVisibility(View.VISIBLE);
						}
						if (extraTextView != null) {
							ScrollView scrollView;

							extraTextView.setText
									(trackDescription);
							extraTextView.setVisibility(View.VISIBLE);
							scrollView = (ScrollView)
									trackInfoView.findViewById(R.id.scrollview);
							if (scrollView !=
									null) {

								// The scroll is posted so it runs after the description text has
								// been laid out.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (extraView != null) {
							extraView.setVisibility(View.GONE);
						}
						if (extraView2 != null) {
							extraView2.setVisibility(View.GONE);
						}
						if (extraTextView != null) {

							extraTextView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
			// The fetch depends on the item's kind. A live stream uses MetadataFetchTask unless
			// its uri last failed, in which case empty metadata is shown at once. An asset reads
			// its metadata from an asset file descriptor, and anything else uses FileMetadataTask
			// on the uri.
			if (gettingTrackInfoItem != null) {
				final
				AudioItem
						item;

				item = gettingTrackInfoItem;
				if (item.source.isLiveStream() ==
						true) {
					// Skip fetching again for a stream that just failed.
					if (isNewStreamUri(item.uri)) {
						MetadataFetchTask task;

						gettingTrackInfoItem = item;
						task = new MetadataFetchTask
								(new Audio173631_TrackInfoFetchCallback(this, item));
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo
								(item, StreamMetadata
										.empty());
					}

				} else {
					gettingTrackInfoItem = item;
					TrackInfoListener
							listener;

					listener = new Audio173631_TrackInfoDialogListener(this, item);
					if (item.isAsset() == true) {
						AssetMetadataTask task;

						task = new AssetMetadataTask(listener);
						trackInfoTask = task;
						try {
							AssetFileDescriptor descriptor;
							String path;

							path = item.uri;
							// For example, folder music and uri a.mp3 open music/a.mp3; a null or
							// empty folder opens the uri as it is.
							if ((playlist != null) && (playlist.folder != null) &&
									("".equals(playlist.folder) == false)) {
								path = playlist.folder + "/" + path;
							}
							descriptor =
									getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[]{descriptor});
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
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
						FileMetadataTask task;

						task = new FileMetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// With nothing to fetch, the progress dialog is removed through the handler, after
				// this prepare call returns.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog
									(TRACK_INFO_PROGRESS_DIALOG_ID);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;

		// The submenu item matching the stored mode is checked, so the menu reflects the
		// preference and not a playlist's own value.
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu;

			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				menuItem = subMenu.findItem
						((getShuffleMode() ==
								ShuffleMode.SEQUENTIAL) ?
								R.id.shuffle_mode_off :
								R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu;

			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int itemId;
				RepeatMode mode;

				itemId = 0;
				mode = getRepeatMode();
				switch (mode) {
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
				}
				menuItem = subMenu.findItem(itemId);
				if (menuItem !=
						null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult
			(int requestCode,
			 String permissions[],
			 int[] grantResults) {
		// Request codes 1 to 3 come from requestRingtonePermission; a grant sets the sound for the
		// stored index. The pending state is cleared afterwards for every code, granted or not.
		switch (requestCode) {
			case 3:

				if (grantResults.length >
						0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
			case 2:

				if (grantResults.length >
						0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
			case 1:

				if (grantResults.length >
						0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode,
						permissions,
						grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart: an EXPANDED status re-runs the
		// expansion, and a SAVED status reloads the JSON with the one-day maximum age.
		if (playlistExpandable == true) {
			PlaylistStatus
					status;

			AdManager.resume();
			status = Audio173631_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The keys match those read in onCreate; the dialog's scroll position is captured only
		// while the track info dialog is showing.
		if (gettingTrackInfoItem != null) {

			savedInstanceState.putParcelable("GettingTrackInfo",
					gettingTrackInfoItem);
		}
		savedInstanceState.putString
				("LastBad7Html", lastBadStreamUri);
		savedInstanceState.putBoolean
				("ShowingTrackInfo",
						showingTrackInfo);
		if (showingTrackInfo == true) {
			if (trackInfoView != null) {
				View scrollView;

				scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString
				("TrackInfoTitle",
						trackTitle);
		savedInstanceState.putString
				("TrackInfoAlbum",
						trackAlbum);
		savedInstanceState.putString
				("TrackInfoArtist",
						trackArtist);
		savedInstanceState.putString
				("TrackInfoYear",
						trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString
				("TrackInfoDescription",
						trackDescription);
		savedInstanceState.putBoolean
				("StartProgressWhenActionReady",
						startProgressWhenReady);
		savedInstanceState.putBoolean
				("NeedRefreshAction",
						needRefreshAction);
		savedInstanceState.putBoolean
				("PlaylistIsExpandable",
						playlistExpandable);
		savedInstanceState.putString
				("StatusText",
						statusText);
	}

	@Override
	protected void onStart() {
		Intent audioIntent;

		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// The player is bound with its START action only when neither bound nor pending; the cache
		// service is bound on every start. The three receivers are registered only when their
		// fields are null, which onStop restores.
		if (serviceBound == false) {
			if (bindRequested == false) {
				bindRequested = true;
				audioIntent = new Intent("com.privinor.ostnaruto.audio.action.START",
						null, this, AudioService.class);
				audioIntent.putExtra
						("com.privinor.ostnaruto.extra.PLAYER_TYPE",
								0);
				bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}

		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioServiceReceiver == null) {
			IntentFilter filter;

			filter = new IntentFilter
					("com.privinor.ostnaruto.broadcast.STATE_CHANGED");
			filter.addAction
					("com.privinor.ostnaruto.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction
					("com.privinor.ostnaruto.broadcast.POSITION_CHANGED");
			filter.addAction
					("com.privinor.ostnaruto.broadcast.TRACK_CHANGED");
			filter.addAction
					("com.privinor.ostnaruto.broadcast.ERROR");
			filter.addCategory
					(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver
						(audioServiceReceiver, filter);
			}

		}
		if (ringtoneReceiver == null) {
			IntentFilter filter;

			filter = new IntentFilter
					("com.privinor.ostnaruto.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.privinor.ostnaruto.SetRingtoneService.ERROR");
			filter.addCategory
					(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {

				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter;

			filter = new IntentFilter
					("com.privinor.ostnaruto.Audio173631.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction
					("com.privinor.ostnaruto.Audio173631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction
					("com.privinor.ostnaruto.Audio173631.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction
					("com.privinor.ostnaruto.Audio173631.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction
					("com.privinor.ostnaruto.Audio173631.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver
						(playlistReceiver, filter);
			}
		}
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved only when it comes from the manager and the manager is not already
		// saving or expanding.
		if (playlistExpandable == true) {
			if (Audio173631_PlaylistManager.isSavingOrExpanding
					(this) == false) {

				savePlaylist();
			}
		}
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		// A pending bind is unbound too; bindRequested is reset together with serviceBound so the
		// next onStart binds again.
		if ((serviceBound == true) || (bindRequested == true)) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound == true) {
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
		// Dropping these view references makes the next refreshPlaybackUi look them up again and
		// ends any progressUpdater chain at its seekBar check.
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady
			(int toolbarColor,
			 int secondaryToolbarColor) {
		// A toolbarColor of -1 means no color was found, so the controls keep their background;
		// the theme colors are applied either way.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout layout;

			layout = (LinearLayout)
					findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyThemeColors(secondaryToolbarColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
