/*
 * Background worker that loads, expands and saves playlists one request at a time and reports each
 * outcome as a local broadcast. Every state change goes through setStatus, which also stores the
 * status name in shared preferences so other components can poll it with getStatus, isExpanding
 * and the like. The loaded or expanded playlist is kept in a static field that EXPAND and SAVE
 * requests read, so an EXPAND normally follows a successful LOAD. CANCEL requests skip the queue
 * in onStartCommand and flag the running loader or expander.
 */
package com.drasaria.lagu.korea;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio485443_PlaylistManager extends IntentService {

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * These volatile fields are written on the worker thread and read from onStartCommand and
	 * onDestroy on the main thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistFile loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives the service instance between requests; set by successful LOAD and
	 * EXPAND handling or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private static final String STATUS = "STATUS";

	public Audio485443_PlaylistManager() {
		super("Audio485443_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is; an intent without this
	 * extra gets a one-day limit instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				"com.drasaria.lagu.korea.Audio485443.PlaylistManager.action.LOAD",
				null, context, Audio485443_PlaylistManager.class);
		intent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME",
				filename);
		intent.putExtra(
				"com.drasaria.lagu.korea.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		Playlist.PlaylistFile _loader = loader;
		if (_loader != null)
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// The file counts as fresh when no limit is set, or when its timestamp is at
					// most maxAgeMillis in the past. Example: a limit of 86400000 and a file saved
					// two days ago give STALE and a null playlist; a future timestamp is also
					// stale.
					if (maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String PREFS_NAME = "com.drasaria.lagu.korea.Audio485443.PlaylistManager";
		SharedPreferences statusPreferences = context.getSharedPreferences(
				PREFS_NAME, 0);
		// A missing key yields UNKNOWN; a stored name that is not a PlaylistStatus constant makes
		// valueOf throw IllegalArgumentException.
		if (statusPreferences != null
				&& statusPreferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(statusPreferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getKeyPrefix() {
		return "com.drasaria.lagu.korea.Audio485443.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist under filename and sends PLAYLIST_SAVED. A null playlist, a null or
	 * empty filename, or an IOException ends in ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) return;
			try {
				// save() may fail with an IOException that it does not declare
				if (false) {
					throw (IOException) null;
				}
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return; // success exit point
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// error exit point
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the in-memory status used in broadcast extras and writes it with commit, which
	 * blocks until written so pollers see it at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.drasaria.lagu.korea.Audio485443.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		String PREFS_NAME = "com.drasaria.lagu.korea.Audio485443.PlaylistManager";
		SharedPreferences stats = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (stats != null) {
			SharedPreferences.Editor prefsEditor = stats.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The ERROR broadcast always carries the current status name as the reason; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.drasaria.lagu.korea.Audio485443.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) 
			intent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// An in-progress save is left to finish, but a running or pending load is marked cancelled
		// and a running or pending expansion is cancelled.
		if (this.status != PlaylistStatus.SAVING)
			if (loader != null)
				if (loader.isRunning() || loader.isPending()) 
					loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		if (expander != null)
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();
		if ("com.drasaria.lagu.korea.Audio485443.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME");
			long maxAgeMillis = intent.getLongExtra("com.drasaria.lagu.korea.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the result, so a load cancelled after it produced
				// a playlist still reports CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					Intent intent2 = new Intent();
					intent2.setAction("com.drasaria.lagu.korea.Audio485443.PlaylistManager.broadcast.PLAYLIST_LOADED");
					intent2.addCategory("android.intent.category.DEFAULT");
					// The static playlist and AudioService are updated before the broadcast goes
					// out, so receivers can read it through getCurrentPlaylist.
					currentPlaylist = playlist;
					AudioService.onPlaylistLoaded(playlist);
					intent2.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME", filename);
					intent2.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(intent2);
				} else {
					Intent intent2 = new Intent();
					intent2.setAction("com.drasaria.lagu.korea.Audio485443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					intent2.addCategory("android.intent.category.DEFAULT");
					// The status extra carries the reason nothing was loaded, as set by
					// loadPlaylist, such as STALE or NOT_FOUND.
					intent2.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.STATUS", status.name());
					intent2.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent2);
				}
			}
		} else if ("com.drasaria.lagu.korea.Audio485443.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			Playlist unexpanded = currentPlaylist;
			if (unexpanded != null) {
				String playlistId = unexpanded.id;
				// Each extra is a string-array resource id; the four arrays go to the expander
				// together with the unexpanded playlist's metadata.
				int urlsRes = intent.getIntExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesRes = intent.getIntExtra("com.drasaria.lagu.korea.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsRes = intent.getIntExtra("com.drasaria.lagu.korea.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesRes = intent.getIntExtra("com.drasaria.lagu.korea.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filenameAfterExpanding = intent.getStringExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME");
				// Saving after expansion needs both the flag and a filename other than the empty
				// string.
				boolean saveExpanded = (!"".equals(filenameAfterExpanding) && intent.getBooleanExtra("com.drasaria.lagu.korea.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpanded.id);
				} else if (unexpanded != null) {
					Resources r = getResources();
					if (r != null) {
						expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
						if (expander != null) {
							String[] urls = r.getStringArray(urlsRes);
							String[] titles = r.getStringArray(titlesRes);
							String[] descriptions = r.getStringArray(descriptionsRes);
							String[] trackTypes = r.getStringArray(trackTypesRes);
							expander.description = unexpanded.description;
							expander.creator = unexpanded.creator;
							expander.created = unexpanded.created;
							expander.version = unexpanded.version;
							playlist = expander.expand(urls, titles, descriptions,
									trackTypes).build();
						}
					}
				}
				// Outcomes are checked in order: cancellation, then success, then error. If
				// cancellation came before an expander existed, the CANCELLED_EXPANDING already
				// sent is the only report.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					// EXPANDED is set and AudioService told before the broadcast; a requested save
					// then moves the status on to SAVING and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent intent2 = new Intent();
						intent2.setAction("com.drasaria.lagu.korea.Audio485443.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						intent2.addCategory("android.intent.category.DEFAULT");
						currentPlaylist = playlist;
						intent2.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(intent2);
					}
					if (saveExpanded)
						savePlaylist(playlist, filenameAfterExpanding);
				} else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// EXPAND with no playlist loaded fails with neither filename nor playlist id in
				// the broadcast.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.drasaria.lagu.korea.Audio485443.PlaylistManager.action.SAVE".equals(action)) {
			// SAVE writes whatever playlist is currently held; with none, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		} else if ("com.drasaria.lagu.korea.Audio485443.PlaylistManager.action.CANCEL".equals(action)) {
			// cancellation is handled in onStartCommand
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so cancellation
		// reaches a load or expansion already running in onHandleIntent. The flag stays set for
		// the rest of this service instance.
		if (intent != null && "com.drasaria.lagu.korea.Audio485443.PlaylistManager.action.CANCEL"
				.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
