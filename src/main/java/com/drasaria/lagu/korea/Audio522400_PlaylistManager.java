/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every state change goes through setStatus, which
 * keeps the status in a field and in shared preferences, so the static readStatus, isLoading,
 * isExpanding and isSaving helpers can query it without a service instance. The last loaded or
 * expanded playlist lives in a static field shared by all instances. Expand and save work on that
 * field, so a load or setLoadedPlaylist has to come first. Cancel intents are handled in
 * onStartCommand on the main thread, which marks the volatile file and expander work cancelled
 * while onHandleIntent may still be running.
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

public class Audio522400_PlaylistManager extends IntentService
{

  /**
   * Receivers match broadcasts by these action strings and read results from the extras under
   * these keys.
   */
  public static final String
  ACTION_CANCEL = "com.drasaria.lagu.korea.Audio522400.PlaylistManager.action.CANCEL",
  ACTION_LOAD = "com.drasaria.lagu.korea.Audio522400.PlaylistManager.action.LOAD",
  ACTION_EXPAND = "com.drasaria.lagu.korea.Audio522400.PlaylistManager.action.EXPAND",
  ACTION_SAVE = "com.drasaria.lagu.korea.Audio522400.PlaylistManager.action.SAVE",
  BROADCAST_ERROR = "com.drasaria.lagu.korea.Audio522400.PlaylistManager.broadcast.ERROR",
  BROADCAST_PLAYLIST_LOADED = "com.drasaria.lagu.korea.Audio522400.PlaylistManager.broadcast.PLAYLIST_LOADED",
  BROADCAST_PLAYLIST_NOT_LOADED = "com.drasaria.lagu.korea.Audio522400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
  BROADCAST_PLAYLIST_EXPANDED = "com.drasaria.lagu.korea.Audio522400.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
  BROADCAST_PLAYLIST_SAVED = "com.drasaria.lagu.korea.Audio522400.PlaylistManager.broadcast.PLAYLIST_SAVED",
  EXTRA_DESCRIPTIONS_RESID = "com.drasaria.lagu.korea.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
  EXTRA_FILENAME = "com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME",
  EXTRA_MAX_AGE_MILLISECS = "com.drasaria.lagu.korea.PlaylistManager.extra.MAX_AGE_MILLISECS",
  EXTRA_PLAYLIST_ID = "com.drasaria.lagu.korea.PlaylistManager.extra.PLAYLIST_ID",
  EXTRA_SAVE_AFTER_EXPANDING = "com.drasaria.lagu.korea.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
  EXTRA_FILES_RESID = "com.drasaria.lagu.korea.PlaylistManager.extra.FILES_RES_ID",
  EXTRA_STATUS = "com.drasaria.lagu.korea.PlaylistManager.extra.STATUS",
  EXTRA_TITLES_RESID = "com.drasaria.lagu.korea.PlaylistManager.extra.TITLES_RES_ID",
  EXTRA_TRACK_TYPES_RESID = "com.drasaria.lagu.korea.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * Preferences file and key under which setStatus stores the status name.
   */
  private static final String STATUS_PREFS = "com.drasaria.lagu.korea.Audio522400.PlaylistManager";
  private static final String STATUS_KEY = "STATUS";
  /**
   * Shared by every service instance; a successful load or expand replaces it, and expand and save
   * read it.
   */
  private static Playlist loadedPlaylist;

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and cancel the work these
   * fields hold while the worker thread uses them.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  public Audio522400_PlaylistManager()
  {
    // The IntentService uses this name for its worker thread.
    super("Audio522400_PlaylistManager");
  }

