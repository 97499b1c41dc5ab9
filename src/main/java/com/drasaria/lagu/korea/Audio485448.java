/*
 * Shows one playlist of audio tracks in a list with player controls (play, pause, previous, next,
 * a seek bar and shuffle and repeat indicators), and drives playback through a bound AudioService
 * and download caching through a bound AudioCacheService. The playlist is either built directly
 * from resource arrays or loaded and expanded by Audio485448_PlaylistManager. The manager hands
 * the result back through a static shared playlist, and its local broadcasts announce when that
 * playlist is ready. onStart binds both services and registers four local broadcast receivers, and
 * onStop unbinds and unregisters them, so all service and broadcast state exists only between
 * those two calls. Shuffle and repeat modes are stored as enum names in SharedPreferences and win
 * over whatever a loaded playlist carries. Row context menus set ringtones, share tracks, show
 * track info dialogs and manage cached downloads.
 */
package com.drasaria.lagu.korea;

import android.Manifest;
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens for clicks on its own control buttons, and also serves as the PlaylistAdapter's item
 * click and context menu listener, so a row tap reaches onItemClick and a long-press menu is built
 * in onCreateItemContextMenu.
 */
public class Audio485448 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean playerEnabled = true;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable passes it
	 * this activity and the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Registered in onStart for the cache STATUS_CHANGE, LOADED and DELETED broadcasts. Every one
	 * of them redraws all rows, whatever the extras say.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The rows show each track's cache state.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			// The adapter is null until refreshAdapter has run, which can happen after the cache
			// service starts broadcasting.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Registered in onStart for the service's STATE_CHANGED, POSITION_CHANGED,
	 * NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR broadcasts, and turns each into updates of
	 * the title, seek bar, time labels and play and pause buttons.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about a playlist other than the one this screen shows are dropped, so the
			// controls only ever reflect this screen's own tracks.
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.drasaria.lagu.korea.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.drasaria.lagu.korea.extra.STATE");
				intent.getIntExtra("com.drasaria.lagu.korea.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold the exact name of a PlaybackState constant, because
				// Enum.valueOf throws on null or on any unknown text.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				// Stopped blanks the title unless it already shows the no-track text, so a stopped
				// player shows neither a stale track name nor a doubled placeholder.
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopTitleBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Preparing already shows the pause button and zeroes the progress, so the
				// controls change before the first position broadcast arrives.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				// Paused shows the play button and starts the blinker, which makes the
				// current-time label flash until playback resumes or stops.
				case Paused:
					updatePlayPauseButtons(false);
					startTitleBlink();
					break;
				// Playing goes through refreshPlaybackUi, which sets the seek bar's maximum to the
				// duration and schedules progressUpdater.
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;
				default:
					break;
				}

				// Rows are redrawn after every state change so the row of the current track can
				// show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.drasaria.lagu.korea.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra is written to the seek bar unchanged, so it must use the same
				// units as the duration that refreshPlaybackUi sets as the maximum.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.drasaria.lagu.korea.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.drasaria.lagu.korea.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.drasaria.lagu.korea.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no-track string. When the service has
				// already stopped, a non-empty text is blanked instead (unless the title already
				// shows no-track), matching the Stopped case so a late text broadcast does not
				// bring back a title.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else {
					boolean isStopped = audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped;
					if (isStopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}

				setTrackTitle(text);
			}
			else if ("com.drasaria.lagu.korea.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.drasaria.lagu.korea.broadcast.ERROR".equals(action)) {
				// A null message leaves the current title in place; any other message replaces it
				// until the next title update.
				String errorMessage = intent.getStringExtra("com.drasaria.lagu.korea.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Handles replies from Audio485448_PlaylistManager. LOADED and EXPANDED both take the
	 * manager's shared playlist, NOT_LOADED falls back to expanding, and only the ERROR_EXPANDING
	 * status is acted on.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// serviceUsingThisPlaylist is computed against the old playlist field before it is
			// replaced. It is true when a service is bound and the service either has no playlist
			// or has one that isSamePlaylist matches to the old one.
			if ("com.drasaria.lagu.korea.Audio485448.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service is using the same playlist
				boolean serviceUsingThisPlaylist = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

				// Keep the repeat and shuffle modes so they can be restored
				Playlist.RepeatMode r = getRepeatMode();
				Playlist.ShuffleMode s = getShuffleMode();

				// The manager delivers its result through a static shared field, not through the
				// intent. A null result skips the whole update, so the screen keeps its previous
				// list.
				Playlist p = Audio485448_PlaylistManager.getSharedPlaylist();
				if (p != null) {
					playlist = p;
					// The modes captured before the swap override whatever the loaded playlist
					// stored, so a reload never changes the user's shuffle or repeat choice.
					playlist.repeatMode = r;
					playlist.shuffleMode = s;

					// syncServicePlaylist runs after the field is reassigned, because it compares
					// the service's list against this.playlist. It moves the current index over to
					// the track the service is actually on.
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					// The loaded list is written back with the restored modes. The EXPANDED branch
					// below skips this call because expandPlaylist passes SAVE_AFTER_EXPANDING to
					// the manager instead.
					savePlaylist();

					if (serviceUsingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					// refreshPlaybackUi does not start the blinker itself, so a paused player
					// needs the explicit check that follows.
					refreshPlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
			}
			else if ("com.drasaria.lagu.korea.Audio485448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be taken, the list is rebuilt from the resource
				// arrays through the manager's EXPAND action, which also shows the refresh
				// spinner.
				expandPlaylist();
			}
			else if ("com.drasaria.lagu.korea.Audio485448.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Whether the service is using the same playlist
				boolean serviceUsingThisPlaylist = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

				// Keep the repeat and shuffle modes so they can be restored
				Playlist.RepeatMode r = getRepeatMode();
				Playlist.ShuffleMode s = getShuffleMode();

				Playlist p = Audio485448_PlaylistManager.getSharedPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = r;
					playlist.shuffleMode = s;

					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();

					if (serviceUsingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// The spinner is hidden even when the shared playlist is null, so a failed
				// expansion cannot leave it spinning.
				hideRefreshAction();
			}
			else if ("com.drasaria.lagu.korea.Audio485448.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.drasaria.lagu.korea.Audio485448.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must be a PlaylistStatus constant name or valueOf throws. Only
				// ERROR_EXPANDING stops the refresh spinner; every other status leaves the UI as
				// it is.
				String statusCode = intent.getStringExtra("com.drasaria.lagu.korea.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.drasaria.lagu.korea.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.drasaria.lagu.korea.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Runs on a background thread and reconciles each playlist item's cache entry with the files
	 * on disk and with the player's state, then redraws the rows if anything changed. The activity
	 * field must be set before execute, because doInBackground reads everything through it.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		Audio485448 activity;

		@Override
		protected Object doInBackground(Object... params) {
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null) {
				// Both flags are read once per run. wifiOnly decides whether a finished entry may
				// stay complete, and cleanup decides whether queued entries start downloading.
				final boolean wifiOnly = ConnectivityPrefs.isStorageAvailable();
				final boolean cleanup = ConnectivityPrefs.isDownloadAllowed();

				// With a bound player the loop also syncs PLAYING, STREAMING and PAUSED marks.
				// Without one, the else branch below only does the file checks.
				if (activity.audioService != null) {
					boolean playerIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// isCurrent is only acted on together with playerIsCurrent, so when the player
					// has a different playlist no row is treated as the playing one.
					AudioItem currentItem = playerIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					for (int index = 0; index < size; index++) {
						// Cancellation is checked per item, so onStop's cancel(true) ends a long
						// loop at the next track.
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(index);
						if (item == null)
							continue;

						String uri = item.uri;

						boolean isCurrent = item.matches(currentItem);

						if (activity.cacheService.contains(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							// A complete entry keeps its flag only when wifiOnly is true and its
							// file still exists. For example, with wifiOnly false every complete
							// entry is marked incomplete and changed becomes true.
							if (cacheItem.complete) {
								if (!(wifiOnly && activity.cachedFileExists(cacheItem.filePath))) {
									activity.cacheService.setComplete(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (wifiOnly && activity.cachedFileExists(cacheItem.filePath)) {
									activity.cacheService.setComplete(uri, true);
								}
								else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							// The state is taken from the CacheItem object fetched above this
							// block, after the complete-flag fixes.
							CacheItem.CacheState state = cacheItem.state;

							// Queued entries start downloading only when cleanup is set and the
							// item is downloadable and not a live stream.
							if (cleanup && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLive()) {
									activity.cacheService.download(item.uri);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// A PLAYING or STREAMING mark left on any row other than the
								// player's current track is turned into STOPPED.
								if (!playerIsCurrent || !isCurrent) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// Check playback state, even if the item is not cached
						if (playerIsCurrent && isCurrent) {
							// The current row is marked STREAMING or PLAYING by how the service
							// plays it, or PAUSED. A current item in any other player state keeps
							// its cache state.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming())
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								else
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								changed = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else {
					// With no player bound, only the complete and downloaded checks run; playback
					// marks are left as they are.
					int size = activity.playlist.size();
					for (int index = 0; index < size; index++) {
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(index);
						if (item == null)
							continue;

						String uri = item.uri;
						if (activity.cacheService.contains(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.complete) {
								if (!(wifiOnly && activity.cachedFileExists(cacheItem.filePath))) {
									activity.cacheService.setComplete(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (wifiOnly && activity.cachedFileExists(cacheItem.filePath)) {
									activity.cacheService.setComplete(uri, true);
								}
								else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}

			// Returned boxed as Boolean and unboxed in onPostExecute.
			return changed;
		}
		@Override
		protected void onCancelled() {
		}
		@Override
		protected void onPostExecute(Object result) {
			// Runs on the main thread. It redraws only when a change was made, the task was not
			// cancelled and the list view still exists.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	/**
	 * Set from the service binder on connection and cleared in onDestroy. Every use checks for
	 * null, because the binder can yield null and binding is asynchronous.
	 */
	private AudioService audioService;
	/**
	 * True between onServiceConnected and onStop or a disconnect. Together with serviceBindPending
	 * it stops onStart and playTrack from binding twice.
	 */
	private boolean serviceBound = false;
	/**
	 * -1 means the app label id has not been looked up yet; onCreate fills it in once.
	 */
	int appLabelId = -1;
	/**
	 * The running metadata fetch. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared once showTrackInfo runs.
	 */
	MetadataTask infoTask;
	/**
	 * The item whose info is being fetched. It is saved in the instance state so a recreated
	 * activity knows a fetch was in progress.
	 */
	AudioItem trackInfoItem;
	/**
	 * When true, the first track starts once both the service and the playlist are ready. It is
	 * cleared after one use and reset in onCreate.
	 */
	private boolean playFirstOnConnect;
	/**
	 * These trackInfo fields hold the texts of the track info dialog. fillTrackInfo fills them,
	 * onPrepareDialog shows them, and they survive recreation through the saved state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	private boolean retainingInstance;
	/**
	 * True while the info content dialog is open; the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * A live stream whose uri equals this value skips the network fetch and shows empty info. It
	 * is declared volatile so a write made on another thread is seen here.
	 */
	volatile String lastBadHtml;

	/**
	 * Result code for the system write-settings screen opened by requestWriteSettingsAndSet.
	 */
	private static final int REQUEST_RINGTONE = 50;
	/**
	 * These three codes serve both as permission request codes and as selectors in
	 * requestSaveAndSet: 1 picks the ringtone type, 2 the notification sound and 3 the alarm
	 * sound.
	 */
	private static final int REQUEST_READ_EXTERNAL_STORAGE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	/**
	 * The action and row waiting on a permission dialog or on the settings screen, with -1 meaning
	 * nothing is pending. Every path that finishes or abandons the request resets both fields.
	 */
	private int permissionRequestCode = -1;
	private int permissionItemIndex = -1;
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	/**
	 * Dialog ids for showDialog, which onCreateDialog and onPrepareDialog switch on.
	 */
	static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	static final int DIALOG_TRACK_INFO_CONTENT = 2;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerKind playerType = PlayerKind.STREAM;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Assumed to exist after onCreate: several methods call getAdapter on it without a null check.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView titleView;
	/**
	 * Mirrors the title text even when the title view is missing, is saved across recreation, and
	 * is compared with the no-track string to decide whether a title may be replaced.
	 */
	private String statusText;
	private int toolbarColor;
	private Toast toast = null;
	/**
	 * Starting colours only; applyThemeColors in onCreate replaces them from the toolbar theme or
	 * from the swatch colour.
	 */
	private int themeColor = -536870913;
	private int tintColor = -536870913;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Keys in the getPrefs store; each holds a mode's enum name as written by applyShuffleMode or
	 * applyRepeatMode.
	 */
	private static final String SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private Playlist playlist;
	/**
	 * The cache service switches to the first file on each connection, and entries from the second
	 * file are merged into it.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	private static final String OLD_AUDIO_CACHE_FILENAME = "Audio485448_cache.dat";
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private CacheSession cacheSession;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set only
	 * for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra. -1 means no auto-play, and it
	 * is reset to -1 once it has been used.
	 */
	private int autoPlayTrack = -1;
	private MenuItem refreshItem;
	private boolean playlistExpandable;
	/**
	 * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
	 * show it later.
	 */
	private boolean startProgressWhenReady;
	private int lastRotation = -1;
	/**
	 * These flags decide which entries onCreateItemContextMenu adds and which context actions
	 * onContextItemSelected carries out.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Phase of the blinker: the next tick shows the current-time label when true and hides it when
	 * false.
	 */
	private boolean titleVisible = false;
	/**
	 * Created on the thread that builds the activity, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Updates the seek bar and the current-time label, then posts itself again one second later
	 * for as long as the service reports playing. It stops by itself once playback pauses or
	 * stops. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null)
				return;

			if (seekBar == null)
				return;

			int position = audioService.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			}
			else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};
	/**
	 * Each tick toggles the visibility of the current-time label (not the title view) to show the
	 * paused state; stopTitleBlink makes the label visible again.
	 */
	private Blinker titleBlinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});
	/**
	 * On connection it stores the service, refreshes the controls and reconciles playlists. If the
	 * service holds no tracks it gets this screen's list. If it holds the same playlist, this
	 * screen adopts the service's own instance, so both share one current index. A different
	 * playlist is left alone.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// audioService may still be null after this line, and each later step checks for that.
			audioService = (AudioService)binder.service.get();

			serviceBound = true;

			refreshPlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startTitleBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setResumeOnStart(false);
				}
				else if (playlist.isSamePlaylist(p)) {
					// From here on, this screen and the service use one Playlist object, so index
					// and mode changes made on either side are seen by both.
					playlist = p;
					audioService.resumePosition = 0;
					audioService.setResumeOnStart(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(p);
				}

				// A pending AutoPlayTrack takes priority over playFirstOnConnect, and both are
				// cleared so a reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnConnect = false;
				}
				else if (playFirstOnConnect) {
					playTrack(0);
					playFirstOnConnect = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};
	private boolean serviceBindPending = false;
	/**
	 * On each connection it points the cache service at AUDIO_CACHE_FILENAME, merges in the
	 * entries of the old file, and starts a fresh CacheSyncTask to bring the rows up to date.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.service.get();

			cacheServiceBound = true;

			cacheService.switchCache(AUDIO_CACHE_FILENAME);
			cacheService.mergeAndDelete(OLD_AUDIO_CACHE_FILENAME);

			// A new task is made for each connection because an AsyncTask can run only once;
			// onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio485448.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheSession = null;
		}
	};
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	/**
	 * A prominent colour of -1 means the swatch has none, so the control bar keeps its colour. The
	 * dark colour becomes the theme colour, and -1 there makes applyThemeColors fall back to the
	 * toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchProminentColor, int swatchDarkColor) {
		if (swatchProminentColor != -1) {
			toolbarColor = swatchProminentColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(swatchDarkColor);
	}
	/**
	 * Stores the pending action first, because the rationale dialog and onRequestPermissionsResult
	 * read these fields rather than the arguments. Without the storage permission it either
	 * explains and then asks, or asks at once, and returns. With the permission it sets the sound
	 * immediately.
	 */
	private void requestSaveAndSet(int requestCode, int itemIndex) {
		permissionRequestCode = requestCode;
		permissionItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
						case DialogInterface.BUTTON_POSITIVE:
							// The system's answer arrives in onRequestPermissionsResult under the
							// stored request code, which then performs the ringtone step.
							ActivityCompat.requestPermissions(Audio485448.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							permissionItemIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						permissionRequestCode = -1;
						permissionItemIndex = -1;
					}
				});
				return;
			}

			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		// Maps the request code to a RingtoneManager type: 1 becomes TYPE_RINGTONE, 2
		// TYPE_NOTIFICATION and 3 TYPE_ALARM. Any other code does nothing.
		switch (requestCode) {
		case REQUEST_READ_EXTERNAL_STORAGE:
			setRingtoneForType(itemIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQUEST_NOTIFICATION:
			setRingtoneForType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQUEST_ALARM:
			setRingtoneForType(itemIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		permissionRequestCode = -1;
		permissionItemIndex = -1;
	}
	private static String eventKey() {
		// Lower-cases "Audio" and appends "_event", so the result is always "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	/**
	 * Asks the manager to load the saved JSON playlist, passing the maximum age as a limit. Its
	 * replies are handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.drasaria.lagu.korea.Audio485448.PlaylistManager.action.LOAD", null, this, Audio485448_PlaylistManager.class);
		intent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME", "Audio485448_playlist.json");
		intent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}
	/**
	 * Builds the info dialog's texts. With real metadata the title becomes the item title, a blank
	 * line and the stream's song title; for example "Song A" and "Now On Air" give "Song A", an
	 * empty line, then "Now On Air". The stats are joined line by line. Artist, album and year are
	 * always cleared, so those sections are hidden.
	 */
	private void fillTrackInfo(AudioItem item, LoadResult info) {
		String detail;
		// LoadResult.empty() is compared by reference, so only that exact object counts as no
		// metadata.
		if (info != null && info != LoadResult.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;

			// A status of 0 reads as offline and any other value as online.
			String onlineStatus = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			String currentListenerCount = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
			String peakListenerCount = getString(R.string.metadata_peak_listeners, info.peakListeners);
			String maxListenerCount = getString(R.string.metadata_max_listeners, info.maxListeners);
			String kilobitsPerSecond = getString(R.string.metadata_bitrate, info.bitrate);
			detail = onlineStatus + separator + currentListenerCount + separator + peakListenerCount + separator + maxListenerCount + separator +
					kilobitsPerSecond;
		}
		else {
			trackInfoTitle = item.title;
			detail = "";
		}
		trackInfoShoutcast = detail;

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	/**
	 * Can be reached from a background callback, so the dialog work is posted to the handler.
	 * infoTask and trackInfoItem are cleared first, so cancelling the progress dialog no longer
	 * has a task to cancel.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult info) {
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed rather than dismissed, so the next request
					// builds it anew and onPrepareDialog starts a fresh fetch.
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_CONTENT);
					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}
	/**
	 * SEQUENTIAL gets the muted tint colour and SHUFFLE the theme colour. Any other value resets
	 * the icon and tint and returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleIndicatorButton != null) {
			// Show that shuffle is on or off
			int shuffleIndicatorColor;
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicatorColor = tintColor;
				break;
			case SHUFFLE:
				shuffleIndicatorColor = themeColor;
				break;
			default:
				shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicatorButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleIndicatorButton.setColorFilter(shuffleIndicatorColor, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Applies the mode to this screen's list and to the player's list, updates the indicator and
	 * stores the mode name with a synchronous commit. The player's list is shuffled only when
	 * hasSameOrder says its order differs from this screen's.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Shuffling happens only when switching to SHUFFLE; turning shuffle off changes the
			// flag but leaves the order as it is.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist playerPlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (playerPlaylist != null) {
			playerPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !playerPlaylist.hasSameOrder(playlist)) {
					playerPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHUFFLE_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	/**
	 * Reuses one Toast instance, so a new message replaces the text of the one already on screen
	 * instead of queueing behind it.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	/**
	 * OFF shows the plain repeat icon in the tint colour, ONE_TRACK the repeat-one icon in the
	 * theme colour, and ALL_TRACKS the plain icon in the theme colour. Any other value resets the
	 * icon and returns.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicatorImage = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatIndicatorImage != null) {
			// Show that repeat is on or off
			int color;
			switch (repeatMode) {
			case OFF:
				repeatIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = tintColor;
				break;
			case ONE_TRACK:
				repeatIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = themeColor;
				break;
			case ALL_TRACKS:
				repeatIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicatorImage.setColorFilter(ScreenUtils.resolveColor(this, R.attr.colorPrimary));
				color = themeColor;
				break;
			default:
				repeatIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicatorImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatIndicatorImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * The service gets the mode through its setter, while this screen's playlist field is written
	 * directly. The indicator and the stored preference follow.
	 */
	private void applyRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	/**
	 * One listener serves both buttons and tells them apart by the button argument. Back or an
	 * outside tap goes to the cancel listener instead, so callers must reset pending state in
	 * both.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener onOkClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, onOkClickListener)
				.setNegativeButton(android.R.string.cancel, onOkClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}
	/**
	 * Builds share text from an item. With no title it uses the uri alone. Otherwise it adds the
	 * non-empty artist, album and year in brackets, and the uri too when it is shareable. For
	 * example, title "Song", artist "A" and year "2001" give "Song (A, 2001)". An empty result
	 * stays empty instead of being wrapped in the listening_to format.
	 */
	private String nowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title == null || title.length() == 0) {
				if (item.uri != null && item.uri.length() > 0)
					nowPlaying = item.uri;
			}
			else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear)
							title += ", " + year;
					}
					else {
						title += year;
					}
					title += ")";
				}

				if (item.hasShareableUrl()) {
					if (title.length() > 0)
						nowPlaying += title + " ";
					nowPlaying += item.uri;
				}
				else {
					nowPlaying = title;
				}
			}
		}

		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}
	/**
	 * Exactly one of the two buttons is visible. Playing counts only when the service is playing
	 * this screen's playlist, so a service busy with another list still shows the play button.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		int visibility;
		boolean isPlaying = playing && isPlayingCurrentPlaylist();

		if (isPlaying) {
			visibility = View.GONE;
		}
		else {
			visibility = View.VISIBLE;
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setVisibility(visibility);
		}

		if (isPlaying) {
			visibility = View.VISIBLE;
		}
		else {
			visibility = View.GONE;
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setVisibility(visibility);
		}
	}
	/**
	 * False for a null or empty name or when no cache service is bound; otherwise the cache
	 * service resolves the path and the file's presence decides.
	 */
	private boolean cachedFileExists(String filename) {
		return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getFilePath(filename)).exists();
	}
	/**
	 * False for a null uri, and also when the uri matches the last failed live stream.
	 */
	private boolean differsFromLastBadHtml(String currentHtml) {
		return currentHtml != null && !currentHtml.equals(lastBadHtml);
	}
	/**
	 * Explains the need, then opens the system write-settings page for this package. The answer
	 * returns to onActivityResult as REQUEST_RINGTONE, which continues with the stored request
	 * code and row.
	 */
	private void requestWriteSettingsAndSet(int requestCode, int itemIndex) {
		permissionRequestCode = requestCode;
		permissionItemIndex = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				switch (i) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.drasaria.lagu.korea"));
					startActivityForResult(intent, REQUEST_RINGTONE);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					permissionRequestCode = -1;
					permissionItemIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		});
	}
	// Hands the loaded playlist to the service, keeping the service's current track when the lists match
	private void syncServicePlaylist(Playlist newList) {
		// Callers assign the field before calling, so this.playlist and newList are the same
		// object at the contentEquals check below.
		if (audioService != null && newList != null) {
			Playlist existingList = audioService.getPlaylist();
			if (existingList != null) {
				Playlist.useStrictCompare();
				// Equal contents skip the index work. A list with different contents that is still
				// the same playlist has its index carried over, and a different playlist returns
				// early so the service keeps its own.
				if (!existingList.contentEquals(playlist)) {
					if (!existingList.isSamePlaylist(newList)) {
						return;
					}
					int index = existingList.getCurrentIndex();
					// When the service's stored index is missing or no longer points at the item
					// it plays, the new list is searched for that item, first by equality and then
					// by uri; -1 leaves the new list's index unchanged.
					if (index == -1
							|| !AudioItem.areSame(existingList.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newList.indexOf(currentItem);
							if (index == -1)
								index = newList.indexOfUri(currentItem.uri);
						}
						else {
							index = -1;
						}
					}

					if (newList.isValidIndex(index))
						newList.setCurrentIndex(index);
				}
				// Copies the live playback state so the reloaded list reports what the player is
				// actually doing.
				newList.playbackState = audioService.getPlaybackState();
			}
			// This step is also reached when the service had no playlist at all.
			audioService.setPlaylist(newList);
			audioService.resumePosition = 0;
		}
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio485448_activity_title);
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	private boolean isPlayingCurrentPlaylist() {
		// True only when a service is bound, this screen has a playlist, and the service holds one
		// that isSamePlaylist matches.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	private SharedPreferences getPrefs() {
		// Mode preferences live in this named file. The list scroll position uses getPreferences,
		// a separate per-activity store.
		return getSharedPreferences("com.drasaria.lagu.korea.AudioActivity", Context.MODE_PRIVATE);
	}
	/**
	 * Defaults to the top row when no position has been saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	/**
	 * Sets this screen's index, hands the whole list to the service and sends the play action with
	 * the index. The item comes from the adapter, so nothing plays before refreshAdapter has run.
	 * Without a bound service it binds with the same intent and returns, and the connection
	 * callback refreshes the controls.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setResumeOnStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.drasaria.lagu.korea.extra.TRACK_INDEX", index);
			startService(intent);

			// Dropping the cached title view makes setTrackTitle look it up again.
			titleView = null;
			if (!serviceBound) {
				serviceBindPending = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}
	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	private void startTitleBlink() {
		if (titleBlinker != null)
			titleBlinker.start();
	}
	private void stopTitleBlink() {
		// The blinker is stopped only while the time view exists, and the label is forced visible
		// again so it cannot stay hidden mid-blink.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	private void setTrackTitle(String text) {
		// The text is stored even when the title view cannot be found, so onSaveInstanceState
		// still saves the latest title.
		statusText = text;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setText(text);
		}
	}
	/**
	 * In order, it inflates the control bar, wires the buttons, sets up the list, restores saved
	 * state, reads the auto-play request, picks the playlist source and applies theme colours. The
	 * buttons can be found only after the stub is inflated.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio485448_activity_title);

		// Replaces the stub with the music_controls layout; if nothing is inflated, the stub is
		// hidden.
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View musicDrawer = stub.inflate();
			if (musicDrawer == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(this);
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);
		ImageButton shuffleMode_indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleMode_indicator != null)
			shuffleMode_indicator.setOnClickListener(this);
		ImageButton repeatMode_indicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatMode_indicator != null)
			repeatMode_indicator.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1)
			appLabelId = AppInfo.getLabelId(this);

		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			// A saved trackInfoItem means a metadata fetch was under way, so the track info is
			// treated as still pending.
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Restores the title both in the view and in statusText.
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstOnConnect = false;
		// With the manager idle, an expandable playlist is loaded from its saved file and a fixed
		// one is built straight from resources. With the manager busy, its reply broadcast
		// delivers the list instead, and the refresh spinner is shown while it expands.
		if (!Audio485448_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio485448_track_types, R.array.Audio485448_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Reload a cached playlist only if it is less than a day old, unless track info is being restored
				long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
				// For example, a fresh start passes 86,400,000 ms (24 hours), while restoring an
				// open or pending info dialog passes 0.
				loadPlaylist(maxAge);
			}
			else {
				// Build and show adapter
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// The same id string that expandPlaylist uses.
				builder.playlistId = "Audio485448/playlist_3";
				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio485448_track_files, R.array.Audio485448_track_titles,
						R.array.Audio485448_track_descriptions, R.array.Audio485448_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();

				refreshAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				// On a fresh start both flags are set from the resource check; after recreation
				// the saved values are kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio485448_track_types, R.array.Audio485448_track_files);
			}
			if (Audio485448_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Routes the hardware volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors read the colours from the toolbar theme.
		applyThemeColors(-1);
	}
	/**
	 * The content dialog keeps its inflated view in trackInfoView, which onPrepareDialog fills and
	 * onSaveInstanceState reads the scroll from. Both ways of closing it clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_TRACK_INFO_CONTENT:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialogInterface, int i) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(
							DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case DIALOG_TRACK_INFO_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Cancelling the progress dialog stops the fetch and removes the dialog, so
					// the next request starts from scratch.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * After the settings page returns, the permission is checked again because the user may not
	 * have granted it. If it was granted, the stored action goes on to the storage-permission
	 * step; otherwise the pending state is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_RINGTONE) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionItemIndex != -1) {
					requestSaveAndSet(permissionRequestCode, permissionItemIndex);
				}
			}
			else {
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Only the first grant result is checked, since each request asks for a single permission. The
	 * pending fields are cleared after any answer.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_READ_EXTERNAL_STORAGE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneForType(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQUEST_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneForType(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQUEST_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneForType(permissionItemIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestCode = -1;
		permissionItemIndex = -1;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items not handled here, and shuffle items, leave consumed false and also reach the
		// superclass.
		boolean consumed = false;
		switch (item.getItemId()) {
		case R.id.share:
			Intent shareIntent = null;
			String title = "";
			// Share text prefers the prepared service's now-playing text plus a shareable uri.
			// Without it, the text comes from this playlist's current item, and the last fallback
			// is "listening to" the app label.
			if (audioService != null && audioService.isPrepared()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					title = getString(R.string.listening_to, trackTitle);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUrl()) {
					title += title.length() > 0 ? " " : "";
					title += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				title = nowPlayingText(playlist.getCurrentItem());
			}
			if (title.length() == 0)
				title = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));

			shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
			startActivity(shareIntent);
			consumed = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			consumed = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first, so refreshAdapter can restore it once the
			// expanded list arrives.
			saveListPosition();
			expandPlaylist();
			eventKey();
			getActivityTitleForAnalytics();
			consumed = true;
			break;
		case R.id.shuffle_mode_on:
			applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.OFF, null);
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
		default:
			consumed = false;
			break;
		}

		if (!consumed) {
			consumed = super.onOptionsItemSelected(item);
		}

		return consumed;
	}
	/**
	 * The item id carries the row index and the group id picks the action. Every handled group
	 * returns true, even when its checks skip the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// An item id of -1 is not a row, so the superclass handles it.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent = null;

		switch (item.getGroupId()) {
		case 1:
			// Setting a sound first needs the write-settings permission, then storage access; each
			// step hands over to the next through the stored request code and row.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestSaveAndSet(REQUEST_READ_EXTERNAL_STORAGE, index);
				}
				else {
					requestWriteSettingsAndSet(REQUEST_READ_EXTERNAL_STORAGE, index);
				}
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestSaveAndSet(REQUEST_NOTIFICATION, index);
				}
				else {
					requestWriteSettingsAndSet(REQUEST_NOTIFICATION, index);
				}
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestSaveAndSet(REQUEST_ALARM, index);
				}
				else {
					requestWriteSettingsAndSet(REQUEST_ALARM, index);
				}
			}
			break;
		case 4:
			if (shareEnabled) {
				// Shares the selected row's text, not the playing track's, and falls back to the
				// app label when the row gives no text.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						// Send an intent to trigger the share functionality
						String title = nowPlayingText(selectedItem);
						if (title.length() == 0)
							title = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		case 6:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null) {
					trackInfoItem = selectedItem;
					showDialog(DIALOG_TRACK_INFO_PROGRESS);
				}
			}
			break;
		// Downloads the track and plays it once cached. The play intent carries the index,
		// playlist id, manager action prefix, title and a pending load intent for the playlist
		// file. The two PendingIntents use separate RequestCodes values, which keeps them
		// distinct.
		case 11:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = selectedItem.title;
					Intent playIntent = new Intent("com.drasaria.lagu.korea.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.drasaria.lagu.korea.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.drasaria.lagu.korea.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.drasaria.lagu.korea.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.drasaria.lagu.korea.extra.PLAYLIST_MANAGER_PREFIX", Audio485448_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.drasaria.lagu.korea.extra.TITLE", title);
					}
					Intent loadIntent = Audio485448_PlaylistManager.createLoadIntent(this, "Audio485448_playlist.json");
					playIntent.putExtra("com.drasaria.lagu.korea.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (playPendingIntent != null) {
						// Download the track and start playback once it is cached
						if (cacheService != null) {
							cacheService.enqueueDownload(selectedItem.uri, false, true, playPendingIntent);
						}
						else {
							Intent downloadIntent = new Intent("com.drasaria.lagu.korea.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.drasaria.lagu.korea.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.drasaria.lagu.korea.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.drasaria.lagu.korea.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
						eventKey();
						getActivityTitleForAnalytics();
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
					// Without a bound cache service it is started with DOWNLOAD and autoplay off;
					// with one, the download is queued directly.
					if (cacheService == null) {
						Intent serviceIntent = new Intent("com.drasaria.lagu.korea.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.drasaria.lagu.korea.extra.FROM_URI", selectedItem.uri);
						serviceIntent.putExtra("com.drasaria.lagu.korea.extra.AUTOPLAY", false);
						startService(serviceIntent);
					}
					else {
						cacheService.download(selectedItem.uri);
					}
				}
			}
			break;
		case 13:
			// Cancelling needs a bound cache service; without one the choice does nothing.
			if (playlist != null && cacheService != null) {
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null) {
					cacheService.cancelDownload(selectedItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			playTrack(index);
			eventKey();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Pause is sent only when the chosen row is the current track of the playlist the
			// service is playing.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.resumePosition = 0;
				audioService.setResumeOnStart(false);
				Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pause);
			}
			break;
		case 17:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.resumePosition = 0;
				audioService.setResumeOnStart(false);
				Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stop);
			}
			break;
		// For the playing row it seeks to 0 and clears the saved cache progress. For any other row
		// only the saved cache progress is cleared, and that needs a bound cache service.
		case 18:
			if (audioService != null && playlist != null) {
				boolean handled = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.resumePosition = 0;
					audioService.setResumeOnStart(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);
					}
					handled = true;
				}
				else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(index), 0);
					handled = true;
				}

				if (handled) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		case 19:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null) {
					if (cacheService == null) {
						// Without a bound cache service the deletion runs by starting the service
						// with the DELETE action.
						intent = new Intent("com.drasaria.lagu.korea.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.drasaria.lagu.korea.extra.FROM_URI", selectedItem.uri);
						startService(intent);
					}
					else {
						cacheService.deleteCached(selectedItem.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}
	/**
	 * The share item is shown as an action when enabled. The refresh item is kept only when the
	 * refresh action is needed, and a spinner requested before the menu existed is applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshAction();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	/**
	 * For the content dialog it fills each section and hides the empty ones. For the progress
	 * dialog it starts the metadata fetch that fits the item type.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO_CONTENT:
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title falls back to the track_has_no_title string.
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
					titleText.setText(title);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistSeparator != null)
						artistSeparator.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistSeparator != null)
						artistSeparator.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumSeparator = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumSeparator != null)
						albumSeparator.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumSeparator != null)
						albumSeparator.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearSeparator = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearSeparator != null)
						yearSeparator.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearSeparator != null)
						yearSeparator.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastSeparator != null)
						shoutcastSeparator.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastSeparator != null)
						shoutcastSeparator.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionSeparator != null)
						descriptionSeparator.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// text; scrolling earlier would not take effect.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionSeparator != null)
						descriptionSeparator.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
			break;
		case DIALOG_TRACK_INFO_PROGRESS: {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams are fetched from their uri unless the uri matches the last failed
				// live stream, which gets empty info straight away.
				if (item.type.isLive()) {
					if (differsFromLastBadHtml(item.uri)) {
						trackInfoItem = item;
						LiveStreamInfoTask liveTask = new LiveStreamInfoTask(new AudioPlayerAltItemCallback(this, item));
						infoTask = liveTask;
						liveTask.execute(item.uri);
					}
					else {
						showTrackInfo(item, LoadResult.empty());
					}
				}
				else {
					// Get the track's metadata
					trackInfoItem = item;
					DialogCallback callback = new AudioPlayerAltTrackInfoCallback(this, item);
					// Bundled assets are opened from the app's assets under the playlist folder;
					// for example folder "music" and uri "a.mp3" open "music/a.mp3". An open
					// failure shows empty info instead.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						infoTask = task;
						try {
							String key = item.uri;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								key = folder + "/" + key;
							}
							AssetFileDescriptor assetInput = getAssets().openFd(key);
							task.execute(assetInput);
						}
						catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, LoadResult.empty());
									}
								});
							}
						}
					}
					else {
						// Any other track has its metadata read from its uri by a StreamInfoTask.
						StreamInfoTask task = new StreamInfoTask(callback);
						infoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else {
				// No item means the request cannot be served, so an error task is posted instead
				// of a fetch.
				if (handler != null) {
					handler.post(new AudioPlayerAltTrackInfoErrorTask(this));
				}
			}
			break;
		}
		default:
			break;
		}
	}
	/**
	 * Checks the menu entries that match the current shuffle and repeat modes; repeat defaults to
	 * the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				MenuItem sub = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (sub != null)
					sub.setChecked(true);
			}
		}
		MenuItem menuItem_rmode = menu.findItem(R.id.repeat_mode);
		if (menuItem_rmode != null) {
			SubMenu submenu = menuItem_rmode.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK: repeatModeItemId = R.id.repeat_mode_single; break;
				case ALL_TRACKS: repeatModeItemId = R.id.repeat_mode_all; break;
				default: break;
				}
				MenuItem sub = submenu.findItem(repeatModeItemId);
				if (sub != null)
					sub.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Play hands the list to the service and starts the current index, or 0 without a playlist.
	 * Previous and next go through the service when it plays this playlist; otherwise they only
	 * move this screen's index and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id_clicked = view.getId();

			if (id_clicked == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.drasaria.lagu.korea.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.drasaria.lagu.korea.extra.PLAYER_TYPE", 0);
					startService(intent);
					eventKey();
					getActivityTitleForAnalytics();
				}
			}
			else if (id_clicked == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id_clicked == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id_clicked == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id_clicked == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id_clicked == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id_clicked == R.id.indicator_repeat) {
				// The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
				// OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	/**
	 * No menu is built for an out-of-range row. The ringtone entry also needs telephony, and the
	 * cache entries are added by PlaylistAdapter.addCacheItems.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist == null || !playlist.isValidIndex(index))
			return;

		AudioItem item = playlist.getItem(index);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}

		PlaylistAdapter.addCacheItems(menu, index, item, playlist.isCurrentIndex(index));
	}
	@Override
	public void onItemClick(int index) {
		// Negative indexes, such as RecyclerView's -1 for no position, are ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);
		eventKey();
		getActivityTitleForAnalytics();
	}
	/**
	 * Binds the audio service unless it is bound or a bind is pending, registers each receiver
	 * once, binds the cache service and refreshes the controls. onStop undoes each of these steps.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerKind(this);
		// The bind request is marked pending right away, so playTrack and a repeated onStart do
		// not bind again before the connection arrives.
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent intent = new Intent("com.drasaria.lagu.korea.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.drasaria.lagu.korea.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.drasaria.lagu.korea.broadcast.STATE_CHANGED");
			filter.addAction("com.drasaria.lagu.korea.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.drasaria.lagu.korea.broadcast.POSITION_CHANGED");
			filter.addAction("com.drasaria.lagu.korea.broadcast.TRACK_CHANGED");
			filter.addAction("com.drasaria.lagu.korea.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		// bindService reports whether the bind started, and onStop unbinds only when it did.
		cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
				Context.BIND_AUTO_CREATE);
		if (cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.drasaria.lagu.korea.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.drasaria.lagu.korea.AudioCache.broadcast.LOADED");
			filter.addAction("com.drasaria.lagu.korea.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheServiceReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.drasaria.lagu.korea.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.drasaria.lagu.korea.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.drasaria.lagu.korea.Audio485448.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.drasaria.lagu.korea.Audio485448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.drasaria.lagu.korea.Audio485448.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.drasaria.lagu.korea.Audio485448.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.drasaria.lagu.korea.Audio485448.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		refreshPlaybackUi();
	}
	@Override
	public void onPause() {
		super.onPause();
		// Saving on every pause lets the next restoreListPosition return to the same row.
		saveListPosition();
		retainingInstance = false;
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	public void onDestroy() {
		// The task is cancelled before the service reference is dropped, so no late callback sees
		// this screen's fetch as still running.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}
	/**
	 * For expandable playlists, an EXPANDED status makes the manager expand again, and a SAVED one
	 * reloads the file when it is at most a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio485448_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	/**
	 * The dialog's scroll is captured only while it is showing. Every other field is written each
	 * time, so onCreate can read it back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
			outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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
	public void onStop() {
		super.onStop();

		// The service connection starts the blinker again when the screen comes back paused.
		stopTitleBlink();

		// The playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio485448_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A pending bind is also undone, since bindService was already called for it.
		if (serviceBound || serviceBindPending) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindPending = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheService = null;
		}
		if (cacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached views makes the next start look them up again in the current layout.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}
	@Override
	protected void onUserLeaveHint() {

	}
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	/**
	 * Seeds the manager's shared playlist with an empty list that carries this screen's id, modes
	 * and owner class. It passes the resource array ids and asks for a save after expanding, then
	 * shows the spinner. The reply comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.drasaria.lagu.korea.Audio485448.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio485448_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = "Audio485448/playlist_3";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio485448_PlaylistManager.setSharedPlaylist(builder.build());
		intent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILES_RES_ID", R.array.Audio485448_track_files);
		intent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio485448_track_titles);
		intent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio485448_track_descriptions);
		intent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio485448_track_types);
		intent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME", "Audio485448_playlist.json");
		intent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}
	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * scroll position. With a service bound, a pending auto-play starts only when the service is
	 * stopped, or paused on another playlist.
	 */
	private void refreshAdapter() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this,
							(PlaylistAdapter.ItemClickListener)this,
							(PlaylistAdapter.ContextMenuListener)this,
							playlist,
							R.layout.audio_list_row_audio485448));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					playTrack(autoPlayTrack);
				}
				// The request is dropped even when playback was not started, so it does not run
				// again later.
				autoPlayTrack = -1;
			}
			else {
				if (!playFirstOnConnect)
					return;
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					playTrack(0);
				}
			}
			playFirstOnConnect = false;
		}
	}
	/**
	 * The stored preference wins. After that come this screen's playlist, then the service, then
	 * OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}
	/**
	 * The stored preference wins. After that come this screen's playlist, then the service, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	/**
	 * A missing key reads as OFF; stored text that is not a constant name makes valueOf throw.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeKey = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(modeKey);
		}
		return null;
	}
	/**
	 * A missing key reads as SEQUENTIAL; stored text that is not a constant name makes valueOf
	 * throw.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeKey = prefs.getString(SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			return Playlist.ShuffleMode.valueOf(modeKey);
		}
		return null;
	}
	/**
	 * The list is placed in the manager's shared field before the SAVE action is sent, because the
	 * intent itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.drasaria.lagu.korea.Audio485448.PlaylistManager.action.SAVE", null, this, Audio485448_PlaylistManager.class);
		intent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME", "Audio485448_playlist.json");
		Audio485448_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}
	private void saveListPosition() {
		if (layoutManager == null)
			return;

		// The first fully visible row is saved, or 0 when none is visible, as in an empty list.
		// The playback state name and current index are saved alongside it.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1)
			index = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}
	/**
	 * Before API 23 the system settings permission is granted at install, so no runtime check is
	 * needed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as a phone, so only a reported type of
		// PHONE_TYPE_NONE hides the ringtone option.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * Looks the seek bar up again on each call. While the service plays this playlist, it sets the
	 * range, position, times and title, and schedules progressUpdater if playing. Otherwise it
	 * resets every control to the no-track state and redraws the rows.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService != null && isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);

			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());

				// The title is replaced only when no title view is cached, no text is stored, or
				// the no-track text is shown, so an error message or blank set by a broadcast
				// stays.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTimeText(TimeFormatter.format(duration));
				}
				else {
					setTotalTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags are sent to the service, and only while it still plays this
					// playlist; the time label follows the thumb either way.
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
		else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
	private void showRefreshAction() {
		// If the menu does not exist yet, the request is recorded instead, and onCreateOptionsMenu
		// shows the spinner when it runs.
		boolean setNeedProgressFlag = refreshItem == null;
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
		}
		startProgressWhenReady = setNeedProgressFlag;
	}
	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}
	/**
	 * Checks in order for mounted external storage, a playlist, a valid row, a track that is not
	 * live, and telephony when the type is the ringtone. Each failure shows a toast; success
	 * starts SetRingtoneService with the item, folder and type.
	 */
	private void setRingtoneForType(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (!item.type.isLive()) {
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.drasaria.lagu.korea.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.drasaria.lagu.korea.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.drasaria.lagu.korea.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	private String ringtoneTypeLabel(int type) {
		// Only the three RingtoneManager types used in this screen have labels; any other value
		// throws.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
	/**
	 * -1 takes the foreground colour of the toolbar theme, and if that theme cannot be resolved
	 * the earlier theme colour stays. The tint is the theme's muted form of that colour, used for
	 * the mode indicators, while the other controls use the full colour.
	 */
	private void applyThemeColors(int defaultTextColor) {
		if (defaultTextColor == -1) {
			int toolbarThemeId = ScreenUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				defaultTextColor = ScreenUtils.getForegroundColor(ScreenUtils.obtainTheme(this, toolbarThemeId));
				this.themeColor = defaultTextColor;
			}
		}
		else {
			this.themeColor = defaultTextColor;
		}
		tintColor = this.themeColor;
		int toolbarThemeId = ScreenUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			tintColor = ScreenUtils.getMutedColor(ScreenUtils.obtainTheme(this, toolbarThemeId), this.themeColor);
		}

		ImageView buttonImage;
		TextView textView;
		buttonImage = (ImageView)findViewById(R.id.play);
		if (buttonImage != null)
			buttonImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		buttonImage = (ImageView)findViewById(R.id.pause);
		if (buttonImage != null)
			buttonImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(themeColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(themeColor);

		buttonImage = (ImageView)findViewById(R.id.prev);
		if (buttonImage != null)
			buttonImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		buttonImage = (ImageView)findViewById(R.id.next);
		if (buttonImage != null)
			buttonImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		buttonImage = (ImageView)findViewById(R.id.indicator_shuffle);
		if (buttonImage != null)
			buttonImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		buttonImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (buttonImage != null)
			buttonImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(themeColor);
	}
}
