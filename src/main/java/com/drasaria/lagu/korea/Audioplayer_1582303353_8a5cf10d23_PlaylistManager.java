/*
 * Runs playlist work (load, expand into tracks from string-array resources, save) one request at a
 * time on an IntentService worker thread, and reports each outcome to in-process receivers through
 * LocalBroadcastManager. Callers start it with an action intent. onHandleIntent then drives
 * loadPlaylist or the expander and savePlaylist, and keeps the result in the static
 * currentPlaylist. Every status change goes through setStatus, which also persists it to
 * SharedPreferences, so the static query methods can read it without a service instance. A cancel
 * intent is acted on in onStartCommand on the main thread, setting flags that the worker checks
 * after each step.
 */
package com.drasaria.lagu.korea;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582303353_8a5cf10d23_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names are built from this prefix; the extra keys are separate literals
	 * with their own prefix.
	 */
	private static final String PACKAGE_PREFIX =
		"com.drasaria.lagu.korea.Audioplayer_1582303353_8a5cf10d23.PlaylistManager.";

	public static final String ACTION_LOAD_PLAYLIST = PACKAGE_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = PACKAGE_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = PACKAGE_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL_PLAYLIST = PACKAGE_PREFIX + "action.CANCEL";

	public static final String EXTRA_FILES_RES_ID =
		"com.drasaria.lagu.korea.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.drasaria.lagu.korea.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.drasaria.lagu.korea.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.drasaria.lagu.korea.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.drasaria.lagu.korea.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.drasaria.lagu.korea.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.drasaria.lagu.korea.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.drasaria.lagu.korea.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String PREF_KEY_STATUS = "STATUS";

	private static final String BROADCAST_FILTER_NEW_PLAYLIST =
		PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_FILTER_PLAYLIST_ERROR =
		PACKAGE_PREFIX + "broadcast.ERROR";

	private static final String BROADCAST_FILTER_EXPANDED_PLAYLIST =
		PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_FILTER_SAVED_PLAYLIST =
		PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_FILTER_PLAYLIST_NOT_LOADED =
		PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Each broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
	 * category to match.
	 */
	private static final String CATEGORIES[] = {Intent.CATEGORY_DEFAULT};

	private static final String PREF_FILE_NAME =
		"com.drasaria.lagu.korea.Audioplayer_1582303353_8a5cf10d23.PlaylistManager";
	
	/**
	 * These are volatile because the worker thread in onHandleIntent creates and reads them while
	 * onStartCommand and onDestroy change them on the main thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives each service instance and is reachable through
	 * getCurrentPlaylist and setCurrentPlaylist; the expand and save actions work on whatever it
	 * holds.
	 */
	private static Playlist currentPlaylist = null;

	public Audioplayer_1582303353_8a5cf10d23_PlaylistManager() {
		// The name passed to super names the IntentService worker thread.
		super(Audioplayer_1582303353_8a5cf10d23_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A maximum age of 0 makes loadPlaylist accept the file whatever its timestamp. Without the
	 * extra, the 24-hour default in onHandleIntent applies.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
			Audioplayer_1582303353_8a5cf10d23_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // always reload
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
		Playlist playlist = null;
		
		PlaylistStatus newStatus = null;

		loader = new Playlist.PlaylistFile();

		if (loader != null) {
			try {
				// The time is taken before the load, so age is measured from the start of the
				// request.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.isFailed()) {
					long ageMillis = (nowMillis - loader.timestamp);
					// A non-positive limit accepts any age. Otherwise, with the default 86,400,000
					// ms limit, a file stamped 2 hours ago (ageMillis 7,200,000) is FRESH. A
					// timestamp in the future gives a negative age and is STALE.
					if (maxPlaylistAge <= 0 || ((ageMillis >= 0) && (ageMillis <= maxPlaylistAge))) {
						playlist = loader.toPlaylist(this);
						newStatus = PlaylistStatus.FRESH;
					} else {
						newStatus = PlaylistStatus.STALE;
					}	
				} else if (loader.isFailed()) {
					newStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;	
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}

			// a cancelled loader leaves the status unchanged
			if (newStatus != null) {
				setStatus(newStatus);
			}
		}

		return playlist;
	}

	/**
	 * Reads the last persisted status from any context of the app. UNKNOWN is returned when
	 * nothing has been saved yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_FILE_NAME,
			MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			String savedStatus = prefs.getString(PREF_KEY_STATUS,
				PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(savedStatus);
		}

		return status;
	}

	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING, and the error
	 * broadcast carries the filename as given.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistFile(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return; // success
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field feeds the EXTRA_STATUS of later broadcasts, and the preference feeds getStatus.
	 * Because commit() writes synchronously, the new value is readable as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusToPrefs(PREF_KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_FILTER_SAVED_PLAYLIST);
		for (String category : CATEGORIES) {
			intent.addCategory(category);
		}
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatusToPrefs(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS is taken from the current status field, so callers set the failure status
	 * before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_FILTER_PLAYLIST_ERROR);
		for (String category : CATEGORIES) {
			intent.addCategory(category);
		}
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted value, so they reflect the last status written by any
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while status is SAVING, so a save in progress is not
		// flagged by destruction.
		if (status != PlaylistStatus.SAVING && loader != null &&
			(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// When the extra is absent, 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
			final long maxPlaylistAge =
				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxPlaylistAge);

			// Cancellation wins even if a playlist was loaded. The expander check also covers one
			// left cancelled by an earlier expand in this instance.
			if (cancelled || (loader != null && loader.isCancelled()) ||
				(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_FILTER_NEW_PLAYLIST);
					for (String category : CATEGORIES) {
						broadcastIntent.addCategory(category);
					}

					// currentPlaylist is set and AudioService notified before the broadcast, so
					// receivers calling getCurrentPlaylist see the new playlist.
					currentPlaylist = playlist;
					AudioService.onPlaylistLoaded(playlist);

					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_FILTER_PLAYLIST_NOT_LOADED);
				for (String category : CATEGORIES) {
					broadcastIntent.addCategory(category);
				}
				// Status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Without a prior load or setCurrentPlaylist this is null, and the request ends in
			// ERROR_EXPANDING with no ids.
			Playlist inputPlaylist = currentPlaylist;

			Playlist expandedPlaylist = null;

			if (inputPlaylist != null) {
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String playlistId = inputPlaylist.id;

				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);

				// This is true only when the extra is set and the filename is not an empty string.
				// A null filename still passes, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding =
					(!"".equals(saveFilename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylist.id);
				} else if (inputPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(inputPlaylist.id,
							inputPlaylist.title);

						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions =
								resources.getStringArray(descriptionsResId);
							String[] trackTypes =
								resources.getStringArray(trackTypesResId);

							// The expander starts with the input's id and title, and these copies
							// keep the rest of its metadata on the expanded playlist.
							expander.creator = inputPlaylist.creator;
							expander.description = inputPlaylist.description;
							expander.version = inputPlaylist.version;
							expander.created = inputPlaylist.created;

							 expandedPlaylist = expander.expand(files, titles,
							 	descriptions, trackTypes).build();
						}
					}
				}

				// expander.cancel() from onStartCommand or onDestroy can land during expand(), and
				// this check reports it instead of a result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_FILTER_EXPANDED_PLAYLIST);

						for (String category : CATEGORIES) {
							broadcastIntent.addCategory(category);
						}

						// The expanded playlist replaces the loaded one, so a following save
						// action writes the expanded version.
						currentPlaylist = expandedPlaylist;

						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Saving runs on this same worker thread, so status goes EXPANDED, SAVING,
					// then SAVED or ERROR_SAVING, each followed by its own broadcast.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, saveFilename);
					}
				} else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * This runs on the main thread for every start, before the intent is queued. A cancel request
	 * therefore reaches work already running on the worker thread instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// stopSelf also leads to onDestroy, which cancels any loader or expander still
				// pending or running. The cancel intent is still passed to super and queued, where
				// onHandleIntent does nothing with it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
