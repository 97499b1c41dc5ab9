/*
 * Loads, expands and saves a playlist on a background worker thread, and reports each outcome
 * through local broadcasts. Callers send it load, expand, save or cancel intents. onHandleIntent
 * handles them one at a time, but a cancel is caught earlier in onStartCommand so it can reach the
 * loader or expander that is already running. Progress is kept both in a volatile field and in a
 * private preferences file, so the static status helpers can read it from other components. The
 * loaded or expanded playlist is kept in a static field, which a later expand or save intent
 * reads.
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

public class Audio485448_PlaylistManager extends IntentService {
	/**
	 * Every ACTION_ and BROADCAST_ constant is built from this prefix, while the EXTRA_ keys use
	 * their own prefix without the Audio485448 segment.
	 */
	public static String getActionPrefix() {
		return "com.drasaria.lagu.korea.Audio485448.PlaylistManager.";
	}

	public static final String ACTION_LOAD = 
			getActionPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = 
			getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = 
			getActionPrefix() + "action.CANCEL";
	public static final String ACTION_EXPAND =
			getActionPrefix() + "action.EXPAND";

	public static final String BROADCAST_PLAYLIST_LOADED = 
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = 
			getActionPrefix() + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = 
			"com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = 
			"com.drasaria.lagu.korea.PlaylistManager.extra.STATUS";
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
	public static final String EXTRA_PLAYLIST_ID = 
			"com.drasaria.lagu.korea.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.drasaria.lagu.korea.PlaylistManager.extra.MAX_AGE_MILLISECS";


	/**
	 * This preferences file holds a single string under PREF_STATUS: the name of the latest
	 * PlaylistStatus, written by setStatus and read by getStatus.
	 */
	private static final String PREFS_NAME = 
			"com.drasaria.lagu.korea.Audio485448.PlaylistManager";
	private static final String PREF_STATUS = 
			"STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * The main thread sets these in onStartCommand and the worker thread reads them in
	 * onHandleIntent, so they are volatile; loader and expander hold the running job so a cancel
	 * can reach it.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Error and not-loaded broadcasts send this value's name, and onDestroy checks it so that a
	 * save in progress is not cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * This is static, so it outlives the service instance; it is set by the loaded and expanded
	 * broadcasts and by setSharedPlaylist, and read as the expand source and by the save action.
	 */
	private static Playlist sharedPlaylist;
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
	 * is accepted; without the extra, the default is one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audio485448_PlaylistManager.class);
		intent.putExtra(Audio485448_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio485448_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN until some service run has stored a status.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(
					prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return ( getStatus(context) == PlaylistStatus.EXPANDING );
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	}

	public Audio485448_PlaylistManager() {
		super("Audio485448_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because the worker thread is busy with the current intent.
		// Marking the loader cancelled and calling expander.cancel lets the running job notice.
		// The cancel intent is still queued by super, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// On stop, a pending or running load is cancelled, but a save is left alone while the
		// status is SAVING.
		if (status != PlaylistStatus.SAVING && this.loader != null) {
			if (this.loader.isPending() || this.loader.isRunning()) {
				this.loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
		}
		if (this.expander != null &&
				(this.expander.isPending() || 
						this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// The status is set before the work starts, so getStatus reports LOADING, EXPANDING or
			// SAVING while the job runs.
			if (ACTION_LOAD.equals(action) || ACTION_EXPAND.equals(action)) {
				setStatus(
						ACTION_LOAD.equals(action) 
						? PlaylistStatus.LOADING 
								: PlaylistStatus.EXPANDING
						);
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
			}

			if (ACTION_LOAD.equals(action)) {				
				String filename   = intent.getStringExtra(EXTRA_FILENAME);				
				// The default of 24*60*60*1000 is 86,400,000 ms, one day, and applies only when
				// the intent lacks the extra.
				long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						24*60*60*1000
						);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading and overrides the result: even a
					// playlist that loaded fine is dropped, with CANCELLED_LOADING and an error
					// broadcast.
					if (cancelled || 
							(this.loader != null && this.loader.isCancelled()) ||
							(this.expander != null &&
							this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// A null playlist covers not found, stale, failed and cancelled loads;
						// loadPlaylist has already set the matching status, and the not-loaded
						// broadcast sends it.
						if (playlist != null) {
							AudioService.onPlaylistLoaded(playlist);
							broadcastPlaylistLoaded(filename, playlist);
						}
						else {
							// no last playlist, or the last playlist could not be loaded
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
				else {
					// A missing or empty filename is reported as ERROR_LOADING without touching
					// storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null, src = 
						sharedPlaylist;
				// Expanding needs a source playlist from an earlier load or expand, or from
				// setSharedPlaylist.
				if (src == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = 
						((src != null) ? 
								src.id 
								: 
									null);
				// The four array resource ids default to 0 when absent and are passed straight to
				// getStringArray.
				final int trackFilesResId = 
						intent.getIntExtra(
								EXTRA_FILES_RES_ID, 0);

				final int trackTitlesResId =
						intent.getIntExtra(
								EXTRA_TITLES_RES_ID,
								0
								);

				final int trackDescriptionsResId = 
						intent.getIntExtra(
								EXTRA_DESCRIPTIONS_RES_ID, 0);

				final int trackTypesResId = 
						intent.getIntExtra(
								EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = 
						intent.getStringExtra(EXTRA_FILENAME);

				// Saving after the expand is asked for only when the filename is not empty; a null
				// filename passes this test, but savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
								false);
				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (src != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander starts from the source's id and title, takes its
						// description, creator, created and version, then builds a new playlist
						// from the four resource string arrays.
						expander = 
								new Playlist.PlaylistExpander(
										src.id, src.title);
						if (expander != null) {
							final String[] files = res.getStringArray(
									trackFilesResId);
							final String[] titles = res.getStringArray(
									trackTitlesResId
									);
							final String[] descriptions = res.getStringArray(
									trackDescriptionsResId
									);
							final String[] types = res.getStringArray(
									trackTypesResId
									);
							expander.description = 
									src.description;
							expander.creator = 
									src.creator;
							expander.created = 
									src.created;
							expander.version = 
									src.version;
							playlist = expander
							.expand(
									files,
									titles, 
									descriptions,
									types
									)
							.build();
						}
					}
				}

				// A cancel during the expand takes priority over any result; after it comes
				// success, and an error is reported only if no cancel flag was set.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					// EXPANDED is stored before the broadcast, so receivers see the new status;
					// the broadcast also puts the new playlist in sharedPlaylist.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(
							playlist
							);
					if (playlist != null) {
						broadcastPlaylistExpanded(playlist);
					}
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
				else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever sharedPlaylist holds; if it is null, the result is ERROR_SAVING
				// and an error broadcast.
				savePlaylist(sharedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}



	/**
	 * The age is the time taken before load minus the file's timestamp. For example, with maxAge
	 * 86,400,000 and a file saved 90,000,000 ms earlier, the age exceeds maxAge, giving STALE and
	 * null; a negative age (a timestamp in the future) is also stale. A maxAge of 0 or less skips
	 * the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				final long currentTimeMillis = 
						System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load leaves the status as LOADING; only a failed load stores
				// ERROR_LOADING.
				if ((loader.isCancelled() ||
						loader.isFailed())) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					final long lastModified = 
							currentTimeMillis -
							loader.timestamp;
					if (maxAge > 0
							&&
							(lastModified < 0 || 
							lastModified > maxAge)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = (Playlist)
								loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException notFound) {
				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename is rejected before any file work.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The writer is stored in loader, so a cancel from onStartCommand can reach it; onDestroy
		// leaves it alone because the status is SAVING.
		loader = new Playlist.PlaylistFile(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field and the preferences are updated together; commit writes synchronously, so
	 * getStatus in other components sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		savePref(PREF_STATUS, status);
	}

	private void savePref(String key, PlaylistStatus status) {
		SharedPreferences prefs = 
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist is stored before sending, so receivers can get it through
		// getSharedPlaylist.
		sharedPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		if (playlist != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sharedPlaylist = playlist;
		if (playlist != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status name is always included; the filename and playlist id are added only when they
	 * are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
