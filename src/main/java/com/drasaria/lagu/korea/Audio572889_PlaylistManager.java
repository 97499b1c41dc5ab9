/*
 * An IntentService that runs playlist work one intent at a time on its worker thread: LOAD reads a
 * playlist file, EXPAND rebuilds the current playlist from string-array resources, and SAVE writes
 * the current playlist to a file. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so the static query helpers can read progress without a service
 * instance. The loaded or expanded playlist is kept in a static field that is shared with callers
 * and with AudioService. Results go out as local broadcasts. A CANCEL intent is caught in
 * onStartCommand on the main thread, so it can stop work that is already running.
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

public class Audio572889_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance. A successful LOAD or EXPAND replaces it, and
	 * SAVE writes whatever it holds at that moment.
	 */
	private static Playlist					currentPlaylist;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread. Nothing in this
	 * instance sets it back to false.
	 */
	private volatile boolean				cancelled;
	/**
	 * Mirrors the last persisted status. broadcastError and onDestroy read it.
	 */
	private volatile PlaylistStatus			status							= PlaylistStatus.UNKNOWN;

	/**
	 * Kept in fields rather than locals so that onStartCommand and onDestroy can cancel the
	 * in-flight load, save or expansion from another thread.
	 */
	private volatile Playlist.PlaylistFile		playlistFile;
	private volatile Playlist.PlaylistExpander	expander;

	/**
	 * Assigned in onCreate. Every broadcast call depends on that having run.
	 */
	private android.support.v4.content.LocalBroadcastManager	broadcaster;

	/* Methods */
	public Audio572889_PlaylistManager() {
		super("Audio572889_PlaylistManager");
	}

	static Intent createLoadIntent(final Context callingContext, final String fileName) {
		final Intent intent = new Intent("com.drasaria.lagu.korea.Audio572889.PlaylistManager.action.LOAD", null, callingContext, Audio572889_PlaylistManager.class);
		intent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 fails the maxAgeMillisecs > 0 test in loadPlaylist, so the file is
		// accepted whatever its timestamp.
		intent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // Force Load
		return intent;
	}

	/**
	 * Returns null on cancellation, read failure, staleness, missing file or IOException. Each
	 * case except cancellation records its own status. Cancellation leaves the status at LOADING
	 * so the caller can report CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
		playlistFile = new Playlist.PlaylistFile();
		Playlist playlist = null;

		if (playlistFile == null) return playlist;

		try {
			// The time is taken before the load, so the age is measured from when the request
			// started.
			final long now = System.currentTimeMillis();

			playlistFile.load(Audio572889_PlaylistManager.this, fileName);

			if (playlistFile.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (playlistFile.isCancelled() || playlistFile.isFailed()) return playlist;
			final long ageMillisecs = now - playlistFile.timestamp;
			// For example, with the default max age of 86400000 and a timestamp two days old, the
			// age is 172800000, which is above the limit, so the status is STALE. A timestamp in
			// the future gives a negative age and is rejected the same way.
			if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
				// File is stale or future dated
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = playlistFile.toPlaylist(Audio572889_PlaylistManager.this);
			setStatus(PlaylistStatus.FRESH);
		} catch (final FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.drasaria.lagu.korea.Audio572889.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getActionPrefix() {
		return "com.drasaria.lagu.korea.Audio572889.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null or empty name, or a null playlist, is reported as ERROR_SAVING with a broadcast
	 * instead of being written. Success sets SAVED and sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) return;
			try {
				playlistFile.save(Audio572889_PlaylistManager.this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * commit() writes synchronously, so a readStatus call made right after this one already sees
	 * the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void broadcastSaved(final String fileName) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.drasaria.lagu.korea.Audio572889.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME", fileName);
		broadcaster.sendBroadcast(broadcast);
	}

	private void storeStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences("com.drasaria.lagu.korea.Audio572889.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends the current status name as well. Callers therefore set the specific error status
	 * first, and receivers use it to tell the failures apart.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.drasaria.lagu.korea.Audio572889.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) broadcast.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null) broadcast.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Each of these helpers reads the persisted status, so their answers reflect the last value
	 * any instance stored.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/* Service Overrides */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marks a pending or running file load as cancelled unless a save is in progress, so a
		// destroy does not abandon a write part-way. Any active expansion is cancelled either way.
		if (status != PlaylistStatus.SAVING && playlistFile != null) if (playlistFile.isPending() || playlistFile.isRunning()) playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;

		if (expander != null) if (expander.isPending() || expander.isRunning()) expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.drasaria.lagu.korea.Audio572889.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME");
				// When the extra is absent the default is one day in milliseconds, so a file older
				// than that is reported as STALE.
				final long maxAgeMillisecs = intent.getLongExtra("com.drasaria.lagu.korea.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
				// Checked after the load returns because a CANCEL may have come in during it. A
				// cancelled result is reported as CANCELLED_LOADING even if a playlist was read.
				if (cancelled || playlistFile != null && playlistFile.isCancelled() || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction("com.drasaria.lagu.korea.Audio572889.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						AudioService.onPlaylistLoaded(playlist);
						broadcast.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME", fileName);
						broadcast.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					final Intent broadcast = new Intent();
					broadcast.setAction("com.drasaria.lagu.korea.Audio572889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status explains why nothing was loaded, for example NOT_FOUND, STALE or
					// ERROR_LOADING.
					broadcast.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME", fileName);
					broadcaster.sendBroadcast(broadcast);
				}
			} else if ("com.drasaria.lagu.korea.Audio572889.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so a concurrent setCurrentPlaylist cannot swap the
				// playlist in the middle of the expansion.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				// Each id must name a string-array resource, because getStringArray throws
				// Resources.NotFoundException otherwise, and 0 is what is used when the extra is
				// absent.
				final int filesResId = intent.getIntExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.drasaria.lagu.korea.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.drasaria.lagu.korea.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.drasaria.lagu.korea.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String fileName = intent.getStringExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME");
				// A null file name passes this test, and savePlaylist then reports it as
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(fileName)
						&& intent.getBooleanExtra("com.drasaria.lagu.korea.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else if (playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The new expander takes its id and title in the constructor and the
							// rest of the metadata from these fields, so the expanded playlist
							// keeps the identity of the original.
							final Playlist.PlaylistExpander playlistExpander = expander;
							playlistExpander.description = playlist.description;
							playlistExpander.created = playlist.created;
							playlistExpander.creator = playlist.creator;
							playlistExpander.version = playlist.version;
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// The expander may have been cancelled during expand(), so this is checked before
				// the result is used.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction("com.drasaria.lagu.korea.Audio572889.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcast);
					}
					// The save runs only after the PLAYLIST_EXPANDED broadcast has been sent, so
					// its SAVING and SAVED statuses replace EXPANDED.
					if (saveAfterExpanding) savePlaylist(expandedPlaylist, fileName);
				} else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.drasaria.lagu.korea.Audio572889.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds, which may be null, and savePlaylist then
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if ("com.drasaria.lagu.korea.Audio572889.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.drasaria.lagu.korea.Audio572889.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
