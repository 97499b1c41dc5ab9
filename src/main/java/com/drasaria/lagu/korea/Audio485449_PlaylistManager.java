/*
 * Runs playlist work on the IntentService worker thread: load, save and expand requests arrive as
 * intents, and onHandleIntent dispatches each by action to loadPlaylist, savePlaylist or the
 * inline expand branch. Each step records its progress through setStatus, which keeps the status
 * in a volatile field and in private SharedPreferences, so static helpers such as getStatus and
 * isLoadingOrExpanding can query it from any context. Results go out as local broadcasts with
 * filename, playlist id or status extras. A loaded or expanded playlist is kept in a static field
 * shared across service instances and handed to AudioService. A cancel intent is caught in
 * onStartCommand on the main thread, before queuing, so it can flag the loader or expander while
 * another intent is still being handled.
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

/**
 * A Service that manages the loading, expanding and saving of Playlists. Expanding populates the
 * current Playlist with entries read from string-array resources.
 */
public class Audio485449_PlaylistManager extends IntentService {
	/**
	 * Shared prefix for the action and broadcast names, also returned by getActionPrefix.
	 */
	private static final String ACTION_PREFIX = "com.drasaria.lagu.korea.Audio485449.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Every broadcast adds this category, so a receiver's IntentFilter must also list it or the
	 * intent will not match.
	 */
	private static final String BROADCAST_CATEGORY = Intent.CATEGORY_DEFAULT;

	private static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Extra keys use their own prefix, not ACTION_PREFIX, so senders and receivers must go through
	 * these constants.
	 */
	private static final String EXTRA_ = "com.drasaria.lagu.korea.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = EXTRA_ + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_ + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_ + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ + "TRACK_TYPES_RES_ID";
	/**
	 * createLoadIntent sends 0 here, which disables the age check; when the extra is absent,
	 * onHandleIntent falls back to 24 hours (86,400,000 ms).
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_ + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_ + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_ + "PLAYLIST_ID";

	/**
	 * Preferences file that holds the persisted status; getStatus reads it and putStatus writes
	 * it.
	 */
	private static final String PREFS_NAME = "com.drasaria.lagu.korea.Audio485449.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Set to true only in onStartCommand on the main thread and read on the worker thread, hence
	 * volatile; nothing here resets it.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the persisted status; broadcastError reads it for EXTRA_STATUS, so callers set the
	 * status before broadcasting an error.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives a service instance. Load and expand write it, save and expand read
	 * it, and setCurrentPlaylist lets other code replace it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy touch the loader and expander from the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audio485449_PlaylistManager() {
		super("Audio485449_PlaylistManager");
	}

