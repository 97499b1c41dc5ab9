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
 * An {@link IntentService} subclass for asynchronously loading, saving and expanding playlists.
 * <p/>
 * Broadcasts and its intents:
 * - PLAYLIST_LOADED: when a playlist is loaded from a file
 * - PLAYLIST_NOT_LOADED: when a playlist could not be loaded from a file
 * - PLAYLIST_EXPANDED: when a playlist has been expanded
 * - PLAYLIST_SAVED: when a playlist has been saved to a file
 * - ERROR: when something went wrong with regard to loading/saving/expanding playlists.
 * status is stored in the Intent's extras
 */
public class Audioplayer_1582304805_f342047f8d_PlaylistManager extends IntentService
{

	private static final int DEFAULT_MAX_AGE_HOURS = 24;		// for a playlist that is max 1 day old
	private static final long MILLISECS_PER_HOUR = 3600000L;

	// these values are also used during a broadcast
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	// store intent's parameters when sending a broadcast
	private static final String EXTRA_FILENAME = "com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.drasaria.lagu.korea.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.drasaria.lagu.korea.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.drasaria.lagu.korea.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.drasaria.lagu.korea.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.drasaria.lagu.korea.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.drasaria.lagu.korea.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.drasaria.lagu.korea.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.drasaria.lagu.korea.PlaylistManager.extra.STATUS";

	// shared preferences holding the status
	private static final String PREFERENCES_NAME = "com.drasaria.lagu.korea.Audioplayer_1582304805_f342047f8d" + ".PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private volatile Playlist.PlaylistFile playlistFile;		// used when loading or saving a playlist
	private volatile Playlist.PlaylistExpander expander;		// not null when expanding a playlist
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * This is shared across service instances and threads without synchronization, and it survives
	 * only as long as the process.
	 */
	private static Playlist currentPlaylist;


	/**
	 * Create an intent for loading a playlist.
	 *
	 * @param filename Name of playlist file
	 * @return an Intent ready to fire.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582304805_f342047f8d_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 switches off the staleness check in loadPlaylist, so a file loaded
		// through this intent is accepted whatever its timestamp. The 24-hour default in
		// onHandleIntent applies only when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	public Audioplayer_1582304805_f342047f8d_PlaylistManager()
	{
		super("Audioplayer_1582304805_f342047f8d_PlaylistManager");
	}


	/**
	 * Read the current status of the PlaylistManager from SharedPreferences.
	 * This works even when the app is restarted and the PlaylistManager is no longer running
	 *
	 * @param context Context, used to get at SharedPreferences from the global context.
	 * @return Status saved inside SharedPreferences
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (sharedPref != null && sharedPref.contains(PREF_STATUS))
		{
			// valueOf throws IllegalArgumentException if the stored name is not a current enum
			// constant, for example after a constant is renamed.
			status = PlaylistStatus.valueOf(sharedPref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}


	/**
	 * Getter for the prefix for any and all actions messages in intents.
	 */
	public static String getActionPrefix()
	{
		return "com.drasaria.lagu.korea.Audioplayer_1582304805_f342047f8d.PlaylistManager.";
	}


