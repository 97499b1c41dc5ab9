/*
 * Runs a screen that lists the audio tracks of one playlist and drives their playback, caching,
 * sharing, track info and ringtone setting. The playlist is built straight from resource arrays,
 * or, when the tracks are expandable, requested from Audio522400_PlaylistManager, whose broadcasts
 * hand back a loaded or expanded playlist that refreshPlaylistList shows. onStart binds
 * AudioService and AudioCacheService and registers four local broadcast receivers, and onStop
 * undoes all of it, so service fields are usable only between those calls. Playback commands go to
 * AudioService as intents, and its state broadcasts update the seek bar, title and buttons.
 * Shuffle and repeat modes live in SharedPreferences and are copied into the activity's playlist
 * and into the service's playlist.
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
 * Acts as the click listener for the control buttons and as PlaylistAdapter's row-tap and row
 * context-menu listener. Several fields (playlist, audioService, audioCacheService) are read from
 * CacheSyncTask's background thread as well as from the main thread.
 */
public class Audio522400 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	// Parent activity stuff
	private static boolean initialized = true;
	/**
	 * Static, so one checker is shared by all instances; isParentReachable asks it about this
	 * activity with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Set from a valid toolbar swatch in onToolbarSwatchReady and used as the background color of
	 * the music controls bar.
	 */
	private int toolbarColor;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// Activity stuff
	private boolean playlistExpandable;
	/**
	 * Set to false in onCreate and after an auto-play; refreshPlaylistList and the service
	 * connection start track 0 only while it is true.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Remembers that the refresh spinner was requested before the options menu existed;
	 * onCreateOptionsMenu shows the spinner then, and the flag survives recreation through the
	 * saved state bundle.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it becomes true whenever the
	 * playlist is expandable, since only then can it be expanded again.
	 */
	private boolean needRefreshAction;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; saved across
	 * recreation and compared with the no_track string to tell whether a real title is shown.
	 */
	private String statusText;

	// Audio-specific state
	private Playlist playlist;
	/**
	 * -1 until onCreate resolves it through AppInfo; used for the share text when a track gives
	 * nothing to share.
	 */
	int appLabelId = -1; // from AppInfo

	// Pending permission request
	private int pendingPermissionRequest = -1;
	/**
	 * Paired with pendingPermissionRequest: the request field holds the action code 1, 2 or 3 and
	 * this one the list position; both are -1 when nothing is pending, and the permission
	 * callbacks read them to finish the action.
	 */
	private int pendingPermissionCode = -1;

	// Services and receivers
	private PlayerKind playerType = PlayerKind.STREAM;
	/**
	 * Set to null when the cache service disconnects.
	 */
	private CacheSession cacheSession;
	/**
	 * Obtained in onCreate; every receiver registered with it in onStart is unregistered with it
	 * in onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Taken from the binder in serviceConnection, and set to null in onDestroy; callers check it
	 * for null because commands can arrive before binding completes.
	 */
	private AudioService audioService;
	/**
	 * Taken from the binder in cacheServiceConnection and set to null when onStop unbinds; actions
	 * fall back to starting AudioCacheService with an intent while it is null.
	 */
	private AudioCacheService audioCacheService;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Started each time the cache service connects and cancelled in onStop, so its background pass
	 * does not outlive the bindings.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Holds the result of bindService, so onStop unbinds the cache connection only when the bind
	 * was accepted.
	 */
	private boolean cacheServiceBound;

	// Main UI elements
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Kept only while needRefreshAction is true; showRefreshItem and hideRefreshItem put a
	 * ProgressBar into it and take it out again.
	 */
	private MenuItem refreshMenuItem;

	// Audio context dialog stuff
	private View trackInfoView;
	/**
	 * The trackInfo fields hold what dialog 2 shows; they are written by showTrackInfo and saved
	 * and restored with the instance state, so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	/**
	 * Holds the online or offline status plus the listener counts and bitrate, one per line, built
	 * in showTrackInfo.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True from showTrackInfo until the dialog is confirmed or cancelled; while true,
	 * onSaveInstanceState also records the scroll position of the dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * The track whose details are being fetched; dialog 3 reads it in onPrepareDialog, and it is
	 * saved as a Parcelable so a fetch in progress can be restarted after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task; cancelling the progress dialog or destroying the activity cancels
	 * it, and showTrackInfo clears it once results arrive.
	 */
	MetadataTask pendingTask;
	/**
	 * isNewHtml compares an item's URI with this value and live stream info is fetched only when
	 * they differ; volatile so a write on one thread is seen by the others.
	 */
	volatile String lastBadHtml;
	/**
	 * Both colors are recalculated by applyThemeColor; the indicator updates pick between them to
	 * tint the shuffle and repeat buttons.
	 */
	private int defaultIconColor = 0xdfffffff;
	private int selectedIconColor = 0xdfffffff;
	/**
	 * serviceBound and serviceBinding together stop onStart from binding twice and let onStop
	 * unbind a connection that is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags decide which context menu entries and which options menu share item appear, and
	 * gate the matching actions in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * The toggle the blinker flips on each run; it has nothing to do with dialog 2.
	 */
	private boolean trackInfoShowing = false;
	/**
	 * Created with the activity, so posted Runnables run on the main thread; used to show dialogs
	 * from task callbacks.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Created on first use and reused, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Read from the default display in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is consumed
	 * once, by the service connection or by refreshPlaylistList, whichever gets there first with
	 * both playlist and service present.
	 */
	private int autoPlayTrack = -1;

	// Blinks the current time while playback is paused
	private Blinker blinkController = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (trackInfoShowing) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				trackInfoShowing = !trackInfoShowing;
			}
		}
	});

	// Moves the seek bar along with the playback position once a second
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					// The service reports -1 when it has no position; the time text then reads
					// 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds share text for a track: title with album, artist and the item's year field in
	 * parentheses, then the URI when it is shareable, or only the URI when there is no title, then
	 * wraps it in the listening_to string. Returns "" when there is nothing, so callers can fall
	 * back to sharing the app name.
	 */
	private String describeTrack(AudioItem item) {
		String result = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				// We've got a title. Does the title have an artist or album?
				String album = item.album;
				String artist = item.artist;
				String shoutcast = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;

				// Parts appear in the order album, artist, year, joined by ", ", with parentheses
				// only if at least one is present. Example: title "Song", no album, artist "Band",
				// empty year gives "Song (Band)".
				if (hasAlbum || hasArtist || hasShoutcast) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasShoutcast) {
							title += ", " + shoutcast;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasShoutcast) {
							title += ", " + shoutcast;
						}
					} else if (hasShoutcast) {
						title += shoutcast;
					}
					title += ")";
				}

				result = title;

				// The URI is added only for items that report a shareable URL, so local and asset
				// files are not listed by path.
				if (item.hasShareableUrl()) {
					// If the title is not empty, separate the address from the title by a space
					if (result.length() > 0) {
						result += " ";
					}
					result += item.uri;
				}
			} else {
				// No title: the URI alone is used, and an empty URI leaves the result empty.
				String filePath = item.uri;
				if (filePath != null && filePath.length() > 0) {
					result = item.uri;
				}
			}
		}

		return result.length() > 0 ? getString(R.string.listening_to, result) : "";
	}

	/**
	 * Make sure this activity has the WRITE_EXTERNAL_STORAGE permission, so we can write to shared external storage and
	 * set a device ringtone, notification sound, or alarm sound.
	 *
	 * @param requestCode The code to use when requesting the permission
	 * @param position          The selected item position in the list
	 */
	private void ensureStoragePermission(final int requestCode, final int position) {
		// Save the request and position codes, so we can continue later
		pendingPermissionRequest = requestCode;
		// Both fields are stored before any asynchronous request, because
		// onRequestPermissionsResult receives only the request code and needs the list position
		// from here. They are reset to -1 on every path that does not wait for the user.
		pendingPermissionCode = position;

		// Do we have permission?
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission yet.
			boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// The rationale dialog goes first; its OK button requests with
			// pendingPermissionRequest, which still holds requestCode because nothing else writes
			// it while the dialog is open.
			if (shouldProvideRationale) {
				// Show an alert dialog here with an explanation.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface
						.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The same listener serves OK and Cancel, so it switches on which button
						// was pressed.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The user selected the OK button.
								// Request the permission. We'll be notified after the user responds so we can either
								// set the ringtone or show an error.
								ActivityCompat.requestPermissions(Audio522400.this, new String[]{Manifest.permission
										.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// The user selected the Cancel button
								pendingPermissionRequest = -1;
								pendingPermissionCode = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// The user pressed the Back button
						pendingPermissionRequest = -1;
						pendingPermissionCode = -1;
					}
				});
			} else {
				// No need to show an explanation, just request the permission. A result indicating the user's choice
				// will be returned.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// We have permission.
			switch (requestCode) {
				// Codes 1, 2 and 3 are also the context menu group ids and the
				// onRequestPermissionsResult cases, mapping to ringtone, notification sound and
				// alarm sound.
				case 1:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			// Permission was already granted and the action ran, so nothing remains pending.
			pendingPermissionRequest = -1;
			pendingPermissionCode = -1;
		}
	}

	/**
	 * These overrides feed the base activity: the analytics title and type, the parent class names
	 * read from a resource array, and the toolbar and detail flags.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio522400_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared static checker with this activity and the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/*
	 * Ask the playlist manager to load the saved playlist, if it isn't older than the given age.
	 */
	private void loadPlaylist(long allowedAge) {
		// Sends a LOAD request to the playlist manager service with the JSON file name and the
		// maximum age in milliseconds. The answer arrives later as a PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
		Intent loadIntent = new Intent("com.drasaria.lagu.korea.Audio522400.PlaylistManager.action.LOAD", null, this,
				Audio522400_PlaylistManager.class);
		loadIntent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME", "Audio522400_playlist.json");
		loadIntent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.MAX_AGE_MILLISECS", allowedAge);
		startService(loadIntent);
	}

	/*
	 * Show the processed track info.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult info) {
		// Clearing these first means the progress dialog's cancel listener finds no task, so a
		// late cancel cannot clear state for a result that has already arrived.
		pendingTask = null;
		pendingItem = null;

		if (mainHandler != null) {
			// All UI work is posted to mainHandler, so it runs on the main thread whichever thread
			// calls this method.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// Dismisses the progress dialog 3 before dialog 2 opens.
					removeDialog(3);

					// Without info, only the title and description are shown.
					if (info != null && info != LoadResult.empty()) {
						String breakLine = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0) {
							// With a song title the dialog shows the track title, a blank line,
							// then the song title.
							trackInfoTitle = item.title + breakLine + breakLine + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						trackInfoShoutcast = getString(R.string.metadata_status_offline);
						// Status 0 reads as offline and anything else as online; four more lines
						// follow with current and unique listeners, peak listeners, maximum
						// listeners and bitrate.
						if (info.status != 0) {
							trackInfoShoutcast = getString(R.string.metadata_status_online);
						}
						trackInfoShoutcast += breakLine + getString(R.string.metadata_current_listeners, info
								.currentListeners, info.uniqueListeners) + breakLine + getString(R.string.metadata_peak_listeners, info
								.peakListeners) + breakLine + getString(R.string.metadata_max_listeners, info
								.maxListeners) + breakLine + getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are always cleared here, so onPrepareDialog hides
					// those sections for tracks shown this way.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showDialog builds dialog 2 once through onCreateDialog, then onPrepareDialog
					// fills it from the fields set above on every showing.
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Tints the shuffle button: SEQUENTIAL gets selectedIconColor and SHUFFLE gets
	 * defaultIconColor; any other mode falls into the default branch and returns after setting its
	 * own tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null) {
			int filterColor = 0;

			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					filterColor = selectedIconColor;
					break;
				case SHUFFLE:
					filterColor = defaultIconColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			button.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/*
	 * Set the shuffle mode. If a toast string is provided, show it.
	 * If it's blank, don't show a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		// Sets the mode on the activity's playlist and shuffles it, then applies it to the
		// service's playlist. The service list is shuffled only when hasSameOrder says it differs
		// from the activity's list, so a list the two share is not shuffled twice.
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean hasDifferentTracks = true;
				if (playlist != null) {
					hasDifferentTracks = !servicePlaylist.hasSameOrder(playlist);
				}
				if (hasDifferentTracks) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Stored under PLAYLIST_MODE with the enum's name(), which loadSavedShuffleMode turns back
		// with valueOf; commit writes synchronously, so a read right after sees the new mode.
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// The options menu passes null, so only the button path shows a toast.
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/*
	 * Update the indicator that shows which repeat mode we're in.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// Shows the repeat state on the indicator: the repeat-one icon for ONE_TRACK and the plain
		// repeat icon otherwise, with selectedIconColor for OFF and defaultIconColor for the other
		// two modes, applied by the last setColorFilter.
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			int filterColor = 0;

			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					filterColor = selectedIconColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					filterColor = defaultIconColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ScreenUtils.resolveColor(this, R.attr.colorPrimary));
					filterColor = defaultIconColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Set the repeat mode.
	 *
	 * @param mode  The new repeat mode to set.
	 * @param toast Show this toast after setting the new mode. To skip the toast, pass null or an empty String.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		// The service is updated before the activity's playlist; then the indicator, then the
		// REPEAT_MODE preference, which getRepeatMode reads first from then on.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * OK and Cancel share one click listener, and the Back button goes to the separate cancel
	 * listener, so callers must reset pending state in both.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClickListener, DialogInterface
			.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * The item id carries the list position and the group id carries the action, as set in
	 * onCreateItemContextMenu and PlaylistAdapter.addCacheItems; an id of -1 goes straight to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		switch (groupId) {
			// Download then play: the cache service receives a PendingIntent that later tells
			// AudioService to play this track index from this playlist. Live or non-downloadable
			// items are ignored.
			case 11:
				// Download the track through the cache, then play it
				if (playlist != null) {
					AudioItem itemToPlay = playlist.getItem(position);
					if (itemToPlay != null && itemToPlay.isDownloadable() && !itemToPlay.type.isLive()) {
						// This intent plays the item once the cache service has downloaded it.
						int requestCode = RequestCodes.next();
						Playlist pl = playlist;
						String titleString = itemToPlay.title;

						Intent playIntent = new Intent("com.drasaria.lagu.korea.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.drasaria.lagu.korea.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.drasaria.lagu.korea.extra.PLAYER_TYPE", 0);
						if (pl != null) {
							playIntent.putExtra("com.drasaria.lagu.korea.extra.PLAYLIST_ID", pl.id);
						}
						playIntent.putExtra("com.drasaria.lagu.korea.extra.PLAYLIST_MANAGER_PREFIX", Audio522400_PlaylistManager
								.getPreferencesName());
						if (titleString != null && !titleString.isEmpty()) {
							playIntent.putExtra("com.drasaria.lagu.korea.extra.TITLE", titleString);
						}

						// The play intent also carries a PendingIntent for a playlist LOAD, so the
						// service can have the playlist reloaded from its JSON file.
						Intent loadIntent = Audio522400_PlaylistManager.createLoadIntent(this, "Audio522400_playlist.json");
						playIntent.putExtra("com.drasaria.lagu.korea.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent enqueuedIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (enqueuedIntent != null) {
							// The bound service is called directly; otherwise a DOWNLOAD intent
							// with AUTOPLAY set starts the cache service with the same
							// PendingIntent.
							AudioCacheService service = audioCacheService;

							if (service != null) {
								service.enqueueDownload(itemToPlay.uri, false, true, enqueuedIntent);
							} else {
								Intent downloadIntent = new Intent("com.drasaria.lagu.korea.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.drasaria.lagu.korea.extra.FROM_URI", itemToPlay.uri);
								downloadIntent.putExtra("com.drasaria.lagu.korea.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.drasaria.lagu.korea.extra.AUTOPLAY_INTENT", enqueuedIntent);
								startService(downloadIntent);
							}

							buildEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									.show();
						}
					}
				}
				return true;
			// Groups 14 and 15 both play the row, just like a tap.
			case 14:
			case 15:
				playTrack(position);

				buildEventName();
				getActivityTitleForAnalytics();
				return true;
			// Plain download, with AUTOPLAY false when the service has to be started by intent.
			case 12:
				// Download
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);

					// The item could be null if the playlist has been replaced.
					if (item2 != null) {
						if (item2.isDownloadable() && !item2.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(item2.uri);
							} else {
								Intent intent = new Intent("com.drasaria.lagu.korea.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.drasaria.lagu.korea.extra.FROM_URI", item2.uri);
								intent.putExtra("com.drasaria.lagu.korea.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				return true;
			// Cancelling needs the bound cache service; without it the request is dropped.
			case 13:
				// Cancel a download
				if (playlist != null) {
					AudioCacheService service = audioCacheService;
					if (service != null) {
						AudioItem item3 = playlist.getItem(position);
						// The item will be null if the playlist has been replaced.
						if (item3 != null) {
							audioCacheService.cancelDownload(item3.uri);
						}
					}
				}
				return true;
			// Deletes the cached copy, directly when bound or through a DELETE intent otherwise.
			case 19:
				// Delete the cached file
				if (playlist != null) {
					AudioItem item4 = playlist.getItem(position);
					// The item will be null if the playlist has been replaced.
					if (item4 != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(item4.uri);
						} else {
							Intent intent = new Intent("com.drasaria.lagu.korea.AudioCache.action.DELETE", null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.drasaria.lagu.korea.extra.FROM_URI", item4.uri);
							startService(intent);
						}
					}
				}
				return true;
			// Pause is sent only when the service's playlist is this one and the row is its
			// current track, so pausing another row does not stop what is playing.
			case 16:
				// Only try to pause the audio if this position is the current
				// track in the playlist.
				boolean playingThis = false;

				if (audioService != null && playlist != null) {
					Playlist plist = audioService.getPlaylist();
					playingThis = playlist.isSamePlaylist(plist) && playlist.isCurrentIndex(position);
				}

				if (playingThis) {
					// Clearing the resume position and resume-on-start keeps the service from
					// jumping back to an old position when it is started again.
					audioService.resumePosition = 0;
					audioService.setResumeOnStart(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			case 17:
				// Only try to stop the audio if this position is the current
				// track in the playlist.
				boolean playingThis2 = false;

				if (audioService != null && playlist != null) {
					Playlist plist = audioService.getPlaylist();
					playingThis2 = playlist.isSamePlaylist(plist) && playlist.isCurrentIndex(position);
				}

				if (playingThis2) {
					audioService.resumePosition = 0;
					audioService.setResumeOnStart(false);

					// Put the service into the Stopped state
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				return true;
			// Rewind: the current track is sought to 0 and its cached progress reset; for any
			// other row only the cached progress is reset, which needs the cache service. Rows are
			// redrawn to show the new progress.
			case 18:
				if (playlist != null && audioService != null) {
					// If it's the current track, rewind it. Either way, reset its cached position.
					boolean changed = false;
					Playlist plist = audioService.getPlaylist();
					boolean playingThis3 = playlist.isSamePlaylist(plist) && playlist.isCurrentIndex(position);
					if (playingThis3) {
						audioService.resumePosition = 0;
						audioService.setResumeOnStart(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							String curUri = playlist.getUri(position);
							audioCacheService.setProgress(curUri, 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						String uri = playlist.getUri(position);
						audioCacheService.setProgress(uri, 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			// Track info: the item is kept in pendingItem and dialog 3 is shown; onPrepareDialog
			// for dialog 3 starts the fetch.
			case 6:
				if (playlist != null) {
					AudioItem item5 = playlist.getItem(position);
					// The item could be null if the playlist has been replaced.
					if (item5 != null) {
						pendingItem = item5;
						showDialog(3);
					}
				}
				return true;
			// Setting a ringtone needs WRITE_SETTINGS first, then storage permission; each may
			// open a prompt, and the flow ends in setRingtone with this position.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				return true;
			// Shares describeTrack's text, or the app name when that is empty, through an
			// ACTION_SEND chooser.
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem item6 = playlist.getItem(position);

						// The item could be null if the playlist has been replaced.
						if (item6 != null) {
							String shareText = describeTrack(item6);

							if (shareText.length() == 0) {
								// Fall back to sharing the app.
								shareText = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			// Same permission chain as the ringtone case, ending in a notification sound.
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
					return true;
				}
				return true;
			// Same permission chain, ending in an alarm sound.
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored; analytics helpers run
	 * after playback starts.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the row menu with the action as group id and the position as item id, which
	 * onContextItemSelected decodes. Track info needs an item, the ringtone entry also needs
	 * telephony, and PlaylistAdapter adds the cache entries according to whether the row is the
	 * current track.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);

			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && isPhoneAvailable()) {
			menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}

		PlaylistAdapter.addCacheItems(menu, position, item, playlist.isCurrentIndex(position));
	}

	/**
	 * Holds the shuffle and repeat modes; the scroll position goes to getPreferences, a separate
	 * per-activity file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.drasaria.lagu.korea.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference wins; because the saved-mode reader returns OFF for a missing key, the
	 * playlist and service fallbacks apply only when no preferences object is available.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();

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
	 * Same order as getRepeatMode: saved preference, then playlist, then service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();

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
	 * valueOf throws IllegalArgumentException for a string that is not a constant name; the stored
	 * value is written only by setRepeatMode via name().
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF
				.name()))
				: null;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist
				.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Scrolls to the index saved by saveScrollPosition, or to 0 if none was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, turning NO_POSITION into 0, plus the playlist's playback
	 * state and current index, all in one commit.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					// Save the current state of the playlist as well.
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
	 * True only when the service is bound and its playlist is the same playlist as the activity's.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 (M) there is no runtime WRITE_SETTINGS check, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Defaults to true when no TelephonyManager is returned, so the ringtone entry still shows on
	 * such devices.
	 */
	private boolean isPhoneAvailable() {
		// Find out whether a phone is available on this device
		boolean phoneAvailable = true;

		// A phone type of 0 (none) means the device can't make voice calls.
		TelephonyManager tm = (TelephonyManager) getSystemService("phone");
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			phoneAvailable = phoneType != 0;
		}

		return phoneAvailable;
	}

	/*
	 * Return true if external storage is mounted.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Request code 50 comes from requestWriteSettingsPermission; resultCode is not used, and
	 * canWriteSettings is checked again instead.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Resumes the chain: storage permission next, with the saved action code and
				// position.
				if (pendingPermissionRequest != -1 && pendingPermissionCode != -1) {
					ensureStoragePermission(pendingPermissionRequest, pendingPermissionCode);
				}
			} else {
				// Clear the pending request, if any
				pendingPermissionRequest = -1;
				pendingPermissionCode = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control bar buttons by view id.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				// Hands the activity's playlist to the service first, so the play intent's track
				// index refers to this list.
				if (audioService != null) {
					// Make sure the correct playlist is playing.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackNum = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.drasaria.lagu.korea.extra.TRACK_INDEX", trackNum);
					intent.putExtra("com.drasaria.lagu.korea.extra.PLAYER_TYPE", 0);

					startService(intent);

					buildEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					// Send pause message to the audio service
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					// Send stop message to the audio service
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// With this playlist in the service, previous goes to the service; otherwise only
				// the selected row moves, and nothing plays.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					// If we're not playing this playlist, simply change the current track.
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
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					// If we're not playing this playlist, simply change the current track.
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Set the shuffle mode
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Set the repeat mode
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

	/**
	 * Sets up the controls and list, restores the dialog and menu state from the bundle, and then
	 * either builds the playlist at once or waits for the playlist manager's broadcast.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		boolean restoringTrackInfo = false;

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio522400_activity_title);

		// The controls layout goes into the stub; an inflate that returns null hides the stub.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);

			// 0xffffffff is -1, View.NO_ID, so the inflated view keeps the id from its own layout.
			controlsStub.setInflatedId(0xffffffff);
			View inflated = controlsStub.inflate();
			if (inflated == null) {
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

		// The layout must contain R.id.recycler; there is no null check before use.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1) {
			appLabelId = AppInfo.getLabelId(this);
		}

		// Restore the state saved by onSaveInstanceState.
		if (icicle != null) {
			showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = icicle.getString("LastBad7Html");
			pendingItem = icicle.getParcelable("GettingTrackInfo");

			// A fetch that was in progress also counts as restoring track info, which changes the
			// playlist age passed below.
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

			statusText = icicle.getString("StatusText");
			if (statusText != null) {
				// Restores the title text saved in onSaveInstanceState.
				setTrackTitle(statusText);
			}

			startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}

		// The auto-play index is read from the launching intent each time the activity is created.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle, expandable playlists are loaded from the saved JSON, and the
		// rest are built right away from the resource arrays.
		if (!Audio522400_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio522400_track_types, R.array.Audio522400_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms, 24 hours, normally; 0 while track info is shown or being restored.
				long allowedAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
				loadPlaylist(allowedAge);
			} else {
				// Create the playlist from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio522400/playlist_1";

				Playlist.PlaylistExpander tracks = expander.addTracks(this,
						R.array.Audio522400_track_files, R.array.Audio522400_track_titles,
						R.array.Audio522400_track_descriptions, R.array.Audio522400_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();

				refreshPlaylistList();
			}
		} else {
			// The playlist manager is still loading the playlist.
			if (icicle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio522400_track_types, R.array
						.Audio522400_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion in progress shows the spinner, or marks it to show once the menu
			// exists.
			if (Audio522400_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Find out how the screen is rotated
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 derives the icon colors from the toolbar theme until a swatch arrives.
		applyThemeColor(-1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the progress dialog shown while info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// Track info
				LayoutInflater li = LayoutInflater.from(this);
				trackInfoView = li.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Confirming or cancelling clears showingTrackInfo, so the dialog
								// is not rebuilt after recreation.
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
			case 3:
				// Getting track details
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling stops the running fetch and forgets the item; removeDialog
						// drops the dialog, so a later showDialog(3) builds a new one.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;

							removeDialog(3);
						}
					}
				});
				return dialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inf = getMenuInflater();
		inf.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is always shown as an action with its icon, or removed when sharing is
		// off.
		if (shareMenuEnabled) {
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

		// The refresh item is kept for the spinner; a spinner requested before the menu existed is
		// shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inf, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any fetch and drops the service reference; unbinding already happened in onStop.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Respond to a menu selection at the top of the activity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items handled here set result; others go to the superclass.
		boolean result = false;

		switch (item.getItemId()) {
			// Repeat items need a playlist; shuffle items are applied even without one.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}
			// Saves the scroll position, then asks the manager to build the playlist again from
			// resources.
			case R.id.refresh: {
				// Save the current list position and expand the playlist again.
				saveScrollPosition();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			// Prefers the service's now-playing text and stream URL; the no_track placeholder is
			// not shared.
			case R.id.share: {
				String text = "";

				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						text += getString(R.string.listening_to, nowPlaying);
					}

					// If we're streaming, add the address of the stream.
					AudioItem streamItem = audioService.getCurrentItem();
					if (streamItem != null && streamItem.hasShareableUrl()) {
						// If the text is not empty, separate the address from it by a space
						if (text.length() > 0) {
							text += " ";
						}
						text += streamItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// The user isn't playing anything, so share the selected track
					AudioItem item2 = playlist.getCurrentItem();
					text = describeTrack(item2);
				}

				// With nothing else to say, the app's name is shared.
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(intent);

				result = true;
				break;
			}
			default:
				break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// The scroll position is saved here so a later refreshPlaylistList can return to it.
		saveScrollPosition();
		retainingInstance = false;
	}

	/**
	 * Dialog 2: each section is shown only when its field is non-empty. Dialog 3: the metadata
	 * fetch for pendingItem starts here, so each time the dialog is shown a new fetch starts.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String title = getString(R.string.track_has_no_title);
						// An empty or null title shows the track_has_no_title string instead.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							title = trackInfoTitle;
						}
						textView.setText(title);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Restore the scroll position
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
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live streams are fetched only when the URI differs from lastBadHtml;
					// otherwise the dialog opens at once with the empty result.
					if (item.type.isLive()) {
						if (isNewHtml(item.uri)) {
							pendingItem = item;
							AudioItemCallback callback = new AudioItemCallback(this, item);
							LiveStreamInfoTask task = new LiveStreamInfoTask(callback);
							pendingTask = task;
							task.execute(item.uri);
						} else {
							showTrackInfo(item, LoadResult.empty());
						}
					} else {
						pendingItem = item;
						AudioInfoCallback callback = new AudioInfoCallback(this, item);
						// Assets are read through a file descriptor, other items through their
						// URI.
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							pendingTask = task;
							try {
								String itemFileName = item.uri;
								String folder = playlist.folder;
								String path = itemFileName;
								// Assets may live in a folder inside the apk's assets folder.
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + itemFileName;
								}
								task.execute(getAssets().openFd(path));
							} catch (IOException e) {
								// A missing asset clears the pending state and posts
								// AudioShowDialogTask for the item.
								e.printStackTrace();

								pendingTask = null;
								pendingItem = null;

								if (mainHandler != null) {
									mainHandler.post(new AudioShowDialogTask(this, item));
								}
							}
						} else {
							StreamInfoTask task = new StreamInfoTask(callback);
							pendingTask = task;
							task.execute(item.uri);
						}
					}
				} else {
					// There is no item to get the details for.
					if (mainHandler != null) {
						mainHandler.post(new AudioTrackInfoErrorTask(this));
					}
				}
				break;
		}
	}

	/**
	 * Marks the submenu items that match the current shuffle and repeat modes each time the menu
	 * is prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the current shuffle and repeat modes in the menu.
		int idToCheck;

		MenuItem editItem = menu.findItem(R.id.shuffle_mode);
		if (editItem != null) {
			SubMenu sub = editItem.getSubMenu();
			if (sub != null) {
				idToCheck = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem selectedItem = sub.findItem(idToCheck);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		editItem = menu.findItem(R.id.repeat_mode);
		if (editItem != null) {
			SubMenu sub = editItem.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				idToCheck = R.id.repeat_mode_off;

				switch (mode) {
					case ALL_TRACKS:
						idToCheck = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						idToCheck = R.id.repeat_mode_single;
						break;
					default:
						break;
				}

				MenuItem selectedItem = sub.findItem(idToCheck);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The position comes from pendingPermissionCode, because the callback carries only the request
	 * code; both pending fields are cleared afterwards whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted.
					setRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted.
					setRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted.
					setRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingPermissionRequest = -1;
		pendingPermissionCode = -1;
	}

	/**
	 * For expandable playlists, the manager's saved status decides: EXPANDED builds the playlist
	 * again, SAVED reloads it with a 24-hour maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio522400_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long allowedAge = 86400000L;
				loadPlaylist(allowedAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle icicle) {
		super.onRestoreInstanceState(icicle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog, menu and title state under the keys onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is taken from the live view, since the field changes only here and in
		// showTrackInfo.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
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

	/**
	 * Reads the player kind from preferences, binds both services, registers the receivers, and
	 * draws the controls for the current state.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Read preferences to determine what to show.
		playerType = PodcastPreferences.getPlayerKind(this);

		// serviceBinding marks a bind in progress so a second onStart does not bind again.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.drasaria.lagu.korea.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.drasaria.lagu.korea.extra.PLAYER_TYPE", 0);

			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and sets the field back to null.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.drasaria.lagu.korea.broadcast.STATE_CHANGED");
			filter.addAction("com.drasaria.lagu.korea.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.drasaria.lagu.korea.broadcast.POSITION_CHANGED");
			filter.addAction("com.drasaria.lagu.korea.broadcast.TRACK_CHANGED");
			filter.addAction("com.drasaria.lagu.korea.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(
						audioServiceReceiver, filter);
			}
		}

		// The cache binding is requested on every start; onStop unbinds only if this returned
		// true.
		cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
				BIND_AUTO_CREATE);

		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.drasaria.lagu.korea.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.drasaria.lagu.korea.AudioCache.broadcast.LOADED");
			filter.addAction("com.drasaria.lagu.korea.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.drasaria.lagu.korea.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.drasaria.lagu.korea.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.drasaria.lagu.korea.Audio522400.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.drasaria.lagu.korea.Audio522400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.drasaria.lagu.korea.Audio522400.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.drasaria.lagu.korea.Audio522400.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.drasaria.lagu.korea.Audio522400.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(
						playlistManagerReceiver, filter);
			}
		}

		// Draws the controls before the connection completes; without a service this shows the
		// stopped state.
		updateServiceState();
	}

	/**
	 * Releases everything onStart acquired, in the same groups, and saves an expandable playlist
	 * unless the manager is already saving.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// The service connection starts the blinker again when the screen comes back paused.
		stopBlinking();

		if (playlistExpandable) {
			if (!Audio522400_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		// The sync task reads the services being unbound below, so it is cancelled first.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding only when bound or binding avoids the exception unbindService throws for a
		// connection that is not registered. serviceBinding is reset so onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The title and seek bar are looked up again when next used.
		titleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	/**
	 * -1 means no swatch; the controls bar keeps its color, and the icon colors come from the
	 * theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int swatchToUse) {
		if (toolbarSwatch != -1) {
			toolbarColor = toolbarSwatch;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(swatchToUse);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/*
	 * Show the progress on the refresh item, or remember to show it once the menu item exists.
	 */
	private void showRefreshItem() {
		// A ProgressBar replaces the refresh icon when the menu item exists; otherwise the request
		// is remembered for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));

			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/*
	 * Hide the progress spinner
	 */
	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Redraws the controls from the service: enabled with duration, position, title and buttons
	 * when it plays this playlist, or cleared to 0:00 and no_track otherwise.
	 */
	private void updateServiceState() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// Only update the UI elements if there is one.
		if (seekBar != null) {
			// Update the UI if there is an audio service and it is playing this playlist.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					// Show the duration of the current track
					seekBar.setMax(audioService.getDuration());

					// Set the title to the current track name, unless a status message is shown.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Make sure the progress bar is in the correct position.
					int pos = audioService.getCurrentPosition();
					String timeString;
					if (pos != -1) {
						seekBar.setProgress(pos);
						// Update the current time view
						timeString = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTimeText(timeString);

					// Update the total time view
					pos = audioService.getDuration();
					if (pos != -1) {
						timeString = TimeFormatter.format(pos);
					} else {
						timeString = "0:00";
					}
					setTotalTimeText(timeString);

					// Start the progress updates only if the track is playing.
					if (audioService.isPlaying()) {
						// Starts the progressUpdater loop only while playing; it stops itself
						// otherwise.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Handle seek changes
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; progress set from code also triggers this callback
						// but is skipped.
						if (fromUser && audioService != null) {
							// Seek to the new position
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}

							// Update the progress readout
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

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// The playlist isn't playing. Turn off the seekbar and related
				// indicators until the user selects a new track to play.

				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				// The user isn't playing anything, so turn off the blinker.
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/*
	 * Ask the playlist manager to expand the playlist from the track resources and save it afterwards.
	 */
	private void expandPlaylist() {
		// Sends an EXPAND request with the four resource array ids and SAVE_AFTER_EXPANDING, so
		// the manager saves the JSON and broadcasts PLAYLIST_EXPANDED.
		Intent loadIntent = new Intent("com.drasaria.lagu.korea.Audio522400.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio522400_PlaylistManager.class);

		// The expander gets only the id, modes and owner here; no tracks are added before it is
		// handed to the manager.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio522400/playlist_1";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio522400_PlaylistManager.setLoadedPlaylist(expander.build());

		loadIntent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILES_RES_ID", R.array.Audio522400_track_files);
		loadIntent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio522400_track_titles);
		loadIntent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array
				.Audio522400_track_descriptions);
		loadIntent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio522400_track_types);
		loadIntent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME", "Audio522400_playlist.json");
		loadIntent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(loadIntent);

		showRefreshItem();
	}

	/*
	 * Show the playlist in the list, then start any pending auto-play.
	 */
	private void refreshPlaylistList() {
		// Creates the adapter once, and later swaps in the new playlist, then restores the scroll
		// position.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio522400));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||: plays when the service is stopped, or paused on a
				// different playlist; a paused service on this playlist is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				// The index is consumed even when no track was started, so it cannot fire later.
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/*
	 * Ask the playlist manager to save the playlist.
	 */
	private void savePlaylist() {
		// The playlist is passed through the manager's static holder; the SAVE intent carries only
		// the file name.
		Intent saveIntent = new Intent("com.drasaria.lagu.korea.Audio522400.PlaylistManager.action.SAVE", null, this,
				Audio522400_PlaylistManager.class);
		saveIntent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME", "Audio522400_playlist.json");
		Audio522400_PlaylistManager.setLoadedPlaylist(playlist);

		startService(saveIntent);
	}

	/*
	 * Hand the loaded playlist to the audio service, keeping the service's current track selected.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// If the service holds another playlist with different content, it is left untouched.
		// Otherwise the loaded list's current index is set to the service's current item, found by
		// item and then by URI, and the list replaces the service's playlist with the service's
		// playback state.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.useStrictCompare();
				if (!servicePlaylist.contentEquals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it points at the item the service is
					// really on; otherwise the item is searched for in the loaded list.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Show a toast, reusing the previous one so that messages don't pile up.
	 *
	 * @param text The string to show
	 */
	private void showToast(String text) {
		// Null or empty text shows nothing.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void stopBlinking() {
		// Does nothing until the time view has been looked up.
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayPauseButtons(boolean paused) {
		// A true argument together with this playlist playing shows the pause button and hides
		// play; any other case shows play.
		boolean playing = paused && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/*
	 * Return true if the html is different from the last bad one.
	 */
	private boolean isNewHtml(String html) {
		// Null is never new, so a null URI does not trigger a fetch.
		boolean newHtml = html != null && !html.equals(lastBadHtml);

		return newHtml;
	}

	/*
	 * Return true if the cache service has a file for this path.
	 */
	private boolean cachedFileExists(String path) {
		// Asks the cache service for the file path and checks the disk; CacheSyncTask calls this
		// on its background thread.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	private void requestWriteSettingsPermission(int type, int position) {
		// Stores the action and position so onActivityResult can continue after the settings
		// screen closes.
		pendingPermissionRequest = type;
		pendingPermissionCode = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface
				.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The user selected the OK button
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the system write-settings page for this package; the result
						// returns to onActivityResult with code 50.
						intent.setData(Uri.parse("package:com.drasaria.lagu.korea"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// The user selected the Cancel button
						pendingPermissionRequest = -1;
						pendingPermissionCode = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// The user pressed the Back button
				pendingPermissionRequest = -1;
				pendingPermissionCode = -1;
			}
		});
	}

	private void setTotalTimeText(String text) {
		// Looked up on first use.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void applyThemeColor(int swatchIn) {
		// A missing swatch takes the foreground color of the toolbar theme; with no theme the
		// previous default stays. The selected color is a muted version of the default when the
		// theme exists.
		if (swatchIn == -1) {
			// No incoming color. Take the icon color from the toolbar theme, if there is one.
			int iconTheme = ScreenUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (iconTheme != 0) {
				swatchIn = ScreenUtils.getForegroundColor(ScreenUtils.obtainTheme(this, iconTheme));
				defaultIconColor = swatchIn;
			}
		} else {
			defaultIconColor = swatchIn;
		}

		selectedIconColor = defaultIconColor;
		int iconTheme = ScreenUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (iconTheme != 0) {
			selectedIconColor = ScreenUtils.getMutedColor(ScreenUtils.obtainTheme(this, iconTheme), defaultIconColor);
		}

		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(defaultIconColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(defaultIconColor);
		}
		icon = (ImageView) findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_shuffle);
		// Shuffle and repeat start with the selected color; the indicator updates tint them per
		// mode later.
		if (icon != null) {
			icon.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(defaultIconColor);
		}
	}

	/**
	 * Set the selected file as the type of ringtone passed in.
	 *
	 * @param position The index of the selected item
	 * @param type     The type of ringtone
	 */
	private void setRingtone(int position, int type) {
		// Checks in order: storage mounted, playlist present, valid index, not live, and, for
		// ringtones, a phone; each failure shows a toast. Passes the item, folder and type to
		// SetRingtoneService.
		if (this.isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}

				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(Audio522400.this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					// A ringtone is useless on a device that can't receive phone calls.
					if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio522400.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(Audio522400.this, SetRingtoneService.class);
					intent.putExtra("com.drasaria.lagu.korea.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.drasaria.lagu.korea.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.drasaria.lagu.korea.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(Audio522400.this, R.string.error_could_not_get_selected_item, Toast
							.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(Audio522400.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio522400.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName
					(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Play the track at this index.
	 *
	 * @param position The index of the track in the playlist, starting at 0.
	 */
	private void playTrack(int position) {
		// The item comes from the adapter, not the playlist, so a row whose adapter list has been
		// replaced gives null and nothing plays.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;

		// The item will be null if the playlist has been replaced.
		if (item != null) {
			if (audioService != null) {
				// Make sure the correct playlist is playing.
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				audioService.setResumeOnStart(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.drasaria.lagu.korea.extra.TRACK_INDEX", position);

				startService(intent);

				// The title view is looked up again on the next update.
				titleView = null;

				// If the service isn't bound, bind it; otherwise update the controls now.
				if (!serviceBound) {
					serviceBinding = true;
					// Binding with the play intent marks the bind as pending; serviceConnection
					// then redraws the controls.
					bindService(intent, serviceConnection, BIND_AUTO_CREATE);
				} else {
					updateServiceState();
				}
			}
		}
	}

	/**
	 * Build the event name string.
	 *
	 * @return The string
	 */
	private static String buildEventName() {
		// Returns "audio_event".
		String s = "Audio";
		s = s.toLowerCase();

		return s + "_event";
	}

	private String getRingtoneTypeName(int ringtoneType) {
		// Any type other than the three RingtoneManager constants throws IllegalArgumentException.
		int resourceId = R.string.ringtone;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}

		return getString(resourceId);
	}

	/*
	 * Show the track title.
	 */
	private void setTrackTitle(String text) {
		// The text is recorded even without a view, so it is saved and restored with the state.
		statusText = text;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * On connect, takes the service, redraws the controls, starts blinking if paused, shares or
	 * hands over the playlist, and runs any pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
		                               IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).service
					.get();

			serviceBound = true;
			updateServiceState();

			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkController != null) {
						blinkController.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					// If the service is playing the same playlist, use the service's copy.
					if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;

						audioService.resumePosition = 0;
						audioService.setResumeOnStart(false);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					// The service has no playlist yet, so give it ours.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setResumeOnStart(false);
				}

				// The launch index wins over the track-0 auto-play.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its old reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
		                               IBinder service) {
			// On connect, switches to the shared cache file, merges the per-activity cache file
			// into it, and starts a sync pass.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheServiceBound = true;

			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio522400_cache.dat");

			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio522400.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Reconciles each playlist item's cache entry with the files on disk and with what the service
	 * is playing, off the main thread; returns whether anything changed so onPostExecute can
	 * redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio522400 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean storageAvailable = ConnectivityPrefs.isStorageAvailable();
				boolean downloadAllowed = ConnectivityPrefs.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean isPlayingPlaylist = activity.playlist
							.isSamePlaylist(activity.audioService.getPlaylist());

					// The playing item applies only when this playlist is the service's; otherwise
					// AudioItem.empty() is compared.
					AudioItem playingItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();

					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							boolean isTheSame = item.matches(playingItem);

							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A complete entry whose file is gone becomes incomplete; a
								// DOWNLOADED entry becomes complete if its file exists, or goes
								// back to NONE.
								if (cacheItem.complete) {
									// Make sure the cached file still exists
									boolean localFileExists = storageAvailable && activity.cachedFileExists(cacheItem.filePath);
									if (!localFileExists) {
										activity.audioCacheService.setComplete(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean localFileExists = storageAvailable && activity.cachedFileExists(cacheItem.filePath);
									if (localFileExists) {
										activity.audioCacheService.setComplete(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items are downloaded when downloads are allowed, except
								// live or non-downloadable items.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									// Download queued items now
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isPlayingPlaylist || !isTheSame)) {
									// Only the item that is actually playing may stay marked as playing.
									activity.audioCacheService.setStatus(uri,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Mark the state of the item that is playing
							if (isPlayingPlaylist && isTheSame) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without an audio service, only check the cached files.
					int count = activity.playlist.size();

					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.complete) {
									// Make sure the cached file still exists
									boolean localFileExists = storageAvailable && activity.cachedFileExists(cacheItem.filePath);
									if (!localFileExists) {
										activity.audioCacheService.setComplete(uri, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean localFileExists = storageAvailable && activity.cachedFileExists(cacheItem.filePath);
										if (localFileExists) {
											activity.audioCacheService.setComplete(uri, true);
										} else {
											activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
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

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;

			// A cancelled pass or no change leaves the list as it is.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's success and error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.drasaria.lagu.korea.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.drasaria.lagu.korea.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Any cache broadcast redraws every row, since rows show each track's cache state.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The rows show each track's cache state.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Ignores broadcasts unless the service is playing this playlist; state changes update
	 * buttons, title, seek bar and blinking, then redraw the rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.drasaria.lagu.korea.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.drasaria.lagu.korea.extra.STATE");
				intent.getIntExtra("com.drasaria.lagu.korea.extra.PLAYER_TYPE", 0);

				// valueOf throws for a missing or unknown state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state) {
					case Preparing:
						// Preparing: new title, pause button, no blinking, and the position reset
						// to 0:00.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// The seek bar is looked up again if it is not cached.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						stopBlinking();

						// Clear the track title unless it already shows that there is no track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// Playing redraws everything, which also restarts the progress loop.
						updateServiceState();

						// Show the playing state.
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						// Paused shows the play button and blinks the time.
						updatePlayPauseButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.drasaria.lagu.korea.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Position updates move the seek bar and time directly.
					int position = intent.getIntExtra("com.drasaria.lagu.korea.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}

			} else if ("com.drasaria.lagu.korea.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.drasaria.lagu.korea.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; while stopped, a title other than no_track is cleared
				// instead.
				if (text != null && text.length() != 0) {
					// While stopped, keep the title cleared.
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else if ("com.drasaria.lagu.korea.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.drasaria.lagu.korea.broadcast.ERROR".equals(action)) {
				String errorString = intent.getStringExtra("com.drasaria.lagu.korea.extra.ERROR_MESSAGE");

				if (errorString != null) {
					// Errors replace the title with the message.
					setTrackTitle(errorString);
				}
			}
		}
	}

	/**
	 * Installs playlists the manager loaded or expanded, expands again when nothing could be
	 * loaded, and stops the spinner on an expansion error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.drasaria.lagu.korea.Audio522400.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service gets the loaded playlist if it has none or is playing ours.
				boolean currentPlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist()
						.isSamePlaylist(playlist)) {
					currentPlaylist = false;
				}

				// Modes are read from preferences before replacing the playlist, so the user's
				// modes override those stored in the file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio522400_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save the playlist with the current modes.
					savePlaylist();

					if (currentPlaylist) {
						// currentPlaylist true means audioService is not null.
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					updateServiceState();

					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkController != null) {
								blinkController.start();
							}
						}
					}
				}
			} else if ("com.drasaria.lagu.korea.Audio522400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// There is no saved playlist, or it expired. Expand it again.
				expandPlaylist();
			} else if ("com.drasaria.lagu.korea.Audio522400.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The service gets the expanded playlist if it has none or is playing ours.
				boolean currentPlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist()
						.isSamePlaylist(playlist)) {
					currentPlaylist = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio522400_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (currentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				hideRefreshItem();
			} else if ("com.drasaria.lagu.korea.Audio522400.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.drasaria.lagu.korea.Audio522400.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.drasaria.lagu.korea.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for an unknown status name; only ERROR_EXPANDING hides the
					// spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
