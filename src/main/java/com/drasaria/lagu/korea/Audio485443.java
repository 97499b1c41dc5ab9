/*
 * An Android screen that shows one playlist of audio tracks and drives playback through a bound
 * AudioService, with a second bound service for the download cache and a playlist manager service
 * that loads, expands and saves the playlist in the background. onCreate either builds the
 * playlist from resource arrays or asks the manager for it. onStart binds both services and
 * registers local broadcast receivers, and onStop undoes all of that. The receivers, the service
 * connections and user clicks all feed the same fields (playlist, audioService, cached views) and
 * refresh the seek bar, title, play/pause buttons and list rows. Shuffle and repeat modes are
 * persisted in shared preferences. Setting a track as a ringtone goes through a write-settings
 * step and then a storage permission step, with pendingType and pendingIndex carrying the request
 * between callbacks.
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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener; refreshList passes this activity for all three roles when it creates the
 * PlaylistAdapter.
 */
public class Audio485443 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so every instance shares one checker; it is only consulted by isParentReachable with
	 * the "material" key.
	 */
	private static AndromoActivity.ParentChecker sharedActivityState = new AndromoActivity.ParentChecker();
	private static boolean enabledFlag = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Stays -1 until onCreate looks it up; the share actions use it for the fallback "listening
	 * to" text with the app label.
	 */
	int appLabelId = -1;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private boolean retainedInstance;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private Playlist playlist;
	/**
	 * -1 in both pendingType and pendingIndex means no ringtone request is in flight. They are set
	 * before any permission dialog or request and cleared on every exit path: cancel, negative
	 * button, permission result, or a completed save. pendingType also serves as the
	 * runtime-permission request code.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	/**
	 * Overwritten from PodcastPreferences on every onStart, so the value given here only holds
	 * before the first start.
	 */
	private PlayerKind streamMode = PlayerKind.STREAM;
	private Toast toast = null;
	private int toolbarColor;
	private int accentColor = -536870913;
	private int iconColor = -536870913;
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Feature switches for the context menu and options menu: ringtone, notification sound, alarm
	 * sound, per-track share, and pinning the share action in the toolbar.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept; it is saved and restored
	 * across recreation together with playlistExpandable.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * When true and the player service is available, the service connection or refreshList starts
	 * track 0; onCreate resets it to false.
	 */
	private boolean scrollPending;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra; it is consumed once, by
	 * refreshList or the service connection, and then set back to -1.
	 */
	private int autoPlayIndex = -1;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that a refresh spinner was requested while the menu did not exist yet;
	 * onCreateOptionsMenu shows the spinner when the flag is set.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Each run flips blinkVisible, so the current-time label alternates between visible and
	 * invisible, which makes the time flash while playback is paused. Blinking starts on the
	 * Paused state, and stopBlink stops it and forces the label back to visible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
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
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is being constructed on the main thread, so the runnables posted
	 * to it run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Updates the seek bar and time label once and, while the service reports playing, posts
	 * itself again after 1000 ms. The chain ends on its own when playback stops, and updateSeekBar
	 * starts it again. A position of -1 is written to the bar as is and shown as "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	/**
	 * Set by onCreateDialog to the inflated track-info layout; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched. While it is non-null an info request is outstanding;
	 * it is saved as a parcelable so a recreated activity restores it and counts as restoring the
	 * info dialog.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata fetch. onDestroy and the progress dialog's cancel listener cancel it,
	 * and showTrackInfo clears it once a result arrives.
	 */
	MetadataTask infoTask;
	/**
	 * Compared with a live stream's uri by isNewHtml. When they are equal, the info dialog skips
	 * the stream lookup and shows an empty result. It is saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Last text passed to setTrackTitle, recorded even when the title view is missing, and saved
	 * so the title survives recreation.
	 */
	private String statusText;

	/**
	 * Reports whether this app may write system settings: on API 23 and later it asks
	 * Settings.System.canWrite, and earlier versions always return true. Every ringtone action
	 * checks it before the storage permission step.
	 */
	private boolean p() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Stores the request, then asks the user to confirm. OK opens the system write-settings screen
	 * for this package with request code 50, and onActivityResult picks the flow back up from
	 * there. The negative button, any other button, or cancelling clears the pending request so a
	 * later result does nothing.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingType = type;
		pendingIndex = index;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.drasaria.lagu.korea"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingType = -1;
						pendingIndex = -1;
						break;
					}
					default: {
						pendingType = -1;
						pendingIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
				cancelListener);
	}

	/**
	 * Treats the device as a phone when no TelephonyManager is returned or when the phone type is
	 * anything but PHONE_TYPE_NONE. The ringtone menu entry and the ringtone type in setRingtone
	 * depend on it.
	 */
	private boolean hasPhone() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Second gate of the ringtone flow, for storage access. When the permission is missing, it
	 * either explains first (if Android asks for a rationale) and then requests, or requests
	 * directly. Either way the request code is the item type (1, 2 or 3), which
	 * onRequestPermissionsResult maps back. When the permission is already granted, it saves at
	 * once and clears the pending request.
	 */
	private void saveWithPermission(int type, int index) {
		pendingType = type;
		pendingIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Reads pendingType when the button is clicked; it holds the same
								// value as the type argument because it was set on entry.
								ActivityCompat.requestPermissions(Audio485443.this, new
										String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE
										}, pendingType);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE: {
								pendingType = -1;
								pendingIndex = -1;
								break;
							}
							default: {
								pendingType = -1;
								pendingIndex = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface
						.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), listener,
						cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission
						.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else { // Permission already granted; don't need to request.
			// A type other than the three ringtone kinds saves nothing, but the pending request is
			// still cleared below.
			switch (type) {
				case ITEM_SET_TRACK_RINGTONE: {
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case ITEM_SET_TRACK_NOTIFICATION: {
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case ITEM_SET_TRACK_ALARM: {
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Both buttons share the click listener, which tells them apart by the which argument; back or
	 * an outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener okOnClickListener,
			DialogInterface.OnCancelListener cancelOnCancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okOnClickListener)
				.setNegativeButton(android.R.string.cancel, okOnClickListener)
				.setOnCancelListener(cancelOnCancelListener)
				.create()
				.show();
	}

	/**
	 * Request codes 1 to 3 are the ringtone item types passed by saveWithPermission, and the track
	 * comes from pendingIndex stored earlier. An empty grantResults array, as for an interrupted
	 * request, sets nothing. The pending request is cleared for every code, including those handed
	 * to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
			grantResults) {
		switch (requestCode) {
			case ITEM_SET_TRACK_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case ITEM_SET_TRACK_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ITEM_SET_TRACK_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: super.onRequestPermissionsResult(requestCode, permissions, grantResults); break;
		}

		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * On return from the write-settings screen (code 50), this checks p() again instead of
	 * trusting resultCode. If access is now granted and a request is pending, the storage
	 * permission step continues; otherwise the request is dropped. The base class sees every
	 * result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (p()) {
				if (pendingType != -1 && pendingIndex != -1) {
					saveWithPermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing its name and a
	 * maximum age in milliseconds. The outcome comes back as the PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast that PlaylistManagerReceiver handles.
	 */
	private void refreshPlaylistIfStale(long numMilliseconds) {
		Intent act = new Intent("com.drasaria.lagu.korea.Audio485443.PlaylistManager.action.LOAD", null, this,
				Audio485443_PlaylistManager.class);

		act.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME", "Audio485443_playlist.json");
		act.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.MAX_AGE_MILLISECS", numMilliseconds);

		startService(act);
	}

	/**
	 * Returns true only for a non-null value that differs from lastBadHtml; null counts as not
	 * new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Receives the result of an info fetch. It clears infoTask and pendingItem first so a later
	 * cancel or save does not restart the fetch, then posts the dialog work to the UI thread. It
	 * removes the progress dialog, fills the trackInfo fields and shows the info dialog. Artist,
	 * album and year are always blanked here, so their sections stay hidden.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult info) {
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					String crlf = System.getProperty("line.separator");

					removeDialog(DIALOG_INFO_PROGRESS);

					// The empty result is recognised by identity with LoadResult.empty(), so only
					// that shared instance counts as no data.
					boolean isValid = info != null && info != LoadResult.empty();
					String metadata = "";

					if (isValid) {
						// With a song title in the result, the dialog title becomes the item
						// title, two line separators, then the song title; otherwise it is the
						// item title alone.
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Builds five lines joined by the platform line separator: online or
						// offline (status non-zero means online), current and unique listeners,
						// peak listeners, max listeners, and bitrate.
						metadata = getString(info.status != 0 ? R.string.metadata_status_online :
										R.string.metadata_status_offline) + crlf + getString(R
										.string.metadata_current_listeners, info.currentListeners,
										info.uniqueListeners) +
								crlf + getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf +
										getString(R.string.metadata_max_listeners, info.maxListeners) +
										crlf + getString(R.string.metadata_bitrate, info.bitrate);

					} else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = metadata;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Reads "listIndex" from the activity's private preferences, where saveState writes it, and
	 * scrolls the list there; the default is row 0.
	 */
	private void restoreScroll() {
		SharedPreferences state = getPreferences(Context.MODE_PRIVATE);

		if (state != null) {
			int index = state.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * A named preference file holding REPEAT_MODE and PLAYLIST_MODE, kept apart from the
	 * getPreferences store used for scroll and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.drasaria.lagu.korea.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored string must be a RepeatMode constant name, as setRepeatMode writes it; OFF is the
	 * default when nothing is stored. Null is returned only when no preferences object is
	 * available.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences settings = getPrefs();

		if (settings != null) {
			return Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}

		return null;
	}

	/**
	 * Resolves the mode from preferences first, then the local playlist, then the service, and
	 * finally OFF. Because loadRepeatMode returns OFF when nothing is stored, the later fallbacks
	 * are reached only when preferences are unavailable.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();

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

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences settings = getPrefs();

		if (settings != null) {
			return Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return null;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode playlistMode = loadShuffleMode();

		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	/**
	 * SEQUENTIAL and any other value reset the shuffle drawable and use the muted icon colour.
	 * SHUFFLE only changes the tint to the accent colour and keeps the current drawable.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode playlistMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			switch (playlistMode) {
				case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, updates the indicator,
	 * persists the mode and shows the toast. The local list is reshuffled whenever SHUFFLE is
	 * chosen.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastMessage) {
		// Apply playlist mode change in GUI even if playlist is null

		Playlist playing = null;

		if (this.playlist != null) {
			this.playlist.shuffleMode = playlistMode;

			if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		if (audioService != null) {
			playing = audioService.getPlaylist();
		}

		if (playing != null) {
			playing.shuffleMode = playlistMode;

			// After the service connection, playing and this.playlist can be one object that was
			// just shuffled above; hasSameOrder then holds, so the list is not shuffled a second
			// time. A different service list, or no local list, gets its own shuffle.
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE && ((this.playlist != null) ? !playing
					.hasSameOrder(this.playlist) : true)) {
				playing.shuffle();
			}
		}

		updateShuffleIndicator(playlistMode);

		SharedPreferences settings = getPrefs();

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF uses the plain repeat drawable with the muted icon colour, ONE_TRACK uses the repeat-one
	 * drawable in accent, and ALL_TRACKS uses the plain drawable in accent. The drawable is set
	 * after the switch for every case.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			int imageResId = R.drawable.ic_repeat_black_24dp;

			switch (repeatMode) {
				case OFF: {
					repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					imageResId = R.drawable.ic_repeat_black_24dp;
					break;
				}
				case ONE_TRACK: {
					imageResId = R.drawable.ic_repeat_one_black_24dp;
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatIndicator.setColorFilter(ScreenUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					imageResId = R.drawable.ic_repeat_black_24dp;
					break;
				}
				default: {
					repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				}
			}

			repeatIndicator.setImageDrawable(getResources().getDrawable(imageResId));
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, then updates the indicator, persists
	 * the mode under "REPEAT_MODE" with a synchronous commit, and shows the toast if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences settings = getPrefs();

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Reuses a single Toast, so quick repeated taps on the shuffle or repeat buttons replace the
	 * text instead of queuing several toasts.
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
	 * A swatch of -1 means no colour was supplied. In that case the accent comes from the toolbar
	 * theme's foreground colour when the theme attribute resolves, and otherwise the previous
	 * accent is kept. The icon colour is a muted version of the accent when a toolbar theme
	 * exists, and the accent itself when not. Transport buttons, title and times get the accent,
	 * and the shuffle and repeat indicators get the icon colour.
	 */
	private void applyThemeColor(int swatch) {
		if (swatch == -1) {
			int toolbarTheme = ScreenUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				accentColor = ScreenUtils.getForegroundColor(ScreenUtils.obtainTheme(this, toolbarTheme));
			}
		} else {
			accentColor = swatch;
		}

		// Assigned before the theme lookup so the icon colour equals the accent when the toolbar
		// theme attribute resolves to 0.
		iconColor = accentColor;

		int toolbarTheme = ScreenUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0) {
			iconColor = ScreenUtils.getMutedColor(ScreenUtils.obtainTheme(this, toolbarTheme), accentColor);
		}

		{
			ImageView playButton = (ImageView)findViewById(R.id.play);

			if (playButton != null) {
				playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			ImageView pauseButton = (ImageView)findViewById(R.id.pause);

			if (pauseButton != null) {
				pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			TextView trackTitle = (TextView)findViewById(R.id.track_title);

			if (trackTitle != null) {
				trackTitle.setTextColor(accentColor);
			}
		}
		{
			TextView trackTime = (TextView)findViewById(R.id.time_current);

			if (trackTime != null) {
				trackTime.setTextColor(accentColor);
			}
		}
		{
			ImageView prevButton = (ImageView)findViewById(R.id.prev);

			if (prevButton != null) {
				prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			ImageView nextButton = (ImageView)findViewById(R.id.next);

			if (nextButton != null) {
				nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);

			if (shuffleIndicator != null) {
				shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

			if (repeatIndicator != null) {
				repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			TextView trackLength = (TextView)findViewById(R.id.time_total);

			if (trackLength != null) {
				trackLength.setTextColor(accentColor);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio485443_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();

		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private static String eventName() {
		return "audio" + "_event";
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
	protected boolean isParentReachable() {
		return sharedActivityState.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A primary of -1 leaves the controls bar with its layout colour. The accent is always
	 * forwarded, and -1 there makes applyThemeColor fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primary, final int accent) {
		if (primary != -1) {
			toolbarColor = primary;

			LinearLayout controlsBar = (LinearLayout)findViewById(R.id.music_controls);

			if (controlsBar != null) {
				controlsBar.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(accent);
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
	 * The order matters. The broadcast manager must exist before onStart registers receivers, and
	 * the controls stub must be inflated before its buttons are looked up. Saved state must be
	 * restored before the playlist load is requested, because restoring the info dialog changes
	 * the load's maximum age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio485443_activity_title);

		// With the inflated id set to NO_ID, the inflated controls keep the ids from their own
		// layout; if inflation returns nothing, the stub is hidden.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);

		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);

			View musicControlsView = musicControls.inflate();

			if (musicControlsView == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);

		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Fixed size tells the RecyclerView that adapter changes do not alter its own dimensions,
		// so the frequent notifyDataSetChanged calls from receivers skip a relayout of the list
		// itself.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1) {
			appLabelId = AppInfo.getLabelId(this);
		}

		boolean restoringTrackInfo = false;

		// A saved pendingItem means an info fetch was interrupted; it counts as restoring the info
		// dialog even if showingTrackInfo was false.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null) {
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

			// Puts the last status text back into the title view at once, so the bar does not
			// flash empty before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null) {
			// -1 means the launching intent asked for no autoplay.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		scrollPending = false;

		// When the manager is idle, an expandable playlist is requested through LOAD and the
		// refresh action is enabled. Otherwise a fixed playlist is built right here from four
		// parallel resource arrays and shown. When the manager is busy, a fresh start recomputes
		// the flags, and a running expansion shows the refresh spinner.
		if (!Audio485443_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio485443_track_types, R.array
					.Audio485443_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Normally one day, 24 * 60 * 60 * 1000 = 86,400,000 ms; when the info dialog is
				// open or being restored, 0 is passed instead.
				long numMilliseconds = !showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000 : 0;

				refreshPlaylistIfStale(numMilliseconds);
			} else {
				// Uses the same playlist id string and owner class name as expandPlaylist, and
				// takes the persisted shuffle and repeat modes.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio485443/playlist_0";

				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
						R.array.Audio485443_track_files, R.array.Audio485443_track_titles,
						R.array.Audio485443_track_descriptions, R.array.Audio485443_track_types);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();

				playlist = resourceExpander.build();

				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio485443_track_types, R.array
						.Audio485443_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio485443_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		{
			WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
			Display d = windowManager.getDefaultDisplay();

			if (d != null) {
				lastRotation = d.getRotation();
			}
		}

		// Starts with the theme-derived colours; onToolbarSwatchReady may recolour later with an
		// extracted swatch.
		applyThemeColor(-1);
	}

	/**
	 * Cancels any info fetch so AsyncTask does not deliver its result to this finished activity,
	 * and drops the service reference; unbinding itself happens in onStop.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * The shuffle entries leave handled false, so the base class also receives them. Repeat
	 * entries act only when a local playlist exists. Refresh saves scroll state and starts an
	 * expansion. Stop is sent to the service as an intent rather than as a direct call.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		final int itemId = item.getItemId();
		Playlist.ShuffleMode playlistMode;
		Playlist.RepeatMode repeatMode;

		switch (itemId) {
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				handled = true;

				break;
			}
			case R.id.shuffle_mode_off: {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(playlistMode, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				playlistMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(playlistMode, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.refresh: {
				saveState();
				expandPlaylist();
				Audio485443.eventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			// The share text comes from the service when it is prepared: "listening to" plus the
			// now-playing text unless that equals the no-track string, then the shareable uri.
			// Without a prepared service it comes from describeItem on the local current track. If
			// both give nothing, the app label is used.
			case R.id.share: {
				String message = "";

				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}

					AudioItem trackInfo = audioService.getCurrentItem();

					if (trackInfo != null && trackInfo.hasShareableUrl()) {
						if (message.length() > 0) {
							message = message + " ";
						}

						message = message + trackInfo.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					message = describeItem(currentItem);
				}

				// Guarantees the shared text is never empty: with no track information it names
				// the app.
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
				}

				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(android.content.Intent.EXTRA_TEXT, message);
				startActivity(i);

				handled = true;

				break;
			}
			case R.id.goto_current_track: {
				handled = true;

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				break;
			}
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Builds a template playlist with the persisted modes, places it in the manager's static slot,
	 * and sends EXPAND with the four resource array ids and the file name, asking the manager to
	 * save afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR, and the spinner shown
	 * here is hidden by either one.
	 */
	private void expandPlaylist() {
		Intent act = new Intent("com.drasaria.lagu.korea.Audio485443.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio485443_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio485443/playlist_0";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		// The template is stored before the intent is sent, so it is in place when the service
		// handles EXPAND.
		Audio485443_PlaylistManager.setCurrentPlaylist(expander.build());

		act.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILES_RES_ID", R.array.Audio485443_track_files);
		act.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio485443_track_titles);
		act.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio485443_track_descriptions);
		act.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio485443_track_types);
		act.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME", "Audio485443_playlist.json");
		act.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(act);

		showRefreshItem();
	}

	/**
	 * Hands the current playlist to the manager's static slot and then sends SAVE with the same
	 * file name that LOAD and EXPAND use.
	 */
	private void savePlaylist() {
		Intent act = new Intent("com.drasaria.lagu.korea.Audio485443.PlaylistManager.action.SAVE", null, this,
				Audio485443_PlaylistManager.class);

		act.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME", "Audio485443_playlist.json");
		Audio485443_PlaylistManager.setCurrentPlaylist(playlist);
		startService(act);
	}

	/**
	 * With the menu item present, its action view is replaced by a spinning ProgressBar. Before
	 * the menu exists, the request is only recorded in startProgressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshItem() {
		if (refreshMenuItem != null) {
			startProgressWhenReady = false;

			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * True only when the service is connected, a local playlist exists, and the service's playlist
	 * counts as the same playlist by isSamePlaylist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Looks the seek bar up again each time because onStop clears it. When this list is not the
	 * one playing, all controls are reset to an idle state and the rows are redrawn. Otherwise it
	 * sets the bar's range from the duration and the position, schedules the progress updates,
	 * installs the drag listener and updates play/pause.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					int totalTime = audioService.getDuration();

					seekBar.setMax(totalTime);
					// The title is replaced only when the cached view was cleared (playTrack and
					// onStop do that), nothing was shown yet, or the no-track text is showing, so
					// an error message set by a broadcast is not overwritten.
					if (titleView == null || statusText == null || statusText.equals(getString(R
							.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentTime = audioService.getCurrentPosition();
					String timeString;

					if (currentTime != -1) {
						seekBar.setProgress(currentTime);

						timeString = TimeFormatter.format(currentTime);
					} else {
						seekBar.setProgress(0);

						timeString = "0:00";
					}

					setCurrentTime(timeString);

					timeString = "0:00";
					totalTime = audioService.getDuration();

					if (totalTime != -1) {
						timeString = TimeFormatter.format(totalTime);
					}

					setTotalTime(timeString);

					// Starts the one-second progress chain only while playing; a paused track
					// shows a static position.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while this list is playing; the time label still
				// follows the thumb in every case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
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
			}
		}
	}

	/**
	 * When the player service connects, it stores the service and refreshes the seek bar, and it
	 * resumes blinking if this list is paused. It then makes both sides share one playlist: the
	 * service's instance is adopted when it is the same list, or this list is given to the service
	 * when it has none or an empty one. After that it runs any pending autoplay and redraws the
	 * mode indicators.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		// onServiceConnected gets the audioService instance and connects the Player to it
		@Override
		public void onServiceConnected(ComponentName name, IBinder iservice) {
			audioService = (AudioService)((ServiceBinder)iservice).service.get();
			serviceBound = true;

			updateSeekBar();

			if (audioService != null && isPlayingCurrentPlaylist()) {
				AudioService.PlaybackState playbackState = audioService.getPlaybackState();

				if (playbackState == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist playing = audioService.getPlaylist();

				// Adopting the service's object means later shuffle and repeat changes made
				// through this.playlist reach the playing list directly.
				if (playing != null && playing.size() != 0) {
					if (playlist.isSamePlaylist(playing)) {
						playlist = playing;

						audioService.resumePosition = 0;
						audioService.setResumeOnStart(false);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							((PlaylistAdapter)adapter).setPlaylist(playing);
						}
					}
				} else {
					audioService.setPlaylist(playlist);

					audioService.resumePosition = 0;
					audioService.setResumeOnStart(false);
				}

				// A pending autoplay index wins over scrollPending. Either way it is consumed, so
				// a reconnection does not start the track again.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);

					autoPlayIndex = -1;
					scrollPending = false;
				} else if (scrollPending) {
					playTrack(0);

					scrollPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// onServiceDisconnected clears bindings
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its old reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * When the cache service connects, it switches to the shared "audio_cache.dat" file and merges
	 * this screen's own cache file into it. Then it starts CacheSyncTask to reconcile cache
	 * records with the files on disk and with player state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder iservice) {
			audioCacheService = (AudioCacheService)((ServiceBinder)iservice).service.get();
			cacheBound = true;

			// The switch comes first so the merge writes into the shared cache file.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio485443_cache.dat");

			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio485443.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;

			cacheSession = null;
		}
	};

	/**
	 * Sets the local current index, then plays only if the adapter has an item at that index and
	 * the service is connected. The service receives the playlist and a play intent with the
	 * index. If the service is not bound yet, the same intent is used to bind, and
	 * onServiceConnected refreshes the UI.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setResumeOnStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("com.drasaria.lagu.korea.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clearing the cached title view makes updateSeekBar write the new now-playing text.
			titleView = null;

			// bindPending stops onStart from binding a second time before the connection arrives.
			if (!serviceBound) {
				bindPending = true;

				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	// Merges the current track and player state of the service's playlist into the loaded one
	private void syncServicePlaylist(Playlist loaded) {
		// Strict comparison is switched on first and stays on for later comparisons. If the
		// service's list already has the same content as this.playlist, only the playback state is
		// copied. A list that is a different playlist entirely leaves the service untouched.
		// Otherwise the playing track's index is located in the loaded list and carried over
		// before the service is given the loaded list.
		if (audioService != null && loaded != null) {
			Playlist playing = audioService.getPlaylist();

			if (playing != null) {
				Playlist.useStrictCompare();

				if (!playing.contentEquals(playlist)) {
					if (!playing.isSamePlaylist(loaded)) {
						return;
					}

					int playingIndex = playing.getCurrentIndex();

					// When the service's index no longer points at its current item, the item is
					// searched in the loaded list by value and then by uri. Example: the current
					// item was index 3 of the old list and is index 5 of the loaded one, so
					// indexOf returns 5.
					if (playingIndex == -1 || !AudioItem.areSame(playing
							.getItem(playingIndex), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();

						if (playingItem != null) {
							playingIndex = loaded.indexOf(playingItem);

							if (playingIndex == -1) {
								playingIndex = loaded.indexOfUri(playingItem.uri);
							}
						} else {
							playingIndex = -1;
						}
					}

					if (loaded.isValidIndex(playingIndex)) {
						loaded.setCurrentIndex(playingIndex);
					}
				}

				// A service with no playlist skips this and simply receives the loaded list below.
				loaded.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(loaded);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Requires a connected cache service and a non-empty name, then checks that the file at the
	 * service's path exists.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Does nothing until the time view has been looked up. Forcing visibility afterwards keeps the
	 * label from staying hidden if blinking stopped in its invisible phase.
	 */
	private void stopBlink() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();

				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setCurrentTime(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	private void setTotalTime(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	/**
	 * statusText is updated even when the title view cannot be found, so it can be saved and
	 * restored later.
	 */
	private void setTrackTitle(String s) {
		statusText = s;

		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(s);
		}
	}

	/**
	 * Shows pause only when playing and this list is the service's list; playback started from
	 * another screen leaves the play button visible here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Appends the non-empty parts among album, artist and year in that order, inside parentheses
	 * and joined by ", ", and adds the uri when it is shareable. Example: title "Song", album
	 * "Best", artist "A", no year gives "Song (Best, A)". With no title only the uri is used. The
	 * result is wrapped in the listening-to string, or is empty when there is nothing to say.
	 */
	private String describeItem(AudioItem item) {
		String message = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					String suffix = "";

					suffix += " (";

					if (hasAlbum) {
						suffix += album;

						if (hasArtist) {
							suffix += ", " + artist;

							if (hasYear) {
								suffix += ", " + year;
							}
						} else {
							if (hasYear) {
								suffix += ", " + year;
							}
						}
					} else if (hasArtist) {
						suffix += artist;

						if (hasYear) {
							suffix += ", " + year;
						}
					} else {
						if (hasYear) {
							suffix += year;
						}
					}

					suffix += ")";

					title = title + suffix;
				}

				if (item.hasShareableUrl()) {
					// title is non-empty at this point, so a space always separates it from the
					// uri.
					message = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					message = title;
				}
			} else {
				// With no title, the uri alone is used. An item with neither gives an empty text.
				String itemUri = item.uri;

				if (itemUri != null && itemUri.length() > 0) {
					message = item.uri;
				}
			}
		}

		return message.length() > 0 ? getString(R.string.listening_to, message) : "";
	}

	/**
	 * Ticks the submenu entries that match the current shuffle and repeat modes; the return value
	 * always comes from the base class.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean handled = false;
		final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleModeItem != null) {
			final SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();

			if (shuffleModeMenu != null) {
				final Playlist.ShuffleMode playlistMode = getShuffleMode();
				final int subItemId = playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id
						.shuffle_mode_off : R.id.shuffle_mode_on;
				final MenuItem shuffleModeSubMenuItem = shuffleModeMenu.findItem(subItemId);

				if (shuffleModeSubMenuItem != null) {
					shuffleModeSubMenuItem.setChecked(true);
				}
			}
		}

		final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

		if (repeatModeItem != null) {
			final SubMenu repeatModeMenu = repeatModeItem.getSubMenu();

			if (repeatModeMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatSubItemId = R.id.repeat_mode_off;

				switch (repeatMode) {
					case OFF: {
						repeatSubItemId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						repeatSubItemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						repeatSubItemId = R.id.repeat_mode_all;
						break;
					}
				}

				final MenuItem repeatModeSubMenuItem = repeatModeMenu.findItem(repeatSubItemId);

				if (repeatModeSubMenuItem != null) {
					repeatModeSubMenuItem.setChecked(true);
				}
			}
		}

		if (!handled) {
			handled = super.onPrepareOptionsMenu(menu);
		}

		return handled;
	}

	/**
	 * Pins the share action with its icon, or removes it. The refresh item is kept and remembered
	 * only when the playlist can be refreshed, and a deferred spinner request is applied to it
	 * right away. The base overload receives the inflater and false.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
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

		// Until this runs, refreshMenuItem is null and showRefreshItem only records the request.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onPause() {
		super.onPause();

		saveState();

		retainedInstance = false;
	}

	/**
	 * Creates the adapter on first use or hands it the new playlist, then restores the scroll
	 * position. With the service connected it may start a track. A pending autoplay index plays
	 * when the service is stopped, or paused on another list, and is consumed either way. Without
	 * one, track 0 plays under the same conditions, but only when scrollPending is set.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		{
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this,
						this, this, playlist, R.layout.audio_list_row_audio485443));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			restoreScroll();

			if (playlist != null && audioService != null) {
				boolean playingList = false;

				// Example: the service is paused on another screen's list, so playingList is false
				// and autoPlayPlaying is true, and the requested track replaces it; paused on this
				// same list, nothing is started.
				if (autoPlayIndex >= 0) {
					playingList = playlist.isSamePlaylist(audioService.getPlaylist());

					boolean autoPlayNew = audioService.isStopped();
					boolean autoPlayPlaying = audioService.isPaused() && !playingList;

					if (autoPlayNew || autoPlayPlaying) {
						playTrack(autoPlayIndex);
					}

					autoPlayIndex = -1;
				} else {
					// Returning here leaves scrollPending untouched; it is only reset after an
					// autoplay attempt.
					if (!scrollPending) {
						return;
					}

					playingList = playlist.isSamePlaylist(audioService.getPlaylist());

					boolean autoPlayNew = audioService.isStopped();
					boolean autoPlayPlaying = audioService.isPaused() && !playingList;

					if (autoPlayNew || autoPlayPlaying) {
						playTrack(0);
					}
				}

				scrollPending = false;
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The keys mirror those read in onCreate. The scroll offset is taken from the dialog's scroll
	 * view only while the info dialog is showing; otherwise no scroll offset is saved and onCreate
	 * falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// trackInfoView exists only after the info dialog has been created once.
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
	 * Stores the first fully visible row as "listIndex", using 0 when none is fully visible, plus
	 * the playlist's playback state and current index, in the activity's private preferences with
	 * a synchronous commit.
	 */
	private void saveState() {
		if (layoutManager != null) {
			int offset = 0;
			int index = 0;

			// RecyclerView.NO_POSITION is returned when no row is completely visible, for example
			// while the list is empty.
			offset = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (offset == RecyclerView.NO_POSITION) {
				index = 0;
			} else {
				index = offset;
			}

			SharedPreferences state = getPreferences(Context.MODE_PRIVATE);

			if (state != null) {
				SharedPreferences.Editor editor = state.edit();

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
	}

	/**
	 * Binds the player service unless it is bound or a bind is pending, registers the four local
	 * receivers, binds the cache service, and refreshes the seek bar. Each receiver is created
	 * only when its field is null, and onStop clears the fields, so every start registers each
	 * receiver exactly once.
	 */
	@Override
	public void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getPlayerKind(this);

		// The START intent is only used to bind; onServiceConnected finishes the setup.
		if (!serviceBound) {
			if (!bindPending) {
				bindPending = true;

				Intent intent = new Intent("com.drasaria.lagu.korea.audio.action.START", null, this, AudioService.class);

				intent.putExtra("com.drasaria.lagu.korea.extra.PLAYER_TYPE", 0);

				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Playback broadcasts from the service: state, now-playing text, position, track change
		// and errors.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.drasaria.lagu.korea.broadcast.STATE_CHANGED");

			filter.addAction("com.drasaria.lagu.korea.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.drasaria.lagu.korea.broadcast.POSITION_CHANGED");
			filter.addAction("com.drasaria.lagu.korea.broadcast.TRACK_CHANGED");
			filter.addAction("com.drasaria.lagu.korea.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Holds bindService's return value, true when binding began, so onStop can unbind even
		// before the connection callback arrives.
		cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
				Context.BIND_AUTO_CREATE);

		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.drasaria.lagu.korea.AudioCache.broadcast.STATUS_CHANGE");

			filter.addAction("com.drasaria.lagu.korea.AudioCache.broadcast.LOADED");
			filter.addAction("com.drasaria.lagu.korea.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.drasaria.lagu.korea.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.drasaria.lagu.korea.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.drasaria.lagu.korea.Audio485443.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.drasaria.lagu.korea.Audio485443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.drasaria.lagu.korea.Audio485443.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.drasaria.lagu.korea.Audio485443.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.drasaria.lagu.korea.Audio485443.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Undoes onStart in reverse. It saves an expandable playlist unless the manager is already
	 * saving or expanding, cancels the cache sync, unbinds both services, unregisters all
	 * receivers, drops cached views and hides the spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// The service connection starts the blinker again when the screen comes back paused.
		stopBlink();

		// Skipping the save while the manager is busy keeps a save from running over an expansion
		// in progress.
		if (playlistExpandable && !Audio485443_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);

			cacheSyncTask = null;
		}

		// Unbinding when bound or binding, and clearing bindPending, lets onStart bind again on the
		// next start.
		if (serviceBound || bindPending) {
			unbindService(playerConnection);

			serviceBound = false;
			bindPending = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);

			audioServiceReceiver = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);

			cacheBound = false;
			audioCacheService = null;
		}

		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);

			audioCacheServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);

			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);

			playlistManagerReceiver = null;
		}

		// Cleared so updateSeekBar and setTrackTitle look the views up again after the next start.
		titleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	/**
	 * Ignores every playback broadcast unless this screen's list is the one the service is
	 * playing. On a state change it updates the title, buttons, seek bar and blinking for the new
	 * state, then redraws the rows so the playing row reflects it.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The state extra must be a PlaybackState constant name, because it is parsed with
			// valueOf.
			if (isPlayingCurrentPlaylist()) {
				if ("com.drasaria.lagu.korea.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.drasaria.lagu.korea.extra.STATE");
					intent.getIntExtra("com.drasaria.lagu.korea.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

					switch (playbackState) {
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);
							stopBlink();

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTime("0:00");

							break;
						}
						case Playing: {
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlink();
							break;
						}
						case Paused: {
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						}
						case Stopped: {
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							stopBlink();

							// Stopping blanks the title unless it already shows the no-track text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}

							break;
						}
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.drasaria.lagu.korea.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPos = intent.getIntExtra("com.drasaria.lagu.korea.extra.SEEK_POSITION", 0);

						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					}
				} else if ("com.drasaria.lagu.korea.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.drasaria.lagu.korea.extra.NOW_PLAYING_TEXT");

					// An empty or missing text becomes the no-track string. Text arriving while
					// the player is stopped and a title is showing is blanked, so a stopped player
					// shows an empty title.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getPlaybackState() == AudioService
								.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}

					setTrackTitle(nowPlayingText);
				} else if ("com.drasaria.lagu.korea.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.drasaria.lagu.korea.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.drasaria.lagu.korea.extra.ERROR_MESSAGE");

					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Redraws every row on any cache status, load or delete broadcast, because the rows show each
	 * track's cache state.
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
	 * LOADED and EXPANDED take the manager's playlist, apply the persisted modes, sync it with the
	 * service and redraw; only LOADED saves it back. NOT_LOADED falls back to expanding from
	 * resources. EXPANDED, and ERROR with ERROR_EXPANDING status, hide the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.drasaria.lagu.korea.Audio485443.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced. It is true when the service exists and
				// either has no playlist or its playlist is the same as the old local one. A
				// service playing some other list keeps it.
				boolean replacePlayer = !(audioService == null || audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode playlistMode = getShuffleMode();

				final Playlist extra = Audio485443_PlaylistManager.getCurrentPlaylist();

				if (extra != null) {
					playlist = extra;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Writes the freshly loaded list back through the manager.
					savePlaylist();

					if (replacePlayer) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					updateSeekBar();

					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							AudioService.PlaybackState playbackState = audioService.getPlaybackState();

							if (playbackState == AudioService.PlaybackState.Paused) {
								if (blinker != null) blinker.start();
							}
						}
					}
				}
			} else if ("com.drasaria.lagu.korea.Audio485443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.drasaria.lagu.korea.Audio485443.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean replacePlayer = !(audioService == null || audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist));

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode playlistMode = getShuffleMode();

				final Playlist extra = Audio485443_PlaylistManager.getCurrentPlaylist();

				if (extra != null) {
					playlist = extra;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (replacePlayer) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				// Runs even when the manager returned no playlist, so the spinner never stays up
				// after an expansion broadcast.
				hideRefreshItem();
			} else if ("com.drasaria.lagu.korea.Audio485443.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.drasaria.lagu.korea.Audio485443.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.drasaria.lagu.korea.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshItem();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Matches the ringtone service's success and error broadcasts; both branches take no action.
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
	 * Maps the three RingtoneManager types to their display names for the toasts; any other type
	 * throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String typeName = null;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				typeName = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				typeName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				typeName = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		return typeName;
	}

	/**
	 * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and a phone is present when the type is ringtone. Each failure
	 * shows its own toast. On success it hands the item, the playlist folder and the type to
	 * SetRingtoneService.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem playlistItem = (this.playlist.isValidIndex(trackIndex)) ? this.playlist.getItem
						(trackIndex) : null;

				if (playlistItem != null) {
					if (playlistItem.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						// Notification and alarm sounds are still allowed without telephony; only
						// the ringtone type is refused.
						if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast
									.LENGTH_LONG).show();
						} else {
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);

							serviceIntent.putExtra("com.drasaria.lagu.korea.SetRingtoneService.AUDIO_ITEM", playlistItem);
							serviceIntent.putExtra("com.drasaria.lagu.korea.SetRingtoneService.AUDIO_FOLDER", this.playlist
									.folder);
							serviceIntent.putExtra("com.drasaria.lagu.korea.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(serviceIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
							.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Play gives the service this playlist and plays its current index, or 0 without a playlist.
	 * Pause and stop go to the service. Prev and next go to the service only when it is playing
	 * this list; otherwise they move the local cursor and redraw. The shuffle and repeat
	 * indicators cycle their modes.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(this.playlist);
					audioService.resumePosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService
							.getClass());

					// The index is read after the playlist is handed to the service and is sent as
					// an intent extra together with player type 0.
					int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;

					intent.putExtra("com.drasaria.lagu.korea.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.drasaria.lagu.korea.extra.PLAYER_TYPE", 0);
					startService(intent);

					Audio485443.eventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService
							.getClass());

					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService
							.getClass());

					startService(intent);
				}
			} else if (viewId == R.id.prev) { // Previous track
				// When another list is playing, prev only moves the highlighted track locally
				// without starting playback.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService
							.getClass());

					startService(intent);
				} else {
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
			} else if (viewId == R.id.next) { // Next track
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService
							.getNextAction(), null, this, audioService.getClass());

					startService(intent);
				} else {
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
			} else if (viewId == R.id.indicator_shuffle) { // Shuffle or sequential
				// Toggles between SEQUENTIAL and SHUFFLE; the toast text is chosen to match the
				// new mode.
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				String message = getString(R.string.audio_shuffle_is_off);

				if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
					playlistMode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
				}

				setPlaylistMode(playlistMode, message);
			} else if (viewId == R.id.indicator_repeat) { // Repeat all, current, or not at all
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
				// each step.
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * Negative indexes coming from the adapter are ignored.
	 */
	@Override
	public void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}

		playTrack(trackIndex);

		Audio485443.eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Context menu group ids; onContextItemSelected switches on the group, so the values must stay
	 * distinct. The three ringtone values, 1, 2 and 3, also serve as permission request codes in
	 * onRequestPermissionsResult.
	 */
	static final int ITEM_PLAY_TRACK = 14;
	static final int ITEM_PLAY_TRACK_DIRECT = 15;
	static final int ITEM_PLAY_TRACK_CACHED = 11;
	static final int ITEM_DOWNLOAD_TO_CACHE = 12;
	static final int ITEM_QUEUE_DOWNLOAD = 13;
	static final int ITEM_DELETE_FROM_CACHE = 19;
	static final int ITEM_SHARE_TRACK = 4;
	static final int ITEM_SET_TRACK_RINGTONE = 1;
	static final int ITEM_SET_TRACK_NOTIFICATION = 2;
	static final int ITEM_SET_TRACK_ALARM = 3;
	static final int ITEM_INFO = 6;
	static final int ITEM_PAUSE = 16;
	static final int ITEM_STOP = 17;
	static final int ITEM_REWIND = 18;

	/**
	 * Each entry uses the action as its group id and the track index as its item id, which is how
	 * onContextItemSelected recovers both. The info entry needs a non-null item, and the ringtone
	 * entry also needs telephony. The cache-related entries are added by
	 * PlaylistAdapter.addCacheItems.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (this.playlist != null && (this.playlist.isValidIndex(trackIndex))) {
			AudioItem playlistItem = this.playlist.getItem(trackIndex);

			if (playlistItem != null) {
				menu.setHeaderTitle(playlistItem.title);
				menu.add(ITEM_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhone()) {
				menu.add(ITEM_SET_TRACK_RINGTONE, trackIndex, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(ITEM_SET_TRACK_NOTIFICATION, trackIndex, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(ITEM_SET_TRACK_ALARM, trackIndex, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(ITEM_SHARE_TRACK, trackIndex, 0, R.string.audio_context_menu_share);
			}

			// addCacheItems receives whether this row is the current track, and may receive a null
			// item when the index held no entry.
			PlaylistAdapter.addCacheItems(menu, trackIndex, playlistItem, playlist.isCurrentIndex(trackIndex));
		}
	}

	/**
	 * The item id is the track index, and -1 marks an entry without one, which goes straight to
	 * the base class. Any group not listed below also goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled = false;
		final int id = menuItem.getItemId();

		if (id != -1) {
			handled = true;

			switch (menuItem.getGroupId()) {
				// Only records the item and shows the progress dialog; onPrepareDialog starts the
				// actual fetch.
				case ITEM_INFO: {
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(id);

						if (audioItem != null) {
							pendingItem = audioItem;

							showDialog(DIALOG_INFO_PROGRESS);
						}
					}
					break;
				}
				case ITEM_SHARE_TRACK: {
					if (shareEnabled) {
						Intent i = null;
						int errorResId = 0;

						if (this.playlist != null) {
							AudioItem playlistItem = this.playlist.getItem(id);

							if (playlistItem != null) {
								String trackDescription = describeItem(playlistItem);

								if (trackDescription.length() == 0) {
									trackDescription = getString(R.string.listening_to, AppInfo.getLabel
											(this, appLabelId));
								}

								i = new Intent(android.content.Intent.ACTION_SEND);
								i.setType("text/plain");
								i.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
							} else {
								errorResId = R.string.error_could_not_get_selected_item;
							}
						} else {
							errorResId = R.string.error_no_playlist;
						}

						if (i != null) {
							startActivity(i);
						} else {
							Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
						}
					}

					break;
				}
				case ITEM_PLAY_TRACK_DIRECT:
				case ITEM_PLAY_TRACK: {
					playTrack(id);

					Audio485443.eventName();
					getActivityTitleForAnalytics();

					break;
				}
				// Builds a PLAY intent carrying the track index, player type, playlist id, manager
				// prefix, title, and a pending intent that reloads the playlist. This is wrapped
				// in a pending intent that the cache service fires once the download finishes. It
				// uses the bound service when available and a DOWNLOAD intent otherwise.
				case ITEM_PLAY_TRACK_CACHED: {
					if (this.playlist != null) {
						AudioItem playlistItem = this.playlist.getItem(id);

						if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type
								.isLive()) {
							// Two separate RequestCodes.next() values are used, so the reload and
							// play pending intents do not match each other and one cannot replace
							// the other.
							int requestCode = RequestCodes.next();
							Playlist playlistExtra = this.playlist;
							String title = playlistItem.title;
							Intent playIntent = new Intent("com.drasaria.lagu.korea.audio.action.PLAY", null, this,
									AudioService.class);

							playIntent.putExtra("com.drasaria.lagu.korea.extra.TRACK_INDEX", id);
							playIntent.putExtra("com.drasaria.lagu.korea.extra.PLAYER_TYPE", 0);

							if (playlistExtra != null) {
								playIntent.putExtra("com.drasaria.lagu.korea.extra.PLAYLIST_ID",
										playlistExtra.id);
							}

							playIntent.putExtra("com.drasaria.lagu.korea.extra.PLAYLIST_MANAGER_PREFIX",
									Audio485443_PlaylistManager.getKeyPrefix());

							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.drasaria.lagu.korea.extra.TITLE", title);
							}

							Intent loadIntent = Audio485443_PlaylistManager.createLoadIntent(this,
									"Audio485443_playlist.json");

							playIntent.putExtra("com.drasaria.lagu.korea.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

							PendingIntent stateIntent = PendingIntent.getService(this, requestCode,
									playIntent, 0);

							if (stateIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(playlistItem.uri, false, true, stateIntent);
								} else {
									Intent downloadAndPlayIntent = new Intent(
											"com.drasaria.lagu.korea.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);

									downloadAndPlayIntent.putExtra("com.drasaria.lagu.korea.extra.FROM_URI", playlistItem.uri);
									downloadAndPlayIntent.putExtra("com.drasaria.lagu.korea.extra.AUTOPLAY", true);
									downloadAndPlayIntent.putExtra("com.drasaria.lagu.korea.extra.AUTOPLAY_INTENT", stateIntent);
									startService(downloadAndPlayIntent);
								}

								Audio485443.eventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R
										.string.error_unable_to_start_audio_service, Toast
										.LENGTH_LONG).show();
							}
						}
					}

					break;
				}
				case ITEM_DOWNLOAD_TO_CACHE: {
					if (this.playlist != null) {
						AudioItem playlistItem = this.playlist.getItem(id);

						if (playlistItem != null && playlistItem.isDownloadable() &&
								!playlistItem.type.isLive()) {
							Intent downloadIntent = null;

							if (audioCacheService == null) {
								downloadIntent = new Intent("com.drasaria.lagu.korea.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);

								downloadIntent.putExtra("com.drasaria.lagu.korea.extra.FROM_URI", playlistItem.uri);
								downloadIntent.putExtra("com.drasaria.lagu.korea.extra.AUTOPLAY", false);

								startService(downloadIntent);
							} else {
								audioCacheService.download(playlistItem.uri);
							}
						}
					}

					break;
				}
				// Needs both a playlist and a bound cache service, and asks the service to
				// cancelDownload the item's uri.
				case ITEM_QUEUE_DOWNLOAD: {
					if (this.playlist != null && audioCacheService != null) {
						AudioItem playlistItem = this.playlist.getItem(id);

						if (playlistItem != null) {
							audioCacheService.cancelDownload(playlistItem.uri);
						}
					}

					break;
				}
				// Deletes through the bound cache service when connected, or through a DELETE
				// intent to the service otherwise.
				case ITEM_DELETE_FROM_CACHE: {
					if (this.playlist != null) {
						AudioItem playlistItem = this.playlist.getItem(id);

						if (playlistItem != null) {
							Intent deleteIntent = null;

							if (audioCacheService == null) {
								deleteIntent = new Intent("com.drasaria.lagu.korea.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);

								deleteIntent.putExtra("com.drasaria.lagu.korea.extra.FROM_URI", playlistItem.uri);

								startService(deleteIntent);
							} else {
								audioCacheService.deleteCached(playlistItem.uri);
							}
						}
					}

					break;
				}
				// With write-settings access already available it goes straight to the storage
				// permission step; otherwise write-settings access is requested first and
				// onActivityResult continues the flow.
				case ITEM_SET_TRACK_RINGTONE: {
					if (ringtoneEnabled) {
						if (p()) {
							saveWithPermission(ITEM_SET_TRACK_RINGTONE, id);
						} else {
							requestWriteSettingsPermission(ITEM_SET_TRACK_RINGTONE, id);
						}
					}

					break;
				}
				case ITEM_SET_TRACK_NOTIFICATION: {
					if (notificationEnabled) {
						if (p()) {
							saveWithPermission(ITEM_SET_TRACK_NOTIFICATION, id);
						} else {
							requestWriteSettingsPermission(ITEM_SET_TRACK_NOTIFICATION, id);
						}
					}

					break;
				}
				case ITEM_SET_TRACK_ALARM: {
					if (alarmEnabled) {
						if (p()) {
							saveWithPermission(ITEM_SET_TRACK_ALARM, id);
						} else {
							requestWriteSettingsPermission(ITEM_SET_TRACK_ALARM, id);
						}
					}

					break;
				}
				// Acts only when the item is the current track of this list in the service;
				// resetting resumePosition and resume-on-start keeps the paused track from
				// resuming automatically.
				case ITEM_PAUSE: {
					if (audioService != null && this.playlist != null
							&& this.playlist.isSamePlaylist(audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(id)) {
						audioService.resumePosition = 0;

						audioService.setResumeOnStart(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());

						startService(intent);
					}

					break;
				}
				case ITEM_STOP: {
					if (audioService != null && this.playlist != null
							&& this.playlist.isSamePlaylist(audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(id)) {
						audioService.resumePosition = 0;

						audioService.setResumeOnStart(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());

						startService(intent);
					}

					break;
				}
				// For the current playing track it seeks to 0 and clears cached progress. For any
				// other track it only clears cached progress, which requires the cache service.
				// The rows are redrawn only when something changed.
				case ITEM_REWIND: {
					if (audioService != null && this.playlist != null) {
						boolean changed = false;

						if (this.playlist.isSamePlaylist(audioService.getPlaylist())
								&& this.playlist.isCurrentIndex(id)) {
							audioService.resumePosition = 0;

							audioService.setResumeOnStart(false);

							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setProgress(this.playlist.getUri(id), 0);
							}

							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(this.playlist.getUri(id), 0);

							changed = true;
						}

						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				}
				default: {
					handled = super.onContextItemSelected(menuItem);

					break;
				}
			}
		} else {
			handled = super.onContextItemSelected(menuItem);
		}

		return handled;
	}

	/**
	 * Left empty without calling super, so the base class's leave-hint handling does not run for
	 * this screen.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * For an expandable playlist it refreshes the ad. A manager status of EXPANDED re-expands, and
	 * SAVED reloads the file if it is older than a day; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio485443_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				refreshPlaylistIfStale(24 * 60 * 60 * 1000); // Refresh playlist if it's older than 1 day
			}
		}
	}

	/**
	 * For the progress dialog it starts the fetch for pendingItem, choosing by item kind: a live
	 * stream, a bundled asset, or a remote file. No item posts the error runnable instead. For the
	 * info dialog it fills the stored layout, hiding every section whose text is empty.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_INFO_PROGRESS: {
				final AudioItem item = pendingItem;

				if (item != null) {
					// A live stream whose uri equals lastBadHtml is not queried again, and the
					// empty result is shown at once.
					if (item.type.isLive()) {
						if (isNewHtml(item.uri)) {
							pendingItem = item;

							LiveStreamInfoTask streamInfoTask = new LiveStreamInfoTask(new Audio485443_LiveInfoListener(this, item));

							infoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{ item.uri });
						} else {
							showTrackInfo(item, LoadResult.empty());
						}

						break;
					}

					pendingItem = item;

					DialogCallback metadataListener = new Audio485443_TrackInfoCallback(this, item);

					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
						infoTask = assetTask;

						try {
							String uri = item.uri;
							String folder = playlist.folder;
							// The asset path is the folder and uri joined by "/": folder "tracks"
							// with uri "a.mp3" gives "tracks/a.mp3"; a null or empty folder leaves
							// the uri unchanged.
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

							assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();

							infoTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, LoadResult.empty());
									}
								});
							}
						}

						break;
					}

					StreamInfoTask remoteTask = new StreamInfoTask(metadataListener);
					infoTask = remoteTask;
					remoteTask.execute(new String[]{ item.uri });
				} else if (handler != null) {
					handler.post(new Audio485443_TrackInfoError(this));
				}

				break;
			}
			case DIALOG_TRACK_INFO: {
				// trackInfoView is only set once onCreateDialog has built the info dialog, so a
				// prepare before that fills nothing.
				if (this.showingTrackInfo && this.trackInfoView != null) {
					TextView titleView = (TextView)this.trackInfoView.findViewById(R.id
							.title_text);

					if (titleView != null) {
						titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle
								.length() > 0 ? this.trackInfoTitle : getString(R.string
								.track_has_no_title));
					}

					{
						View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
						TextView artistView = (TextView)this.trackInfoView.findViewById(R.id
								.artist_text);

						// Heading, divider line and text are hidden or shown together, so an empty
						// field leaves no stray heading.
						if (this.trackInfoArtist == null || this.trackInfoArtist.length() == 0) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}

							if (artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}

							if (artistView != null) {
								artistView.setVisibility(View.GONE);
							}
						} else {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}

							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}

							if (artistView != null) {
								artistView.setText(this.trackInfoArtist);
								artistView.setVisibility(View.VISIBLE);
							}
						}
					}

					{
						View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
						View albumLine = this.trackInfoView.findViewById(R.id.album_line);
						TextView albumView = (TextView)this.trackInfoView.findViewById(R.id.album_text);

						if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() == 0) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}

							if (albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}

							if (albumView != null) {
								albumView.setVisibility(View.GONE);
							}
						} else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}

							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}

							if (albumView != null) {
								albumView.setText(this.trackInfoAlbum);
								albumView.setVisibility(View.VISIBLE);
							}
						}
					}

					{
						View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
						View yearLine = this.trackInfoView.findViewById(R.id.year_line);
						TextView yearView = (TextView)this.trackInfoView.findViewById(R.id.year_text);

						if (this.trackInfoYear == null || this.trackInfoYear.length() == 0) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}

							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}

							if (yearView != null) {
								yearView.setVisibility(View.GONE);
							}
						} else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}

							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}

							if (yearView != null) {
								yearView.setText(this.trackInfoYear);
								yearView.setVisibility(View.VISIBLE);
							}
						}
					}

					{
						View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastView = (TextView)this.trackInfoView.findViewById(R.id
								.shoutcast_text);

						if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() == 0) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}

							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}

							if (shoutcastView != null) {
								shoutcastView.setVisibility(View.GONE);
							}
						} else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}

							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}

							if (shoutcastView != null) {
								shoutcastView.setText(this.trackInfoShoutcast);
								shoutcastView.setVisibility(View.VISIBLE);
							}
						}
					}

					{
						View descriptionHeading = this.trackInfoView.findViewById(R.id
								.description_heading);
						View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
						TextView descriptionView = (TextView)this.trackInfoView.findViewById(R.id
								.description_text);

						if (this.trackInfoDescription == null || this.trackInfoDescription.length
								() == 0) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.GONE);
							}

							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.GONE);
							}

							if (descriptionView != null) {
								descriptionView.setVisibility(View.GONE);
							}
						} else {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}

							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}

							if (descriptionView != null) {
								descriptionView.setText(this.trackInfoDescription);

								descriptionView.setVisibility(View.VISIBLE);

								final ScrollView scrollView = (ScrollView)this
										.trackInfoView.findViewById(R.id.scrollview);

								if (scrollView != null) {
									// Posted so the saved offset is applied after the dialog lays
									// out the new text; scrolling earlier would not reach an
									// offset beyond the current content height.
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, Audio485443.this
													.trackInfoScrollY);
										}
									});
								}
							}
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * Builds an indeterminate progress dialog whose cancel stops the fetch, and the info dialog
	 * whose inflated view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState. OK
	 * or cancel on the info dialog clears showingTrackInfo so it is not restored.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_INFO_PROGRESS: {
				dialog = new ProgressDialog(this);
				ProgressDialog pd = (ProgressDialog)dialog;

				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// With no task running, cancelling only dismisses the dialog; pendingItem
						// is then left as it was.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;

							removeDialog(DIALOG_INFO_PROGRESS);
						}
					}
				});
				break;
			}
			case DIALOG_TRACK_INFO: {
				// Inflated without a parent because the AlertDialog supplies its own container for
				// the view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog
						.Builder(this).setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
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
			}
			default: {
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	/**
	 * View references are cached and filled in lazily, and onStop clears titleView and seekBar so
	 * they are looked up again.
	 */
	private CacheSession cacheSession;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private CacheSyncTask cacheSyncTask;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Ids for the legacy showDialog and removeDialog calls; onCreateDialog and onPrepareDialog
	 * switch on them.
	 */
	final static int DIALOG_INFO_PROGRESS = 3;
	final static int DIALOG_TRACK_INFO = 2;

	/**
	 * Runs off the main thread and reads the activity's playlist and service fields through the
	 * activity reference. It returns a Boolean saying whether any cache record changed, so
	 * onPostExecute knows whether to redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio485443 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean updateNeeded = false;

			// Records marked complete lose that mark when storage is unavailable or the file is
			// gone. DOWNLOADED records become complete when the file exists, and otherwise drop
			// back to NONE. QUEUED items start downloading when downloads are allowed and the item
			// is a downloadable non-live track.
			if (playlist != null && activity.audioCacheService != null) {
				boolean storageReady = ConnectivityPrefs.isStorageAvailable();
				boolean downloadAllowed = ConnectivityPrefs.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean playingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When this list is not the one playing, an empty item stands in as the
					// playing item, and the playing-item branches only run when playingList is
					// true.
					AudioItem playingItem = playingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();

					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;
							boolean isPlayingItem = item.matches(playingItem);

							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if (cacheItem.complete) {
									// Both storage availability and the file's presence are needed
									// to keep a record complete.
									if (!(storageReady && activity.cachedFileExists(cacheItem.filePath))) {
										activity.audioCacheService.setComplete(uri, false);

										updateNeeded = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReady && activity.cachedFileExists(cacheItem.filePath)) {
										activity.audioCacheService.setComplete(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									updateNeeded = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// A record left as PLAYING or STREAMING for a track that is no
								// longer playing here is set to STOPPED.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) && (!playingList || !isPlayingItem)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);

									updateNeeded = true;
								}
							}

							// The track the service is playing gets STREAMING or PLAYING according
							// to the service, or PAUSED; a stopped service leaves its record as it
							// is.
							if (playingList && isPlayingItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}

									updateNeeded = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);

									updateNeeded = true;
								}
							}
						}
					}
				} else {
					// Without a player service only the file checks run; playing-state records are
					// left untouched.
					int size = activity.playlist.size();

					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;

							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if (cacheItem.complete) {
									if (!(storageReady && activity.cachedFileExists(cacheItem.filePath))) {
										activity.audioCacheService.setComplete(uri, false);

										updateNeeded = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReady && activity.cachedFileExists(cacheItem.filePath)) {
										activity.audioCacheService.setComplete(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri,
												CacheItem.CacheState.NONE);
									}

									updateNeeded = true;
								}
							}
						}
					}
				}
			}

			// Auto-boxed to Boolean, which onPostExecute unboxes.
			return updateNeeded;
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Runs on the main thread and redraws the rows only when a record changed and the task was
		 * not cancelled.
		 */
		@Override
		protected void onPostExecute(Object result) {
			boolean changed = ((Boolean)result).booleanValue();

			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