  static
  Intent createLoadIntent(Context context, final String filename)
  {
    final Intent intent = new Intent(Audio522400_PlaylistManager.ACTION_LOAD, null, context,
                                     Audio522400_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A maximum age of 0 turns off the staleness check in loadPlaylist.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null on cancel, failure, staleness or I/O error; the status explains which, except
   * that a cancelled load sets no status of its own.
   */
  private
  Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs)
  {
    Playlist playlist = null;
    playlistFile = new Playlist.PlaylistFile();
    if (playlistFile != null) {
      // The label lets each early exit leave the try block with playlist still null.
      status_loop: try {
        final long start = System.currentTimeMillis();
        playlistFile.load(this, filename);
        if (playlistFile.isCancelled() || playlistFile.isFailed()) {
          if (playlistFile.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
          break status_loop;
        }
        // Age is measured from when loading began: with a one-day limit (86,400,000 ms), a file
        // stamped two days earlier gives 172,800,000 and is STALE.
        long age = start - playlistFile.timestamp;
        // A positive maximum age rejects files that are too old or dated in the future
        if (maxAgeMilliSecs > 0) {
          if (age < 0 || age > maxAgeMilliSecs) {
            setStatus(PlaylistStatus.STALE);
            break status_loop;
          }
        }
        playlist = playlistFile.toPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  static
  PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences(Audio522400_PlaylistManager.STATUS_PREFS, Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(STATUS_KEY)) {
        // Stored values come from status.name() in saveStatusPref, so valueOf maps them back to
        // the same constant.
        status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }


  public static String getPreferencesName() { return Audio522400_PlaylistManager.STATUS_PREFS + "."; }


  static
  void setLoadedPlaylist(Playlist loadedPlaylist) { Audio522400_PlaylistManager.loadedPlaylist = loadedPlaylist; }

  private
  void savePlaylist(final Playlist playlist, final String filename)
  {
    // A missing playlist or a missing or empty filename fails before any file object is created.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    // SAVING is set before the file object exists, so onDestroy, which skips file cancellation
    // while saving, leaves this write running.
    setStatus(PlaylistStatus.SAVING);
    playlistFile = new Playlist.PlaylistFile(playlist);
    if (playlistFile == null) {
      return;
    }
    try {
      playlistFile.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
      return;
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private
  void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    // Persisting every change keeps readStatus in step with this instance's field.
    saveStatusPref(STATUS_KEY, newStatus);
  }

  private
  void broadcastPlaylistSaved(final String filename)
  {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private
  void saveStatusPref(final String key, final PlaylistStatus status)
  {
    final SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString(key, status.name());
        // commit writes synchronously, so a readStatus right after setStatus returns the new
        // value.
        edit.commit();
      }
    }
  }

  private
  void broadcastError(String filename, String playlistID)
  {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends whatever status the caller set last, so callers must call setStatus before this, for
    // example ERROR_SAVING or CANCELLED_LOADING.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistID != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }


  static
  Playlist getLoadedPlaylist() { return loadedPlaylist; }

  static
  boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static
  boolean isLoading(ContextWrapper context)
  {
    final PlaylistStatus current = readStatus(context);
    // EXPANDING counts as loading here and also as saving in isSaving.
    return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
  }

  static
  boolean isSaving(ContextWrapper context)
  {
    final PlaylistStatus current = readStatus(context);
    return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
  }

  @Override
  public
  void onCreate()
  {
    super.onCreate();
    // Created here because every broadcast helper uses it; these broadcasts stay within the app
    // process.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public
  void onDestroy()
  {
    // Abort unfinished file work unless a save is in progress
    if (this.status != PlaylistStatus.SAVING) {
      if (playlistFile != null) {
        if (playlistFile.isPending() || playlistFile.isRunning()) {
          // Marks the file work cancelled; the expander below is cancelled whatever the status.
          playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected
  void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored before any checks, so isLoading reports true for the whole request.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, files older than one day (86,400,000 ms) are rejected;
        // createLoadIntent passes 0 instead to accept any age.
        final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
        Playlist playlist = null;
        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAgeMilliSecs);
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Cancellation is checked before success, so a playlist that finished loading after a
        // cancel request is discarded.
        if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        else if (playlist != null) {
          if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is stored and handed to AudioService before receivers hear of it.
            loadedPlaylist = playlist;
            AudioService.onPlaylistLoaded(playlist);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          return;
        }
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing loaded, such as STALE, NOT_FOUND or
        // ERROR_LOADING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Snapshot of the playlist to expand
        final Playlist playlist = loadedPlaylist;
        // Expanding needs a playlist from an earlier load or setLoadedPlaylist.
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String playlistID = playlist.id;
        Playlist result = null;
        // Each resource ID defaults to 0, which getStringArray cannot resolve, so callers must
        // supply all four arrays.
        int arrayRes = intent.getIntExtra(EXTRA_FILES_RESID, 0);
        int titlesRes = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
        int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
        int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean save = false;
        // Saving after expansion needs the flag set; savePlaylist checks the filename again.
        if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
          save = true;
        }
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
        }
        else {
          final Resources resources = getResources();
          if (resources != null) {
            // The expander takes the source id and title, and the lines below copy creator,
            // created, description and version onto it.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (expander != null) {
              final String[] files = resources.getStringArray(arrayRes);
              final String[] titles = resources.getStringArray(titlesRes);
              final String[] descriptions = resources.getStringArray(descriptionsRes);
              final String[] trackTypes = resources.getStringArray(trackTypesRes);
              expander.creator = playlist.creator;
              expander.created = playlist.created;
              expander.description = playlist.description;
              expander.version = playlist.version;
              result = expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // An expander cancelled from the main thread overrides any result it returned.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistID);
        }
        else if (result != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(result);
          if (result != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the shared one, so a later ACTION_SAVE writes it.
            loadedPlaylist = result;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          if (save) {
            // Saving runs on the same worker thread, so its status follows EXPANDED before the
            // next queued intent starts.
            savePlaylist(result, filename);
          }
        }
        else if (!cancelled) {
          // Reached only when not cancelled; a cancel before expansion already set
          // CANCELLED_EXPANDING above.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistID);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // Saves whatever the shared playlist holds; with none, savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(loadedPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public
  int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so a cancel takes effect while
    // onHandleIntent is busy with earlier work.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistFile != null) {
          playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The cancel intent is still queued, and onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