	/**
	 * Set the current playlist.
	 */
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}


	/**
	 * Handle the saving of the playlist to file
	 *
	 * @param playlist The playlist to save
	 * @param outputFile the filename with path to where the file must be saved.
	 */
	private void savePlaylist(Playlist playlist, String outputFile)
	{

		if (playlist != null && outputFile != null && !"".equals(outputFile))
		{
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistFile(playlist);

			if (playlistFile == null)
			{
				return;
			}

			try
			{
				playlistFile.save(this, outputFile);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(outputFile);
				return;

			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// This is reached when the playlist is null, the name is null or empty, or save threw an
		// IOException. In the first two cases no SAVING status was set before the error.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(outputFile, null);
	}


	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}


	private void broadcastPlaylistSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}


	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences sharedPref = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;

		if (sharedPref != null)
		{
			editor = sharedPref.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit() writes synchronously, so readStatus from another component sees the new
				// status as soon as setStatus returns.
				editor.commit();
			}
		}
	}


	private void broadcastError(String fileName, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read after the caller has set the error or cancel state, so receivers get
		// the reason through EXTRA_STATUS.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistID != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}

		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Getter for the Current Playlist. The Playlist is a static variable and can't be stored in a Bundle
	 *
	 * @return The currently used Playlist, or null if there is none
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	/**
	 * Convenience function to check if the playlist is currently being expanded.
	 * This method works by checking the status variable that has been loaded from SharedPreferences
	 * This works even when the app is restarted and the PlaylistManager is not running
	 *
	 * @param context A context, used to get at SharedPreferences from the global context.
	 * @return true if the stored status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}


	/**
	 * Convenience function to check if the playlist is currently being loaded or being expanded.
	 * This method works by checking the status variable that has been loaded from SharedPreferences
	 * This works even when the app is restarted and the PlaylistManager is not running
	 *
	 * @param context A context, used to get at SharedPreferences from the global context.
	 * @return true if the stored status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}


	/**
	 * Convenience function to check if the playlist is currently being saved or being expanded.
	 * This method works by checking the status variable that has been loaded from SharedPreferences
	 * This works even when the app is restarted and the PlaylistManager is not running
	 *
	 * @param context A context, used to get at SharedPreferences from the global context.
	 * @return true if the stored status is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


	/**
	 * Handle the load, expand and save actions.
	 *
	 * @param intent The action and its parameters.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{

		Playlist playlist = null;

		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_HOURS * MILLISECS_PER_HOUR);

				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation can arrive through three paths: the flag set in onStartCommand,
					// the file's own state, or the expander's state. All three are checked so that
					// a cancelled load broadcasts an error instead of a partial result.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled())
							|| (expander != null && expander.isCancelled()))
					{
						// loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null)
					{
						AudioService.onPlaylistLoaded(playlist);
						broadcastLoaded(filename, playlist);

					}
					else
					{
						broadcastNotLoaded(filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				playlist = getCurrentPlaylist();
				if (playlist != null)
				{
					String playlistID = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string check here. Saving is still refused
					// later, because savePlaylist rejects a null name.
					boolean saveIt = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						playlist = null;
					}
					else
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(typesResId);
								expander.description = playlist.description;
								expander.created = playlist.created;
								expander.creator = playlist.creator;
								expander.version = playlist.version;
								// The four resource arrays are looked up by id, and a missing
								// extra yields id 0. getStringArray throws
								// Resources.NotFoundException for such an id, and that exception
								// is not caught in this method.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}


					// The expander may have been cancelled from onStartCommand or onDestroy while
					// expand() was running on the worker thread. In that case its result is
					// discarded even though it is non-null.
					if (expander != null && expander.isCancelled())
					{
						// expanding was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else
					{
						if (playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(playlist);

							broadcastExpanded(playlist);

							if (saveIt)
							{
								savePlaylist(playlist, filename);
							}
						}
						else if (!cancelled)
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand()
			}
		}
	}


	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy()
	{
		// Stop any ongoing operation

		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
		{
			playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// onStartCommand runs on the main thread while onHandleIntent runs on the worker
				// thread. That is why these fields are volatile and cancellation works only by
				// setting flags and states that the worker checks.
				cancelled = true;
				if (playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// The CANCEL intent itself is still queued by the super call below, and
				// onHandleIntent then ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{

		Playlist p = null;

		playlistFile = new Playlist.PlaylistFile();

		if (playlistFile != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);

				if (playlistFile.isCancelled() || playlistFile.isFailed())
				{
					if (playlistFile.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}

				long age = now - playlistFile.timestamp;

				// Age is measured from the time taken before open(), so a slow open cannot make a
				// fresh file look stale. A negative age means a timestamp in the future, which is
				// also rejected. For example, with the 24h default a file written 25h ago gives
				// age 90000000 > 86400000 and is STALE.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
				{
					// Ignore playlist files that are older than maxAgeMillis or have a timestamp in the future
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				p = playlistFile.toPlaylist(this);

				// The status is set to FRESH before AudioService is notified. Callers that poll
				// readStatus therefore see the final state by the time the service reacts.
				setStatus(PlaylistStatus.FRESH);

			}
			catch (FileNotFoundException ignore)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}


	private void broadcastLoaded(String filename, Playlist p)
	{
		if (p != null)
		{
			Intent intent = new Intent();
			intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// The static current playlist is replaced before the broadcast, so receivers can fetch
			// it with getCurrentPlaylist(); a Playlist cannot travel in the intent.
			setCurrentPlaylist(p);

			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
			broadcastManager.sendBroadcast(intent);
		}
	}


	private void broadcastNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}


	private void broadcastExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			setCurrentPlaylist(playlist);

			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

}
