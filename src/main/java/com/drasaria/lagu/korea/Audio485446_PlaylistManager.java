/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. LOAD reads a file and checks its age, EXPAND builds a larger
 * playlist from four string-array resources and can then save it, and SAVE writes the current
 * playlist. A static field holds the current playlist for other components. Every status change is
 * also written to SharedPreferences, so the static is-methods can read it. CANCEL is handled in
 * onStartCommand on the main thread, which is why the flags and workers that it touches are
 * volatile.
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

public class Audio485446_PlaylistManager extends IntentService
{
    /**
     * Action and broadcast names below all begin with this prefix but are written out in full; the
     * extra keys use a different prefix and do not.
     */
    private static final String ACTION_PREFIX = "com.drasaria.lagu.korea.Audio485446.PlaylistManager.";
    /**
     * Static, so it is shared by every instance and the static accessors, and it outlives the
     * service. It is replaced after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by a CANCEL start command and read on the worker thread while an
     * intent is being handled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Both workers are replaced for each expand, load or save, and are cancelled from the main
     * thread in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile loader;
    /**
     * Mirrors the value that was last persisted; error and not-loaded broadcasts send its name as
     * their STATUS extra.
     */
    private volatile PlaylistStatus status;

    public Audio485446_PlaylistManager()
    {
        super("Audio485446_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the freshness check in load, unlike the 24-hour default used when
     * the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.drasaria.lagu.korea.Audio485446.PlaylistManager.action.LOAD", null, context, Audio485446_PlaylistManager.class);
        intent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the read neither failed nor was cancelled and the file is fresh
     * enough; otherwise it returns null with the reason left in status. Example: maxAge 3600000
     * and a timestamp two hours old give age 7200000 > maxAge, so the status is STALE and the
     * result is null. A timestamp in the future gives a negative age and is also STALE, unless
     * maxAge <= 0.
     */
    private Playlist load(String filename, long maxAge)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if(loader != null)
            try
            {
                // The time is taken before reading, so the time spent reading does not add to the
                // file's age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.isFailed())
                {
                    long age = currentTime - loader.timestamp;
                    if(maxAge <= 0L || (age >= 0L) && (age <= maxAge))
                    {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else
                {
                    // A failed read is an error; a cancelled one leaves the status to the caller.
                    playlist = null;
                    if(loader.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    /**
     * Defaults to UNKNOWN when the preferences or the key are missing. valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.drasaria.lagu.korea.Audio485446.PlaylistManager", MODE_PRIVATE);
        if(sharedPreferences != null && sharedPreferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename, or no playlist, is reported as ERROR_SAVING without touching any
     * file. Otherwise status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or
     * ERROR_SAVING with an error broadcast.
     */
    private void save(Playlist playlist, String filename)
    {
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else
        {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared loader field, where onDestroy sees it but leaves it running
            // while status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if(loader == null)
            {
                return;
            } else
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field and the preference are updated together, so in-process broadcasts and
     * cross-component readStatus calls agree.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.drasaria.lagu.korea.Audio485446.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        // Must use the same preferences name as readStatus.
        SharedPreferences sharedPreferences = getSharedPreferences("com.drasaria.lagu.korea.Audio485446.PlaylistManager", MODE_PRIVATE);
        if(sharedPreferences != null)
        {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if(sharedPreferencesEditor != null)
            {
                sharedPreferencesEditor.putString(key, status.name());
                // commit writes synchronously, so the worker thread blocks until the value is on
                // disk and a following readStatus sees it.
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * The filename and the playlist id are each added only when non-null, and the current status
     * always goes with them.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.drasaria.lagu.korea.Audio485446.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True for EXPANDING as well as LOADING.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        if(status == PlaylistStatus.LOADING)
            return true;
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * True for SAVING or EXPANDING.
     */
    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        if(status != PlaylistStatus.SAVING)
            return status == PlaylistStatus.EXPANDING;
        else
            return true;
    }

    public void onCreate()
    {
        super.onCreate();
        // broadcastManager is available only from here on; every broadcast method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy()
    {
        // A running save is not marked cancelled, so a save in progress can still write its file;
        // a load in progress is stopped.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order.
     */
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if("com.drasaria.lagu.korea.Audio485446.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is persisted before the filename is checked, so observers see the
                // request even when it fails at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME");
                // 86400000 ms is 24 hours.
                long maxAge = intent.getLongExtra("com.drasaria.lagu.korea.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else
                {
                    Playlist playlist = load(filename, maxAge);
                    // Cancellation is checked after load returns and overrides its result, so a
                    // playlist read just before a cancel is discarded.
                    if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else
                    if(playlist == null)
                    {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.drasaria.lagu.korea.Audio485446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    } else
                    if(playlist != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.drasaria.lagu.korea.Audio485446.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Set before AudioService is told and before the broadcast, so code
                        // reacting to either one sees the new playlist through getCurrentPlaylist.
                        // The status stays FRESH from load.
                        currentPlaylist = playlist;
                        AudioService.onPlaylistLoaded(playlist);
                        loadedIntent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else
            {
                if("com.drasaria.lagu.korea.Audio485446.PlaylistManager.action.EXPAND".equals(action))
                {
                    setStatus(PlaylistStatus.EXPANDING);
                    Playlist playlist = currentPlaylist;
                    // Expansion works only on a playlist that is already current.
                    if(playlist == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }
                    String playlistId = playlist.id;
                    // An absent resource id stays 0, and getStringArray throws
                    // Resources.NotFoundException for it, so the sender must supply all four ids.
                    int filesResId = intent.getIntExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.drasaria.lagu.korea.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.drasaria.lagu.korea.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.drasaria.lagu.korea.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // Only an empty filename blocks the flag. A null filename passes, and save
                    // then reports ERROR_SAVING.
                    if(!"".equals(filename) && intent.getBooleanExtra("com.drasaria.lagu.korea.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                        saveAfterExpanding = true;
                    Playlist expanded = null;
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expanded = null;
                    } else
                    {
                        if(playlist != null)
                        {
                            Resources resources = getResources();
                            if(resources != null)
                            {
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if(expander != null)
                                {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Metadata of the source playlist is copied onto the expander
                                    // so the built playlist keeps its creator, description,
                                    // creation time and version.
                                    Playlist.PlaylistExpander playlistExpander = expander;
                                    playlistExpander.creator = playlist.creator;
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.created = playlist.created;
                                    playlistExpander.version = playlist.version;
                                    expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Expander cancellation takes priority. When the cancelled flag was already
                    // set, the CANCELLED_EXPANDING error has been sent above and neither branch
                    // below sends a second one.
                    if(expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else
                    if(expanded == null && !cancelled)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else
                    if(expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before currentPlaylist is
                        // updated.
                        AudioService.onPlaylistExpanded(expanded);
                        if(expanded != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.drasaria.lagu.korea.Audio485446.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expanded;
                            expandedIntent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if(saveAfterExpanding)
                        {
                            // Runs save on this same worker thread, so the status moves from
                            // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                            save(expanded, filename);
                        }
                    }
                } else
                if("com.drasaria.lagu.korea.Audio485446.PlaylistManager.action.SAVE".equals(action))
                {
                    // save sets SAVING again itself, or ERROR_SAVING when there is no current
                    // playlist or filename.
                    setStatus(PlaylistStatus.SAVING);
                    String filename = intent.getStringExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME");
                    save(currentPlaylist, filename);
                } else
                if("com.drasaria.lagu.korea.Audio485446.PlaylistManager.action.CANCEL".equals(action))
                    ;
            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives, before it is queued. This lets CANCEL
     * reach a worker that is busy with an earlier intent. The intent is still passed to super, and
     * onHandleIntent does nothing with it.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if("com.drasaria.lagu.korea.Audio485446.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if(loader != null)
                    loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                if(expander != null)
                    expander.cancel();
                // Stops the service, which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