	/**
	 * A max age of 0 means a successfully read file is always treated as FRESH.
	 */
	static Intent createLoadIntent(Context context, String loadFile) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio485449_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, loadFile);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	}

	/**
	 * Tries to load the Playlist at the given filename. If the Playlist is "stale" (i.e. it has
	 * aged past the given limit), the status is set to STALE and null is returned. If it is
	 * successful in loading the Playlist, the Playlist is handed to the AudioService.
	 *
	 * @param filename The filename of the Playlist to load.
	 * @param maxAge The maxAge of the Playlist (in millisecs); 0 or less means no limit. If the
	 * Playlist was created longer ago than this, it is treated as stale.
	 * @return The loaded Playlist itself (or null if there was an error).
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Stays null unless the file loads, is not cancelled and passes the age check.
		Playlist loadedPlaylist = null;
		try {
			playlistLoader = new Playlist.PlaylistFile();
			if (playlistLoader != null) {
				// Time is taken before the load, so time spent reading is not counted toward the
				// age.
				long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// If the loader was cancelled but did not fail, the status stays LOADING and null
				// is returned; the caller then sees isCancelled and reports the cancellation.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long age = currentTime - playlistLoader.timestamp;
					// Example: with maxAge 86,400,000 and a timestamp 100,000,000 ms old, age
					// exceeds maxAge and the status becomes STALE. A timestamp in the future gives
					// a negative age, which is also STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						loadedPlaylist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException fnf) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loadedPlaylist;
	}

	/**
	 * Reads the persisted status so that callers outside the service thread can check it. The
	 * stored string always comes from putStatus via name(), so valueOf can parse it.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus statusVal = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (pref != null && pref.contains(STATUS_KEY)) {
			statusVal = PlaylistStatus.valueOf(pref.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return statusVal;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING. That error
	 * broadcast may carry no filename.
	 */
	private void savePlaylist(Playlist pl, String saveFile) {
		if (pl != null && saveFile != null && !"".equals(saveFile)) {
			// While the status is SAVING, onDestroy leaves the loader running, so the write can
			// finish.
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(pl);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, saveFile);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(saveFile);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(saveFile, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFile, null);
		}
	}

	/**
	 * Every status change goes through here so that the field and the preferences agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String saveFile) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(BROADCAST_CATEGORY);

		broadcastIntent.putExtra(EXTRA_FILENAME, saveFile);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences pref = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor prefEdit = pref.edit();
			if (prefEdit != null) {
				prefEdit.putString(key, status.name());
				// commit writes synchronously on the worker thread, so getStatus sees the new
				// value as soon as setStatus returns.
				prefEdit.commit();
			}
		}
	}

	/**
	 * Null arguments are left out of the intent rather than sent as null extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(BROADCAST_CATEGORY);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name()); // more specific error information
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this instance, so broadcasts can only be sent after
		// onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled. Any other pending or running load is marked
		// CANCELLED, and a pending or running expansion is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default age limit of 24 hours when the intent has no max-age extra.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

					// Cancellation can show up in three places: the service flag, the loader or an
					// expander from an earlier request. Any one of them turns the result into
					// CANCELLED_LOADING.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
							(playlistExpander == null || !playlistExpander.isCancelled())) {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(BROADCAST_CATEGORY);

								// The static playlist is set before AudioService and receivers are
								// told, so a receiver calling getCurrentPlaylist gets the new one.
								setCurrentPlaylist(loadedPlaylist);
								AudioService.onPlaylistLoaded(loadedPlaylist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(BROADCAST_CATEGORY);

							// The status extra tells receivers why nothing was loaded: STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);

							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename is reported as a loading error without touching
					// any file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Save writes the static current playlist; the intent supplies only the target
				// filename.
				Playlist pl = getCurrentPlaylist();
				String saveFile = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pl, saveFile);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean wasExpanded = false;
				Playlist receivedPlaylist = null;
				Playlist expandedPlaylist = null;
				Playlist pl = getCurrentPlaylist();
				String plId = null;
				if (pl != null) {
					plId = pl.id;
					// All four resource ids are needed. A missing id defaults to 0, which
					// Resources.getStringArray rejects with NotFoundException.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descrId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFile = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes the empty-string test. With the flag set, that null
					// reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding =
							!"".equals(saveFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before expansion started is reported with the current
					// playlist's id, and no resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
					} else if (pl != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.title);
							if (playlistExpander != null) {
								String[] playlistFiles = res.getStringArray(filesId);
								String[] playlistTitles = res.getStringArray(titlesId);
								String[] playlistDescriptions = res.getStringArray(descrId);
								String[] trackTypes = res.getStringArray(typesId);

								// Metadata is copied from the current playlist so that the built
								// playlist keeps it; only the track entries come from resources.
								playlistExpander.description = pl.description;
								playlistExpander.version = pl.version;
								playlistExpander.creator = pl.creator;
								playlistExpander.created = pl.created;

								receivedPlaylist = playlistExpander.expand(playlistFiles, playlistTitles,
										playlistDescriptions, trackTypes).build();
								wasExpanded = true;
							}
						}
					}
					// Cancellation is checked after expand returns. A cancelled expansion is
					// reported even if it produced a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
					} else {
						expandedPlaylist = receivedPlaylist;
						if (wasExpanded && expandedPlaylist != null) {
							// On success the steps run in order: EXPANDED status, then
							// AudioService, then the static playlist and the broadcast, then the
							// optional save, which moves the status on to SAVING and then SAVED or
							// ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);

							// Hand the playlist to the AudioService.
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(BROADCAST_CATEGORY);

								setCurrentPlaylist(expandedPlaylist);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

								broadcaster.sendBroadcast(broadcastIntent);
							}

							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, saveFile);
							}
						} else if (!cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, plId);
						}
					}
				} else {
					// With no current playlist, plId is null, so the error broadcast carries no
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, plId);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
			// Runs on the main thread before the intent is queued, so a cancel reaches the loader
			// and expander even while the worker is busy with another intent.
			if (intent != null) {
				String action = intent.getAction();
				if (ACTION_CANCEL.equals(action)) {
					cancelled = true;
					if (playlistLoader != null) {
						playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
					}
					if (playlistExpander != null) {
						playlistExpander.cancel();
					}
					stopSelf();
				}
			}
		// The cancel intent is still queued here; onHandleIntent then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
