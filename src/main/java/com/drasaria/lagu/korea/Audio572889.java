/*
 * Runs an audio playlist screen: it shows a track list, play/pause/seek controls and a now-playing
 * title, and it offers per-track actions such as track info, ringtone, notification or alarm
 * sound, share, and cache download, play, pause, stop, rewind and delete. The playlist is either
 * built directly from resource arrays in onCreate or loaded and expanded by
 * Audio572889_PlaylistManager, which reports back through local broadcasts to
 * PlaylistManagerReceiver. refreshList pushes the playlist into the adapter, and playTrack hands
 * it to the bound AudioService, then starts playback with a play intent. onStart binds the player
 * and cache services and registers four receivers, and onStop releases them. The fields playlist,
 * audioService and cacheService are shared by the callbacks, receivers and the background cache
 * task. Ringtone requests park their request code and row in pendingRequestCode and
 * pendingTrackIndex until the permission or settings result comes back.
 */
package com.drasaria.lagu.korea;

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
import android.media.MediaMetadataRetriever;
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
import java.util.HashMap;

public class Audio572889 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * -1 means the label id has not been looked up yet; onCreate fills it once, and the share
	 * actions use it for their fallback text when a track yields no text.
	 */
	int appLabelId = -1;
	/**
	 * Set in onCreate from the track types and files arrays. When true, the playlist goes through
	 * the manager service: it is loaded or expanded on create and restart, and saved in onStop.
	 * When false, it is built in memory and never saved.
	 */
	private boolean playlistExpandable;
	protected RecyclerView playListView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item that hosts the progress spinner. It is null before the menu exists and
	 * when needsRefresh removed the item.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made while refreshItem was still null, so that
	 * onCreateOptionsMenu can start the spinner once the item exists. It survives recreation
	 * through the saved state.
	 */
	private boolean startProgressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true whenever the playlist
	 * is expandable.
	 */
	private boolean needsRefresh;
	private TextView titleView;
	/**
	 * The last text given to setTrackTitle, kept even when no view was found. Other code compares
	 * it with the no_track string to decide whether a real title is showing.
	 */
	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * When true, the player connection and refreshList start track 0. onCreate resets it to false,
	 * and only those two paths clear it again.
	 */
	private boolean loadOnStart;
	boolean showingTrackInfo;
	/**
	 * These two fields hold a tone request while a permission dialog or the settings screen is
	 * open; -1 in both means nothing is pending. Codes 1, 2 and 3 become ringtone types 1, 2 and
	 * 4.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerKind playerType = PlayerKind.STREAM;
	private static boolean enabled = true;
	private LocalBroadcastManager broadcastManager;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private Toast toast = null;
	/**
	 * activeTint and inactiveTint start out equal; applyThemeColors replaces both once the theme
	 * or the toolbar swatch is known.
	 */
	private int activeTint = 0xDFFFFFFF;
	private int inactiveTint = 0xDFFFFFFF;
	/**
	 * bindPending is set as soon as bindService is issued, so onStart does not bind twice before
	 * the connection arrives, and onStop still unbinds a bind that never connected.
	 */
	private boolean playerBound = false;
	private boolean bindPending = false;
	/**
	 * These feature switches decide which entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them. None of them is reassigned in this class.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	/**
	 * Screen rotation read once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Row index from the launching intent's "AutoPlayTrack" extra, where -1 means none. Either the
	 * player connection or refreshList consumes it and resets it to -1, so it starts playback at
	 * most once.
	 */
	private int autoPlayTrack = -1;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private CacheSession cacheSession;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	/**
	 * Each run flips the visibility of the current-time view and toggles blinkOn, which gives the
	 * blinking clock of a paused track. It does nothing until the view has been looked up.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Polls the service for the position and shows it on the seek bar and the clock. It posts
	 * itself again after 1000 ms only while the service reports playing, so the chain ends on its
	 * own after a pause or stop. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getCurrentPosition();

					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * The screen's playlist. When the bound service already holds the same playlist, the
	 * connection callback replaces this field with the service's instance, so that index and mode
	 * changes made here reach the player directly.
	 */
	private Playlist playlist;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheUpdateTask cacheTask;
	/**
	 * Background colour last received from the toolbar swatch.
	 */
	private int toolbarColor;
	/**
	 * The inflated content of the track info dialog. onPrepareDialog fills it in, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The track info fields hold the dialog's content so that onSaveInstanceState can store it and
	 * onCreate can bring it back after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose metadata is being fetched, or null when no fetch is running. If it is saved
	 * in the bundle, onCreate treats the restart as a fetch still in progress.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata task; the progress dialog's cancel listener and onDestroy cancel it.
	 */
	MetadataTask metadataTask;
	/**
	 * A uri matching this value makes isNewHtml false, so onPrepareDialog shows empty info for
	 * that live stream instead of fetching again. It is kept across recreation under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Set true just before the activity hands back its retained object, and false again in
	 * onPause.
	 */
	private boolean retainingInstance;

	/**
	 * After connecting, the service switches to the shared cache file and merges this screen's own
	 * cache file into it. Then a CacheUpdateTask is started to bring each entry in line with disk
	 * and playback.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName component, IBinder binder)
		{
			// The binder carries a reference to the service object itself, so calls below go
			// straight to the service instance.
			cacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
			cacheServiceBound = true;
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio572889_cache.dat");

			// The task starts only after cacheService is set, because doInBackground skips all
			// work when that field is null.
			cacheTask = new CacheUpdateTask();
			cacheTask.activity = Audio572889.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName component)
		{
			cacheServiceBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Builds the share text for one item. A title is followed by whichever of album, artist and
	 * year are non-empty, comma separated in brackets, and then the uri if it is shareable. For
	 * example, title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)". With
	 * no title the uri alone is used. The result is wrapped in listening_to; an empty result is
	 * returned as "" so callers can use the app label instead.
	 */
	private String buildListeningText(AudioItem audioItem)
	{
		String listeningTo = "";

		if (audioItem != null)
		{
			if (audioItem.title != null && audioItem.title.length() > 0)
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				listeningTo = audioItem.title;

				if (hasAlbum || hasArtist || hasYear)
				{
					listeningTo += " (";

					if (hasAlbum)
					{
						listeningTo += album;

						if (hasArtist)
						{
							listeningTo += ", " + artist;
						}

						if (hasYear)
						{
							listeningTo += ", " + year;
						}
					}
					else if (hasArtist)
					{
						listeningTo += artist;

						if (hasYear)
						{
							listeningTo += ", " + year;
						}
					}
					else if (hasYear)
					{
						listeningTo += year;
					}

					listeningTo += ")";
				}

				if (audioItem.hasShareableUrl())
				{
					if (listeningTo.length() > 0)
					{
						listeningTo += " ";
					}

					listeningTo += audioItem.uri;
				}
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0)
			{
				listeningTo = audioItem.uri;
			}
		}

		return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
	}

	/**
	 * Stores the request first, because the dialog callbacks and onRequestPermissionsResult read
	 * it later. Without storage permission, it either shows a rationale dialog that asks on OK or
	 * asks directly. With permission, it sets the tone at once and clears the pending state.
	 */
	private void requestToneWithPermission(int code, int trackIndex)
	{
		this.pendingRequestCode = code;
		this.pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new
						DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialogInterface, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The stored code is used as the permission request code, so that
								// onRequestPermissionsResult receives the same 1, 2 or 3 and can
								// pick the tone type.
								ActivityCompat.requestPermissions(Audio572889.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							// Negative and any other button both drop the request, so a later
							// result cannot act on a stale row.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, code);
			}
		}
		else
		{
			// Codes 1, 2 and 3 map to tone types 1, 2 and 4, the values getRingtoneTypeLabel
			// accepts. Any other code sets nothing but still clears the pending state below.
			switch (code)
			{
				case 1:
					setAsRingtone(trackIndex, 1);
					break;
				case 2:
					setAsRingtone(trackIndex, 2);
					break;
				case 3:
					setAsRingtone(trackIndex, 4);
					break;
			}

			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager service to load the saved playlist file. The answer comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one triggers
	 * expandPlaylist. maxAgeMilliseconds is passed on unchanged.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		final Intent intent = new Intent("com.drasaria.lagu.korea.Audio572889.PlaylistManager.action.LOAD", null, this, Audio572889_PlaylistManager.class);
		intent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME", "Audio572889_playlist.json");
		intent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Fills the track info dialog for a live stream from the fetched statistics. It clears the
	 * task fields first so that a new fetch can start, and it posts the dialog work to the
	 * handler, which was created with the activity.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult info)
	{
		// Finished
		metadataTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public final void run()
				{
					removeDialog(3);
					String shoutcastText = "";

					// LoadResult.empty() marks a stream with no readable metadata; then only the
					// item title is shown.
					if (info != null && info != LoadResult.empty())
					{
						String lineSep = System.getProperty("line.separator");
						// With a song title the dialog title reads item title, a blank line, then
						// the song title; for example "Radio" and "Track" become "Radio\n\nTrack".
						trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + lineSep + lineSep + info.getSongTitle() : item.title;
						// Builds one line each for online or offline status, current and unique
						// listeners, peak listeners, max listeners and bitrate. Any non-zero
						// status counts as online.
						shoutcastText =
								getString(info.status != 0 ? R.string.metadata_status_online :
										R.string.metadata_status_offline) + lineSep +
										getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
										getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
										getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
										getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}

					// Live streams carry no album, artist or year, so those fields are emptied and
					// their sections are hidden when the dialog is prepared.
					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Checks, in order, that storage is mounted, a playlist exists, the row is valid, the item is
	 * not live, and, for type 1 only, that the device has phone service. Each failure shows its
	 * own toast. On success the item, playlist folder and type go to SetRingtoneService, whose
	 * replies arrive at SetRingtoneReceiver.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

				if (item != null)
				{
					if (item.type.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && ringtoneType == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.drasaria.lagu.korea.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.drasaria.lagu.korea.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.drasaria.lagu.korea.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Applies the mode to both the screen's playlist and the service's playlist, since these can
	 * be separate objects. The change is then persisted so that currentShuffleMode reads it back.
	 * The toast shows only for a non-empty message: the button passes one, the menu passes null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// Set playlist 'shuffleMode' and set the playlist in the player
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist playerPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		if (playerPlaylist != null)
		{
			playerPlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Enter shuffle mode in the playlist
				if (playlist != null ? !playerPlaylist.hasSameOrder(playlist) : true)
				{
					playerPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				// The enum name is stored because savedShuffleMode parses it back with valueOf.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Shuffle keeps the current drawable and gets the active tint. Sequential and any other mode
	 * reset the plain shuffle drawable and get the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (button != null)
		{
			switch (mode)
			{
				case SHUFFLE:
					button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Repeat-one uses its own drawable. Repeat-all and repeat-one get the active tint, and off
	 * gets the inactive tint; the last setColorFilter call is the one that stays.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);

		if (button != null)
		{
			switch (mode)
			{
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ScreenUtils.resolveColor(this, R.attr.colorPrimary));
					button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service is told first so that the next track change follows the new mode, and then the
	 * screen's playlist, icon and preference are updated. The preference value is the enum name
	 * that savedRepeatMode parses.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// Set playlist 'repeatMode' and set the playlist in the player
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Both buttons share okListener, which tells them apart by the which argument. Dismissing the
	 * dialog any other way runs cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener
			cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only when the caller says playing and the service holds this screen's
	 * playlist, so playback of another playlist shows play here. Exactly one of the two buttons is
	 * visible when both exist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isCurrentPlaylistPlaying();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
	 */
	private boolean isNewHtml(final String htmlContent)
	{
		return htmlContent != null && !htmlContent.equals(lastBadHtml);
	}

	/**
	 * One Toast is created lazily and reused, so quick repeated taps replace the text instead of
	 * queueing messages.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// Singleton means only one Toast at a time, won't pile up
			if (this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null)
			{
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Grants for codes 1, 2 and 3 set the tone type mapped from the code, using the stored row. A
	 * denial does nothing. Other codes go to the superclass. The pending state is cleared in every
	 * case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(this.pendingTrackIndex, 1);
				}

				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(this.pendingTrackIndex, 2);
				}

				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(this.pendingTrackIndex, 4);
				}

				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Used when the app may not write system settings. OK opens the system screen for this package
	 * with request code 50, and onActivityResult checks again and continues through
	 * requestToneWithPermission, which may still ask for storage permission.
	 */
	private void requestWriteSettingsThenSet(int code, int trackIndex)
	{
		// Asks the user to allow modifying system settings; the result arrives in onActivityResult
		this.pendingRequestCode = code;
		this.pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialogInterface, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.drasaria.lagu.korea"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialogInterface)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * The view is looked up lazily and cached; when the layout lacks it the text is dropped.
	 */
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * accentColor -1 is the onCreate path, where the active tint comes from the toolbar theme's
	 * foreground colour. Any other value is the toolbar swatch tint. The inactive tint is a muted
	 * form of the active one taken from the same theme; with no theme it stays equal to the active
	 * tint. The controls are tinted at once, and shuffle and repeat get the inactive tint until
	 * their update methods run.
	 */
	private void applyThemeColors(int accentColor)
	{
		// Called from two places
		if (accentColor == -1)
		{
			// If passed -1, means this call is from onCreate, so get colors from original toolbar theme
			int toolbarTheme = ScreenUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0)
			{
				this.activeTint = ScreenUtils.getForegroundColor(ScreenUtils.obtainTheme(this, toolbarTheme));
			}
		}
		else
		{
			// If passed anything other than -1, it is the Accent color won from the toolbar and we apply that
			this.activeTint = accentColor;
		}

		// Now figure out the inactive tint
		this.inactiveTint = activeTint;
		int toolbarTheme = ScreenUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0)
		{
			this.inactiveTint = ScreenUtils.getMutedColor(ScreenUtils.obtainTheme(this, toolbarTheme), activeTint);
		}

		// If we came here from the original onCreate, the views might not be created yet.
		final ImageView playButton = (ImageView)findViewById(R.id.play);

		if (playButton != null)
		{
			playButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseButton = (ImageView)findViewById(R.id.pause);

		if (pauseButton != null)
		{
			pauseButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		final TextView trackTitle = (TextView)findViewById(R.id.track_title);

		if (trackTitle != null)
		{
			trackTitle.setTextColor(activeTint);
		}

		final TextView currentTime = (TextView)findViewById(R.id.time_current);

		if (currentTime != null)
		{
			currentTime.setTextColor(activeTint);
		}

		final ImageView prevButton = (ImageView)findViewById(R.id.prev);

		if (prevButton != null)
		{
			prevButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		final ImageView nextButton = (ImageView)findViewById(R.id.next);

		if (nextButton != null)
		{
			nextButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);

		if (shuffleView != null)
		{
			shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		final ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatView != null)
		{
			repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		final TextView totalTime = (TextView)findViewById(R.id.time_total);

		if (totalTime != null)
		{
			totalTime.setTextColor(activeTint);
		}
	}

	/**
	 * Sets the screen playlist's cursor, then resolves the item through the adapter, so nothing
	 * plays while the adapter is missing or the row is out of range. The service gets the
	 * playlist, a zero resume position and a play intent carrying the row. If the service is not
	 * bound yet, a bind is issued and the connection callback refreshes the UI; otherwise the UI
	 * refreshes at once.
	 */
	private void playTrack(int itemIndex)
	{
		final Playlist playlist = this.playlist;

		if (playlist != null)
		{
			playlist.setCurrentIndex(itemIndex);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter)playListView.getAdapter();
		final AudioItem audioItem = (adapter != null) ? adapter.getItem(itemIndex) : null;

		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				audioService.setResumeOnStart(false);

				// Send intent to start service and play this item
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.drasaria.lagu.korea.extra.TRACK_INDEX", itemIndex);
				startService(intent);

				// Force the title view to be looked up again
				titleView = null;

				if (!playerBound)
				{
					bindPending = true;
					bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlaybackUi();
				}
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Maps 1, 2 and 4 to their labels and throws IllegalArgumentException for anything else. Every
	 * caller in this class passes one of those three.
	 */
	private String getRingtoneTypeLabel(int ringtoneType)
	{
		int labelRes = 0;

		switch (ringtoneType)
		{
			case 1:
				labelRes = R.string.ringtone;
				break;
			case 2:
				labelRes = R.string.notification_sound;
				break;
			case 4:
				labelRes = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}

		return getString(labelRes);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * On connect it stores the service, refreshes the controls, and starts the blinker when this
	 * playlist is paused in the service. It then aligns playlists: if the service holds the same
	 * non-empty playlist, the screen adopts the service's instance; if the service holds none, it
	 * receives the screen's. A pending autoPlayTrack wins over loadOnStart, and both are then
	 * consumed. Icons are updated last, from the saved or current modes.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName component, IBinder binder)
		{
			audioService = (AudioService)((ServiceBinder)binder).service.get();
			playerBound = true;
			refreshPlaybackUi();

			if ((audioService != null) && (Audio572889.this.isCurrentPlaylistPlaying()) &&
					(audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				final Playlist playerPlaylist = audioService.getPlaylist();

				// A non-empty service playlist that is a different playlist is left alone, so the
				// screen keeps its own list and refreshPlaybackUi has already shown the no-track
				// state.
				if (playerPlaylist != null && playerPlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(playerPlaylist))
					{
						playlist = playerPlaylist;
						audioService.resumePosition = 0;
						audioService.setResumeOnStart(false);
						final PlaylistAdapter playlistAdapter = (PlaylistAdapter)playListView.getAdapter();

						if (playlistAdapter != null)
						{
							playlistAdapter.setPlaylist(playerPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setResumeOnStart(false);
				}

				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					loadOnStart = false;
				}
				else if (loadOnStart)
				{
					playTrack(0);
					loadOnStart = false;
				}
			}

			updateShuffleIcon(currentShuffleMode());
			updateRepeatIcon(currentRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName comp)
		{
			playerBound = false;
		}
	};

	/**
	 * Records the text even when no view is found, so the no_track comparisons elsewhere see what
	 * was last asked for.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Audio572889_activity_title);
	}

	/**
	 * Publishes an expander with this screen's playlist id, modes and owner through the static
	 * setter, then asks the manager to expand it from the track arrays and save the result. The
	 * spinner starts here; the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent("com.drasaria.lagu.korea.Audio572889.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio572889_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio572889/playlist_5";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = currentRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio572889_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILES_RES_ID", R.array.Audio572889_track_files);
		intent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio572889_track_titles);
		intent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio572889_track_descriptions);
		intent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio572889_track_types);
		intent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME", "Audio572889_playlist.json");
		intent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		this.startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then scrolls back to the
	 * saved position. Auto-play fires only when the service is stopped, or paused on a different
	 * playlist, so playback already running is never interrupted. autoPlayTrack is consumed either
	 * way.
	 */
	private void refreshList()
	{
		if (playListView == null)
		{
			return;
		}

		if (playListView.getAdapter() == null)
		{
			playListView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio572889));
		}
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter)playListView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (loadOnStart)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				// Without anything to auto-play there is nothing more to do, and loadOnStart is
				// already false.
				return;
			}

			loadOnStart = false;
		}
	}

	/**
	 * Reads the per-activity preferences file, which is separate from getPrefs, and scrolls to the
	 * stored row; 0 is used when none was saved.
	 */
	private void restoreListPosition()
	{
		final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * The named preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getPrefs()
	{
		return this.getSharedPreferences("com.drasaria.lagu.korea.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * savedShuffleMode falls back to SEQUENTIAL's name, so it is null only when getPrefs returns
	 * null. Only then are the screen playlist, the service and the default consulted. In practice
	 * the stored preference decides the mode.
	 */
	private Playlist.ShuffleMode currentShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = savedShuffleMode();

		if (shuffleMode == null)
		{
			if (this.playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; // default
			}
		}

		return shuffleMode;
	}

	/**
	 * Same order as currentShuffleMode: the stored preference first, where a missing key reads as
	 * OFF, then the screen playlist, then the service, then OFF.
	 */
	private Playlist.RepeatMode currentRepeatMode()
	{
		Playlist.RepeatMode repeatMode = savedRepeatMode();

		if (repeatMode == null)
		{
			if (this.playlist != null)
			{
				repeatMode = this.playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF; // default
			}
		}

		return repeatMode;
	}

	/**
	 * Parses the stored name with valueOf, which throws IllegalArgumentException for a string that
	 * is not a constant name. setRepeatMode only writes names.
	 */
	private Playlist.RepeatMode savedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = this.getPrefs();

		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode savedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = this.getPrefs();

		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return shuffleMode;
	}

	/**
	 * Runs on a background thread and brings every cache entry of the playlist in line with the
	 * files on disk. When the player is bound, it also brings the current item's cache state in
	 * line with playback. It reads the activity's fields directly and returns whether any entry
	 * changed, and onPostExecute then redraws the rows.
	 */
	final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio572889 activity;

		@Override
		protected final Boolean doInBackground(Void... voids)
		{
			boolean playlistChanged = false;

			// Loops through the playlist and updates each cached item to match the file system.
			// If there is a player, the cache state of the current item follows the playback state.
			if (this.activity.playlist != null && this.activity.cacheService != null)
			{
				// The first flag holds storage availability; when it is false every complete entry
				// counts as missing from disk. The second holds whether downloads are allowed, and
				// it gates the start of queued downloads.
				boolean shouldDownload = ConnectivityPrefs.isStorageAvailable();
				boolean shouldPlay = ConnectivityPrefs.isDownloadAllowed();

				if (this.activity.audioService != null)
				{
					boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, the empty item stands in for
					// comparison. isCurrentItem is only used together with isPlaylistPlaying, so
					// its value does not matter then.
					AudioItem playerItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = this.activity.playlist.size();

					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = this.activity.playlist.getItem(i);

						if (item != null)
						{
							String uriString = item.uri;
							boolean isCurrentItem = item.matches(playerItem);

							// Update Item in Cache to Match File System
							if (this.activity.cacheService.contains(uriString))
							{
								CacheItem cacheItem = this.activity.cacheService.getItem(uriString);

								// If the file is missing in the file system, mark the item as incomplete.
								if (cacheItem.complete)
								{
									boolean fileIsOnDisk =
											shouldDownload && (this.activity.cacheService != null && cacheItem.filePath != null &&
													cacheItem.filePath.length() > 0 &&
													new File(this.activity.cacheService.getFilePath(cacheItem.filePath)).exists());

									if (!fileIsOnDisk)
									{
										this.activity.cacheService.setComplete(uriString, false);
										playlistChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileIsOnDisk =
											shouldDownload && (this.activity.cacheService != null && cacheItem.filePath != null &&
													cacheItem.filePath.length() > 0 &&
													new File(this.activity.cacheService.getFilePath(cacheItem.filePath)).exists());

									if (fileIsOnDisk)
									{
										this.activity.cacheService.setComplete(uriString, true);
									}
									else
									{
										this.activity.cacheService.setStatus(uriString, CacheItem.CacheState.NONE);
									}

									playlistChanged = true;
								}

								// Queued items are downloaded when allowed
								final CacheItem.CacheState cacheState = cacheItem.state;

								// Queued entries start downloading only when downloads are allowed
								// and the item is downloadable and not live.
								if (shouldPlay && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLive())
									{
										this.activity.cacheService.download(item.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									if (!isPlaylistPlaying || !isCurrentItem)
									{
										this.activity.cacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
										playlistChanged = true;
									}
								}
							}

							// Runs even for items without a cache entry. The current item is
							// marked STREAMING or PLAYING while playing and PAUSED while paused,
							// and each of these marks counts as a change.
							if (isPlaylistPlaying && isCurrentItem)
							{
								if (this.activity.audioService.isPlaying())
								{
									final CacheItem.CacheState newState;

									if (this.activity.audioService.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheState.PLAYING;
									}

									this.activity.cacheService.setStatus(uriString, newState);
									playlistChanged = true;
								}
								else if (this.activity.audioService.isPaused())
								{
									this.activity.cacheService.setStatus(uriString, CacheItem.CacheState.PAUSED);
									playlistChanged = true;
								}
							}
						}
					}
				}
				else
				{
					int trackCount = this.activity.playlist.size();

					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = this.activity.playlist.getItem(i);

						if (item != null)
						{
							String uriString = item.uri;

							if (this.activity.cacheService.contains(uriString))
							{
								CacheItem cacheItem = this.activity.cacheService.getItem(uriString);

								if (cacheItem.complete)
								{
									boolean fileIsOnDisk =
											shouldDownload && (this.activity.cacheService != null && cacheItem.filePath != null &&
													cacheItem.filePath.length() > 0 &&
													new File(this.activity.cacheService.getFilePath(cacheItem.filePath)).exists());

									if (!fileIsOnDisk)
									{
										this.activity.cacheService.setComplete(uriString, false);
										playlistChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileIsOnDisk =
											shouldDownload && (this.activity.cacheService != null && cacheItem.filePath != null &&
													cacheItem.filePath.length() > 0 &&
													new File(this.activity.cacheService.getFilePath(cacheItem.filePath)).exists());

									if (fileIsOnDisk)
									{
										this.activity.cacheService.setComplete(uriString, true);
									}
									else
									{
										this.activity.cacheService.setStatus(uriString, CacheItem.CacheState.NONE);
									}

									playlistChanged = true;
								}
							}
						}
					}
				}
			}
			else if (this.activity.playlist != null)
			{
				AudioCacheService cacheService = this.activity.cacheService;
			}

			return playlistChanged;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the main thread and redraws the rows only when the task was not cancelled and
		 * something changed.
		 */
		@Override
		protected final void onPostExecute(Boolean playlistChanged)
		{
			if (!isCancelled() && playlistChanged)
			{
				if (this.activity.playListView != null)
				{
					final RecyclerView.Adapter adapter = activity.playListView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Every cache broadcast (status change, loaded, deleted) redraws all rows, since each row
	 * shows its own cache state.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The rows show each track's cache state.
			final RecyclerView.Adapter adapter = playListView.getAdapter();

			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's place in it. If the service
	 * holds different content that is not the same playlist, the service is left untouched.
	 * Otherwise the index is the service's own index when it still points at the item being
	 * played; if not, the item is searched for in newPlaylist, first as an item and then by uri.
	 * An invalid result leaves newPlaylist's index unchanged. The playback state is copied over
	 * too.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			final Playlist serviceCurrentPlaylist = audioService.getPlaylist();

			if (serviceCurrentPlaylist != null)
			{
				// Switches Playlist comparisons to strict mode before the content check below.
				Playlist.useStrictCompare();

				if (!serviceCurrentPlaylist.contentEquals(playlist))
				{
					if (!serviceCurrentPlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					int currentIndex = serviceCurrentPlaylist.getCurrentIndex();

					// For example, a service at index 3 whose entry 3 is the item being played
					// gives newPlaylist index 3. If entry 3 is another item, the played item's
					// position in newPlaylist is used instead, found first by item and then by
					// uri.
					if (currentIndex == -1 || !AudioItem.areSame(serviceCurrentPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);

							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Handles the manager's replies. Loaded and expanded playlists replace the screen's playlist,
	 * keep the saved modes, are synced with the service and shown. A load that finds nothing
	 * starts an expansion, and errors only stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.drasaria.lagu.korea.Audio572889.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it says whether the service
				// held the previous list, or no list at all.
				boolean playlistInService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = currentRepeatMode();
				final Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				final Playlist loadedPlaylist = Audio572889_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					updateShuffleIcon(currentShuffleMode());
					updateRepeatIcon(currentRepeatMode());
					// Saves the loaded playlist back through the manager, so the file carries the
					// modes applied above.
					savePlaylist();

					if (playlistInService)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					refreshPlaybackUi();

					if ((audioService != null) && (Audio572889.this.isCurrentPlaylistPlaying()) &&
							(audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.drasaria.lagu.korea.Audio572889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Playlist not loaded, expand it
				expandPlaylist();
			}
			else if ("com.drasaria.lagu.korea.Audio572889.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playlistInService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Same steps as a load, but without saving, since the expand request already asked
				// the manager to save; the spinner is stopped below even when no playlist came
				// back.
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loadedPlaylist = Audio572889_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					updateShuffleIcon(currentShuffleMode());
					updateRepeatIcon(currentRepeatMode());

					if (playlistInService)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.drasaria.lagu.korea.Audio572889.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.drasaria.lagu.korea.Audio572889.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status name is parsed with valueOf, so an unknown name throws. Only
				// ERROR_EXPANDING has an effect.
				String typeString = intent.getStringExtra("com.drasaria.lagu.korea.PlaylistManager.extra.STATUS");

				if (typeString != null)
				{
					final PlaylistStatus type = PlaylistStatus.valueOf(typeString);

					switch (type)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.drasaria.lagu.korea.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.drasaria.lagu.korea.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Turns player broadcasts into control updates. Everything is ignored unless the service holds
	 * this screen's playlist. A state change updates buttons, blinker, seek bar and title, then
	 * redraws the rows. Position, now-playing text and error broadcasts update just the seek bar
	 * or the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (!Audio572889.this.isCurrentPlaylistPlaying())
			{
				// Ignore broadcasts that do not apply to the current playlist
				return;
			}

			if ("com.drasaria.lagu.korea.broadcast.STATE_CHANGED".equals(action))
			{
				String typeString = intent.getStringExtra("com.drasaria.lagu.korea.extra.STATE");
				intent.getIntExtra("com.drasaria.lagu.korea.extra.PLAYER_TYPE", 0);

				// valueOf throws on a missing or unknown state string.
				switch (AudioService.PlaybackState.valueOf(typeString))
				{
					case Playing:
						// A full refresh also sets the seek bar's maximum and restarts the
						// one-second position poll.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null)
						{
							blinker.start();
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

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						// A real title is blanked on stop, while the no_track text is left in
						// place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;

					// The pause button is shown while preparing, because playback is about to
					// start.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;

					default:
						break;
				}

				final RecyclerView.Adapter adapter = playListView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.drasaria.lagu.korea.broadcast.POSITION_CHANGED".equals(action))
			{
				// Only updates a seek bar that has already been looked up; onStop clears it, and
				// refreshPlaybackUi looks it up again.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.drasaria.lagu.korea.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.drasaria.lagu.korea.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.drasaria.lagu.korea.extra.NOW_PLAYING_TEXT");

				// An empty text shows no_track. A non-empty text arriving while the service is
				// stopped and a real title is showing blanks the title instead, the same rule as
				// the Stopped state.
				if ((nowPlaying == null) || (nowPlaying.length() == 0))
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlaying = "";
				}

				setTrackTitle(nowPlaying);
			}
			else if ("com.drasaria.lagu.korea.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.drasaria.lagu.korea.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.drasaria.lagu.korea.extra.ERROR_MESSAGE");

				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared checker whether a parent screen can be reached, passing "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		// Uses the shared audio_main layout, which holds the controls stub, the list and the ad
		// container.
		this.setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected void onUserLeaveHint()
	{

	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();

	}

	/**
	 * Builds the controls and list, restores the track info state saved by onSaveInstanceState,
	 * and reads the auto-play row from the intent. If the manager is idle, an expandable playlist
	 * is loaded through it and any other playlist is built in memory and shown at once. If the
	 * manager is busy, only the flags are recomputed on a fresh start and the spinner is shown
	 * while it expands. Volume stream, ad, rotation and colours come last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio572889_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own ids instead of giving its root a new one.
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();

			if (inflated == null)
			{
				// If failed to inflate, set view as GONE
				stub.setVisibility(View.GONE);
			}
		}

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

		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);

		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		playListView = (RecyclerView)findViewById(R.id.recycler);
		// The layout must contain the recycler; the list view is used without a null check here
		// and in the receivers.
		playListView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playListView.setLayoutManager(layoutManager);

		if (appLabelId == -1)
		{
			this.appLabelId = AppInfo.getLabelId(this);
		}

		boolean showingTrackInfo = false;
		boolean gettingMetadataInfo = false;

		if (savedInstanceState != null)
		{
			// Restore the track info state saved in onSaveInstanceState
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			if (trackInfoItem != null)
			{
				gettingMetadataInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// See if the caller wants a specific track to play
		final Intent intent = getIntent();

		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.loadOnStart = false;

		if (!Audio572889_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio572889_track_types, R.array.Audio572889_track_files);

			// Expandable playlists come from the manager, and the replies arrive at
			// PlaylistManagerReceiver after onStart has registered it.
			if (playlistExpandable)
			{
				needsRefresh = true; // show refresh button

				// Load playlist if more than 24 hours old and we are NOT showing track info or metadata info
				loadPlaylist(!showingTrackInfo && !gettingMetadataInfo ? 86400000L : 0L);
			}
			else
			{
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio572889/playlist_5";
				final Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio572889_track_files,
						R.array.Audio572889_track_titles, R.array.Audio572889_track_descriptions,
						R.array.Audio572889_track_types);
				trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackExpander.shuffleMode = currentShuffleMode();
				trackExpander.repeatMode = currentRepeatMode();
				trackExpander.ownerClassName = this.getClass().getName();
				this.playlist = trackExpander.build();
				refreshList();
			}
		}
		else
		{
			// A recreated screen already has these flags from the bundle, so they are only
			// recomputed on a fresh start.
			if (savedInstanceState == null)
			{
				playlistExpandable =
						needsRefresh = Playlist.isExpandable(this, R.array.Audio572889_track_types, R.array.Audio572889_track_files);
			}

			if (Audio572889_PlaylistManager.isExpanding(this))
			{
				this.startRefreshAnimation();
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * The share item is kept as an action with its icon when sharing is enabled, and removed
	 * otherwise. The refresh item is kept only when needsRefresh, and a spinner requested before
	 * the menu existed is started now that refreshItem is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needsRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (this.startProgressPending)
			{
				this.startRefreshAnimation();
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
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Runs each time the menu opens and checks the submenu entries that match the current shuffle
	 * and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleMenuItem != null)
		{
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();

			if (shuffleSubMenu != null)
			{
				int selectedItem = (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;
				MenuItem shuffleMenuModeItem = shuffleSubMenu.findItem(selectedItem);

				if (shuffleMenuModeItem != null)
				{
					shuffleMenuModeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

		if (repeatMenuItem != null)
		{
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();

			if (repeatSubMenu != null)
			{
				final Playlist.RepeatMode repeatMode = currentRepeatMode();
				int selectedItem = R.id.repeat_mode_off;

				switch (repeatMode)
				{
					case OFF:
						selectedItem = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						selectedItem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selectedItem = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem repeatModeItem = repeatSubMenu.findItem(selectedItem);

				if (repeatModeItem != null)
				{
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Before Android M apps need no special grant, so this is always true there.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(
				this);
	}

	/**
	 * Shuffle entries leave handled false, so the superclass also sees them. Repeat entries count
	 * as handled only when a playlist exists. Refresh saves the scroll position before expanding.
	 * Share uses the service's now-playing text and shareable uri when the service is prepared,
	 * otherwise the playlist's current item, and falls back to the app label.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.shuffle_mode_off:
				handled = false;
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				handled = false;
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:

				if (playlist != null)
				{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}

				break;

			case R.id.repeat_mode_single:

				if (playlist != null)
				{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}

				break;

			case R.id.repeat_mode_all:

				if (playlist != null)
				{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}

				break;
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
				handled = true;
				saveListPosition();
				expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.share:
				handled = true;
				String listeningTo = "";

				if (audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();

					// The no_track placeholder is not shared as a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						listeningTo = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.hasShareableUrl())
					{
						if (listeningTo.length() > 0)
						{
							listeningTo += " ";
						}

						listeningTo += audioItem.uri;
					}
				}
				else if (playlist != null)
				{
					if (playlist.getCurrentIndex() != -1)
					{
						listeningTo = buildListeningText(playlist.getCurrentItem());
					}
				}

				if (listeningTo.length() == 0)
				{
					listeningTo = getString(R.string.listening_to, AppInfo.getLabel(this, this.appLabelId));
				}

				final Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", listeningTo);
				Audio572889.this.startActivity(intent);
				break;
		}

		final boolean superResult = handled || super.onOptionsItemSelected(item);
		return superResult;
	}

	/**
	 * Request code 50 is the write-settings screen. If the grant is now present, a stored request
	 * continues to the storage permission step; otherwise the stored request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode)
		{
			case 50:
				boolean canWriteSettings = this.canWriteSettings();

				if (canWriteSettings)
				{
					if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1)
					{
						this.requestToneWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					this.pendingRequestCode = -1;
					this.pendingTrackIndex = -1;
				}

				break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		this.saveListPosition();
		this.retainingInstance = false;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, for restoreListPosition. It also
	 * stores the playlist's playback state and current index in the same per-activity preferences.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1)
			{
				listIndex = 0;
			}

			final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * A ProgressBar set as the item's action view acts as the spinner. Without the item the
	 * request is remembered in startProgressPending.
	 */
	private void startRefreshAnimation()
	{
		if (this.refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, new android.widget.ProgressBar(this));
			this.startProgressPending = false;
		}
		else
		{
			this.startProgressPending = true;
		}
	}

	/**
	 * Removes the spinner if the item exists and clears any remembered request.
	 */
	private void stopRefreshAnimation()
	{
		if (this.refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
		}

		this.startProgressPending = false;
	}

	/**
	 * True when the bound service holds the same playlist as the screen, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE counts as
	 * none.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager manager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Looks the seek bar up fresh, since onStop clears it. Without a service on this playlist
	 * every control is reset to the no-track state and the rows are redrawn. Otherwise the
	 * maximum, position, clock and total time come from a prepared service, and the title is
	 * replaced only when none is showing. The position poll starts while playing.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService == null || !isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				final RecyclerView.Adapter adapter = playListView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}

				return;
			}

			seekBar.setEnabled(true);

			if (audioService.isPrepared())
			{
				seekBar.setMax(audioService.getDuration());

				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentPosition = audioService.getCurrentPosition();
				String currentPositionString = "0:00";

				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					currentPositionString = TimeFormatter.format(currentPosition);
				}
				else
				{
					seekBar.setProgress(0);
				}

				setCurrentTimeText(currentPositionString);
				int duration = audioService.getDuration();
				setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}

			// A fresh listener is set on every refresh. A user drag seeks only while the service
			// still holds this playlist, but the clock follows the thumb either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onStartTrackingTouch(SeekBar seekBar)
				{

				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar)
				{

				}

				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						if (isCurrentPlaylistPlaying())
						{
							audioService.seekTo(progress);
						}

						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Binds the player with the START action unless a bind is already live or pending, registers
	 * each receiver once, binds the cache service, and refreshes the controls. The cache bind's
	 * return value becomes cacheServiceBound, so onStop only unbinds a bind that succeeded.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerKind(this);

		if (!playerBound && !bindPending)
		{
			bindPending = true;
			Intent intent = new Intent("com.drasaria.lagu.korea.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.drasaria.lagu.korea.extra.PLAYER_TYPE", 0);
			bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.drasaria.lagu.korea.broadcast.STATE_CHANGED");
			filter.addAction("com.drasaria.lagu.korea.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.drasaria.lagu.korea.broadcast.POSITION_CHANGED");
			filter.addAction("com.drasaria.lagu.korea.broadcast.TRACK_CHANGED");
			filter.addAction("com.drasaria.lagu.korea.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio572889.AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection,
				Context.BIND_AUTO_CREATE);

		if (cacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.drasaria.lagu.korea.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.drasaria.lagu.korea.AudioCache.broadcast.LOADED");
			filter.addAction("com.drasaria.lagu.korea.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new Audio572889.AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.drasaria.lagu.korea.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.drasaria.lagu.korea.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio572889.SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.drasaria.lagu.korea.Audio572889.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.drasaria.lagu.korea.Audio572889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.drasaria.lagu.korea.Audio572889.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.drasaria.lagu.korea.Audio572889.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.drasaria.lagu.korea.Audio572889.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio572889.PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Stops the blinker and leaves the clock visible. It does nothing until the clock view has
	 * been looked up.
	 */
	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only expandable playlists are rechecked. If the manager's stored status is EXPANDED the list
	 * is expanded again; if it is SAVED it is reloaded with a 24 hour maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			final PlaylistStatus status = Audio572889_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated rather than finished; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores what onCreate reads back, under the same keys. The scroll offset is read from the
	 * live dialog only while track info is showing; otherwise the last stored value stays.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Undoes onStart in reverse and stops background work. An expandable playlist is saved unless
	 * the manager is already saving or expanding. Cached views are cleared so that later updates
	 * look them up again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// The service connection starts the blinker again when the screen comes back paused.
		stopBlinking();

		// Save the playlist unless the manager reports it is already saved
		if (playlistExpandable && !Audio572889_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// Cancel the cache update task
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (playerBound || bindPending)
		{
			// Unbinds even when the connection has not arrived yet, so a pending bind does not
			// stay open.
			unbindService(this.playerConnection);
			playerBound = false;
			bindPending = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (cacheServiceBound)
		{
			unbindService(this.cacheConnection);
			cacheServiceBound = false;
			cacheService = null;
		}

		if (cacheServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A background of -1 means the swatch carries none, and the controls keep their colour. The
	 * tint is always applied, and it replaces the theme tint from onCreate.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int tintColor)
	{
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(tintColor);
	}

	/**
	 * The playlist goes to the manager through the static setter before the SAVE intent is sent;
	 * the intent itself carries only the file name.
	 */
	private void savePlaylist()
	{
		final Intent intent = new Intent("com.drasaria.lagu.korea.Audio572889.PlaylistManager.action.SAVE", null, this, Audio572889_PlaylistManager.class);
		intent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME", "Audio572889_playlist.json");
		Audio572889_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Cancels a running metadata fetch and drops the item, so that a result arriving later finds
	 * the task fields already cleared.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel a running metadata task
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}

		trackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Id 2 builds the track info dialog around a freshly inflated view, and its OK and cancel both
	 * clear showingTrackInfo. Id 3 builds the indeterminate progress dialog, whose cancel stops
	 * the fetch and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

				dialog = builder.setTitle(R.string.audio_context_menu_track_info)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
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

				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							trackInfoItem = null;
							// Removing the dialog, rather than just dismissing it, means the next
							// request for track info builds and prepares it again.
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
	 * Runs before each showing. For id 2 it copies the stored track info into the view, hiding
	 * each section whose text is empty. For id 3 it starts the fetch that ends in showTrackInfo or
	 * in the callback below.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Dialog 2 shows the track info, dialog 3 the progress while the info is fetched
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// A dialog restored by the system after it was closed is left unfilled.
			if (!this.showingTrackInfo)
			{
				return;
			}

			if (trackInfoView != null)
			{
				TextView trackTitle = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (trackTitle != null)
				{
					trackTitle.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
							getString(R.string.track_has_no_title));
				}

				// Artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}

					if (artist != null)
					{
						artist.setVisibility(View.GONE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artist != null)
					{
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				}

				// Album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}

					if (album != null)
					{
						album.setVisibility(View.GONE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}

					if (album != null)
					{
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				}

				// Year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear == null || trackInfoYear.length() <= 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}

					if (year != null)
					{
						year.setVisibility(View.GONE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}

					if (year != null)
					{
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				}

				// Shoutcast
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcast != null)
					{
						shoutcast.setVisibility(View.GONE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcast != null)
					{
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				}

				// Description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}

					if (description != null)
					{
						description.setVisibility(View.GONE);
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (description != null)
					{
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);

						// The saved scroll offset is applied after layout through post. This
						// happens only when a description is shown.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}

			return;
		}
		else if (id == 3)
		{
			final AudioItem item = this.trackInfoItem;

			// With no item to look up, an error runnable is posted instead of fetching.
			if (item == null)
			{
				if (handler != null)
				{
					handler.post(new Audio572889_TrackInfoError(this));
				}
				return;
			}

			if (item.type.isLive())
			{
				// A live stream fetches its statistics unless its uri equals lastBadHtml.
				if (isNewHtml(item.uri))
				{
					trackInfoItem = item;
					final LiveStreamInfoTask.AudioLoadListener listener = new Audio572889_LiveInfoListener(this, item);

					final LiveStreamInfoTask task = new LiveStreamInfoTask(listener);
					metadataTask = task;
					task.execute(new String[]{item.uri});
				}
				else
				{
					// Already known to have no metadata, so show empty info
					showTrackInfo(item, LoadResult.empty());
				}
			}
			else
			{
				trackInfoItem = item;

				// The callback runs when the fetch ends. It clears the task fields, then posts the
				// dialog work to the handler. Missing or empty album, artist or year become "",
				// and an empty title becomes track_has_no_title.
				final DialogCallback listener = new DialogCallback()
				{
					@Override
					public final void onMetadataLoaded(final TrackInfo data)
					{
						// Finished
						metadataTask = null;
						trackInfoItem = null;

						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									String album = "";
									String artist = "";
									String year = "";

									if (data != null)
									{
										album = data.album;
										artist = data.artist;
										year = data.year;
									}

									album = (album != null && album.length() > 0) ? album : "";
									artist = (artist != null && artist.length() > 0) ? artist : "";
									year = (year != null && year.length() > 0) ? year : "";

									String itemTitle = item.title;
									itemTitle = (itemTitle == null || itemTitle.length() == 0) ? getString(R.string.track_has_no_title) :
											itemTitle;

									removeDialog(3);
									trackInfoTitle = itemTitle;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};

				if (item.isAsset())
				{
					final AssetInfoTask task = new AssetInfoTask(listener);
					metadataTask = task;

					try
					{
						String uriString = item.uri;

						// Asset paths are relative to the playlist folder when one is set. A screen
						// restored while its playlist still loads has none yet.
						if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
						{
							// For example, folder "music" and uri "a.mp3" open "music/a.mp3" from
							// the assets.
							uriString = playlist.folder + "/" + uriString;
						}

						AssetFileDescriptor afd = getAssets().openFd(uriString);
						task.execute(new AssetFileDescriptor[]{afd});
					}
					catch (IOException e)
					{
						// If the asset cannot be opened, the fetch is skipped and the dialog still
						// shows with just the title and description.
						e.printStackTrace();

						// Finished
						metadataTask = null;
						trackInfoItem = null;

						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(3);
									trackInfoTitle = item.title;
									trackInfoAlbum = "";
									trackInfoArtist = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				}
				else
				{
					final StreamInfoTask task = new StreamInfoTask(listener);
					metadataTask = task;
					task.execute(new String[]{item.uri});
				}
			}
		}
	}

	/**
	 * Play hands the screen's playlist to the service and plays its current index, or row 0
	 * without a playlist. Prev and next go through the service when it holds this playlist;
	 * otherwise they only move the screen playlist's cursor and redraw the rows. Repeat cycles
	 * OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Shuffle toggles between sequential and shuffle.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		switch (view.getId())
		{
			case R.id.play:
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.drasaria.lagu.korea.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.drasaria.lagu.korea.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					this.getActivityTitleForAnalytics();
				}

				return;
			case R.id.pause:
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}

				return;
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				return;
			case R.id.prev:
				if (isCurrentPlaylistPlaying())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					final RecyclerView.Adapter adapter = playListView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				return;
			case R.id.next:
				if (isCurrentPlaylistPlaying())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = playListView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				return;
			case R.id.indicator_repeat:
				final Playlist.RepeatMode repeatMode = this.currentRepeatMode();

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
				}

				break;
			case R.id.indicator_shuffle:
				final Playlist.ShuffleMode shuffleMode = this.currentShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

				break;
		}
	}

	// This callback is invoked when an item in recycler view is clicked.
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		this.playTrack(position);
		getEventName();
		this.getActivityTitleForAnalytics();
	}

	// This callback builds the context menu of an item in the recycler view.
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhoneService())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

			PlaylistAdapter.addCacheItems(menu, position, audioItem, playlist.isCurrentIndex(position));
		}
	}

	/**
	 * An item id of -1 is not a row and goes to the superclass. Group 6 stores the item before
	 * showDialog(3), because onPrepareDialog reads trackInfoItem. Groups 1 to 3 pick the tone path
	 * by whether settings may be written. Group 4 shares, and groups 11 to 19 are the cache
	 * actions.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		if (groupId == 6)
		{
			// Track info
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemId);

				if (audioItem != null)
				{
					trackInfoItem = audioItem;
					showDialog(3);
				}
			}

			return true;
		}

		switch (groupId)
		{
			case 1:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestToneWithPermission(1, itemId);
					}
					else
					{
						requestWriteSettingsThenSet(1, itemId);
					}
				}

				break;
			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestToneWithPermission(2, itemId);
					}
					else
					{
						requestWriteSettingsThenSet(2, itemId);
					}
				}

				break;
			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestToneWithPermission(3, itemId);
					}
					else
					{
						requestWriteSettingsThenSet(3, itemId);
					}
				}

				break;
			case 4:
				if (shareEnabled)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);

						if (audioItem != null)
						{
							String listeningTo = buildListeningText(audioItem);

							if (listeningTo.length() == 0)
							{
								listeningTo = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
							}

							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", listeningTo);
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

					if (intent != null)
					{
						startActivity(intent);
					}
				}

				break;
			// Groups 11 to 19 are the cache entries that PlaylistAdapter.addCacheItems adds.
			case 11:
				// Download and play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
					{
						// Each PendingIntent gets its own request code from RequestCodes.next,
						// because the system treats pending intents with equal request codes and
						// matching intents as one and ignores differing extras.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = this.playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.drasaria.lagu.korea.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.drasaria.lagu.korea.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.drasaria.lagu.korea.extra.PLAYER_TYPE", 0);

						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.drasaria.lagu.korea.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						playIntent.putExtra("com.drasaria.lagu.korea.extra.PLAYLIST_MANAGER_PREFIX", Audio572889_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.drasaria.lagu.korea.extra.TITLE", title);
						}

						// The play intent also carries a pending intent that loads this screen's
						// playlist file, along with the playlist id and the action prefix.
						Intent loadIntent = Audio572889_PlaylistManager.createLoadIntent(this, "Audio572889_playlist.json");
						playIntent.putExtra("com.drasaria.lagu.korea.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (pendingPlayIntent != null)
						{
							// A bound cache service queues the download directly; otherwise a
							// DOWNLOAD intent with autoplay asks the service to play after
							// downloading.
							if (cacheService != null)
							{
								cacheService.enqueueDownload(audioItem.uri, false, true, pendingPlayIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.drasaria.lagu.korea.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.drasaria.lagu.korea.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.drasaria.lagu.korea.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.drasaria.lagu.korea.extra.AUTOPLAY_INTENT", pendingPlayIntent);
								startService(downloadIntent);
							}

							getEventName();
							this.getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				break;
			case 12:
				// Download
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
					{
						// Without a bound cache service the download is requested by intent with
						// autoplay off.
						if (cacheService == null)
						{
							Intent downloadIntent = new Intent("com.drasaria.lagu.korea.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.drasaria.lagu.korea.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.drasaria.lagu.korea.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
						{
							cacheService.download(audioItem.uri);
						}
					}
				}

				break;
			case 13:
				// Cancel download
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}

				break;
			case 14:
			case 15:
				playTrack(itemId);
				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.resumePosition = 0;
					audioService.setResumeOnStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}

				break;
			case 17:
				// Stop
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.resumePosition = 0;
					audioService.setResumeOnStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				break;
			case 18:
				// Rewind to the start
				if (audioService != null && playlist != null)
				{
					boolean changed = false;

					// The current track is seeked to 0 and its stored progress reset. Any other
					// row only has its stored progress reset, which needs the cache service. The
					// rows are redrawn only when something was reset.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.resumePosition = 0;
						audioService.setResumeOnStart(false);
						audioService.seekTo(0);

						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(itemId), 0);
						}

						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(itemId), 0);
						changed = true;
					}

					if (changed)
					{
						final RecyclerView.Adapter adapter = playListView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			case 19:
				// Delete the cached file
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null)
					{
						// Without a bound cache service the delete is requested by intent.
						if (cacheService == null)
						{
							Intent deleteIntent = new Intent("com.drasaria.lagu.korea.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.drasaria.lagu.korea.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
						else
						{
							cacheService.deleteCached(audioItem.uri);
						}
					}
				}

				break;
			default:
				return super.onContextItemSelected(item);
		}

		// Every recognised group reports the event as handled, even when a guard stopped the
		// action.
		return true;
	}
}
