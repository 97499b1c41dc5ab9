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
 * Loads, expands and saves playlists on the IntentService worker thread. Status is kept in
 * SharedPreferences so other components can poll it, and outcomes go out as local broadcasts.
 */
public class Audio485446_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX = "com.drasaria.lagu.korea.Audio485446.PlaylistManager.";
    /**
     * Static, so the playlist is shared across service instances and outlives each intent.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand sets these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile loader;
    private volatile PlaylistStatus status;

    public Audio485446_PlaylistManager()
    {
        super("Audio485446_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Max age 0 means the file is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String s)
    {
        Intent intent = new Intent("com.drasaria.lagu.korea.Audio485446.PlaylistManager.action.LOAD", null, context, Audio485446_PlaylistManager.class);
        intent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME", s);
        intent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the read was cancelled or failed, or the file is stale, missing or
     * unreadable. Only a fresh load sets FRESH and tells AudioService.
     */
    private Playlist load(String s, long maxAge)
    {
        Object obj = null;
        loader = new Playlist.PlaylistFile();
        if(loader != null)
            try
            {
                // The time is taken before reading, so a slow read does not add to the measured
                // age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, s);
                if(!loader.isCancelled() && !loader.isFailed())
                {
                    long age = currentTime - loader.timestamp;
                    // A positive maxAge accepts only 0 <= age <= maxAge. For example, a maxAge of
                    // 1000 rejects a file stamped 1500 ms ago, and a future timestamp gives a
                    // negative age and is rejected. Zero or less turns the check off.
                    if(maxAge <= 0L || (age >= 0L) && (age <= maxAge))
                    {
                        obj = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else
                {
                    // A failed read is an error; a cancelled one leaves the status to the caller.
                    obj = null;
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
        return ((Playlist) (obj));
    }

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

    private void save(Playlist playlist, String s)
    {
        // A null playlist or an empty filename counts as a save error and is broadcast, never
        // written.
        if(playlist == null || s == null || "".equals(s))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(s, ((String) (null)));
        } else
        {
            setStatus(PlaylistStatus.SAVING);
            // loader is reassigned, so a later onDestroy checks the writer rather than any earlier
            // reader.
            loader = new Playlist.PlaylistFile(playlist);
            if(loader == null)
            {
                return;
            } else
            {
                try
                {
                    loader.save(this, s);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(s);
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(s, ((String) (null)));
                }
            }
        }
    }

    /**
     * Every status change is also written to preferences, so the static is* checks see it from
     * another context.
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
        SharedPreferences sharedPreferences = getSharedPreferences("com.drasaria.lagu.korea.Audio485446.PlaylistManager", MODE_PRIVATE);
        if(sharedPreferences != null)
        {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if(sharedPreferencesEditor != null)
            {
                sharedPreferencesEditor.putString(key, status.name());
                // commit() writes synchronously, so the status is stored before the broadcast that
                // follows a change.
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * s is the filename and s1 the playlist id. Each is added only when non-null, and the current
     * status always goes with them.
     */
    private void broadcastError(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.drasaria.lagu.korea.Audio485446.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // The status is read when this is called, so callers set the error status first.
        intent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.STATUS", status.name());
        if(s != null)
            intent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME", s);
        if(s1 != null)
            intent.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.PLAYLIST_ID", s1);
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
     * EXPANDING counts as loading too.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status;
        status = readStatus(contextWrapper);
        if(status == PlaylistStatus.LOADING)
            return true;
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, because an expand may end with a save.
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
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy()
    {
        // An in-progress save is not cancelled, so a write started here is not cut short.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Runs one intent at a time on the worker thread. CANCEL does nothing here, because
     * onStartCommand has already handled it.
     */
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if("com.drasaria.lagu.korea.Audio485446.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String s = intent.getStringExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME");
                // The default max age applies only when the extra is absent. Intents from
                // createLoadIntent always pass 0.
                long maxAge = intent.getLongExtra("com.drasaria.lagu.korea.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                if(s == null || "".equals(s))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(s, ((String) (null)));
                } else
                {
                    Playlist playlist = load(s, maxAge);
                    // A cancel from any source wins over the load result, even if a playlist was
                    // read.
                    if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(s, ((String) (null)));
                    } else
                    if(playlist == null)
                    {
                        Intent intent1 = new Intent();
                        intent1.setAction("com.drasaria.lagu.korea.Audio485446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent1.addCategory("android.intent.category.DEFAULT");
                        intent1.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.STATUS", status.name());
                        intent1.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME", s);
                        broadcastManager.sendBroadcast(intent1);
                    } else
                    if(playlist != null)
                    {
                        Intent intent2 = new Intent();
                        intent2.setAction("com.drasaria.lagu.korea.Audio485446.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is set before the broadcast, so receivers that read it
                        // see the new playlist.
                        currentPlaylist = playlist;
                        AudioService.onPlaylistLoaded(playlist);
                        intent2.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME", s);
                        intent2.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(intent2);
                    }
                }
            } else
            {
                if("com.drasaria.lagu.korea.Audio485446.PlaylistManager.action.EXPAND".equals(action))
                {
                    setStatus(PlaylistStatus.EXPANDING);
                    Playlist playlist1 = currentPlaylist;
                    if(playlist1 == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(((String) (null)), ((String) (null)));
                        return;
                    }
                    String s1 = playlist1.id;
                    // Resource ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for id 0.
                    int filesResId = intent.getIntExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.drasaria.lagu.korea.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.drasaria.lagu.korea.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.drasaria.lagu.korea.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME");
                    boolean flag = false;
                    // Saving after the expand needs both the flag extra and a filename other than
                    // "". A null filename still passes this check, and save() then reports the
                    // error.
                    if(!"".equals(filename) && intent.getBooleanExtra("com.drasaria.lagu.korea.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                        flag = true;
                    Object obj = null;
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(((String) (null)), playlist1.id);
                        obj = null;
                    } else
                    {
                        if(playlist1 != null)
                        {
                            Resources resources = getResources();
                            if(resources != null)
                            {
                                expander = new Playlist.PlaylistExpander(playlist1.id, playlist1.title);
                                if(expander != null)
                                {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    Playlist.PlaylistExpander playlistExpander = expander;
                                    playlistExpander.creator = playlist1.creator;
                                    playlistExpander.description = playlist1.description;
                                    playlistExpander.created = playlist1.created;
                                    playlistExpander.version = playlist1.version;
                                    obj = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel during expansion wins, even when build() returned a playlist.
                    if(expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(((String) (null)), s1);
                    } else
                    if(obj == null && !cancelled)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(((String) (null)), s1);
                    } else
                    if(obj != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(((Playlist) (obj)));
                        if(obj != null)
                        {
                            Intent intent4 = new Intent();
                            intent4.setAction("com.drasaria.lagu.korea.Audio485446.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent4.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = ((Playlist) (obj));
                            intent4.putExtra("com.drasaria.lagu.korea.PlaylistManager.extra.PLAYLIST_ID", ((Playlist) (obj)).id);
                            broadcastManager.sendBroadcast(intent4);
                        }
                        if(flag)
                        {
                            save(((Playlist) (obj)), filename);
                        }
                    }
                } else
                if("com.drasaria.lagu.korea.Audio485446.PlaylistManager.action.SAVE".equals(action))
                {
                    // save() sets SAVING again, or ERROR_SAVING when there is no current playlist
                    // or no filename.
                    setStatus(PlaylistStatus.SAVING);
                    String s3 = intent.getStringExtra("com.drasaria.lagu.korea.PlaylistManager.extra.FILENAME");
                    save(currentPlaylist, s3);
                } else
                if("com.drasaria.lagu.korea.Audio485446.PlaylistManager.action.CANCEL".equals(action))
                    ;
            }
        }
    }

    /**
     * CANCEL is handled here on the main thread, because onHandleIntent would only see it after
     * the running job finished. The intent is still queued through super.
     */
    public int onStartCommand(Intent intent, int i, int j)
    {
        if(intent != null)
        {
            String s = intent.getAction();
            if("com.drasaria.lagu.korea.Audio485446.PlaylistManager.action.CANCEL".equals(s))
            {
                cancelled = true;
                if(loader != null)
                    loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                if(expander != null)
                    expander.cancel();
                // The job already running keeps going until it checks the cancel flags.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, i, j);
    }
}
