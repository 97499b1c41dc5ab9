/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving it. onHandleIntent takes one request at
 * a time and records progress as a PlaylistStatus. That status is kept both in a field and in
 * private SharedPreferences, so other components can poll it through readStatus and the is*
 * helpers. Results go out as local broadcasts carrying the filename, playlist id or status. The
 * playlist that was loaded or expanded is kept in a static field shared with callers. Cancel
 * intents are acted on in onStartCommand, so the flag is set at once rather than after the queued
 * work.
 */
package com.drasaria.lagu.korea;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582304099_8ab3a38fd9_PlaylistManager extends IntentService
{
    /**
     * Prefix for every action and broadcast name; with its trailing dot removed it also names the
     * preferences file.
     */
    private static final String ACTION_PREFIX = "com.drasaria.lagu.korea.Audioplayer_1582304099_8ab3a38fd9.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String extraPrefix = "com.drasaria.lagu.korea.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = extraPrefix + "FILENAME";
    static final String EXTRA_STATUS = extraPrefix + "STATUS";
    static final String EXTRA_PLAYLIST_ID = extraPrefix + "PLAYLIST_ID";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist; createLoadIntent
     * always sends 0.
     */
    static final String EXTRA_MAX_AGE_MILLISECONDS = extraPrefix + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = extraPrefix + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = extraPrefix + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "SAVE_AFTER_EXPANDING";
    /**
     * Removes only the final character, the trailing dot of ACTION_PREFIX.
     */
    private static final String PREF_NAME = ACTION_PREFIX.substring(0,
            ACTION_PREFIX.length() - 1);
    private static final String PREF_STATUS_KEY = "STATUS";
    /**
     * Used only when a load intent lacks the max-age extra: 24 × 3,600,000 = 86,400,000 ms.
     */
    private static final int DEFAULT_LIST_MAX_AGE_HOURS = 24;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile. Nothing here resets it, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the file object of the load or save in progress, so cancel and onDestroy can mark it
     * CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Holds the expander of the current expansion so it can be cancelled from outside the worker
     * thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    public Audioplayer_1582304099_8ab3a38fd9_PlaylistManager()
    {
        super("Audioplayer_1582304099_8ab3a38fd9_PlaylistManager");
    }
    /**
     * Static, so it outlives each service instance. It is set after a successful load or expansion
     * and read by the expand and save requests.
     */
    private static Playlist loadedPlaylist;
    /**
     * In-memory copy of the persisted status. broadcastError reports this field, so status must be
     * set before any error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Returns UNKNOWN when no status has been stored. A stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS_KEY)) {
            String statusText = prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusText);
        }
        return status;
    }
    /**
     * Because the max age is 0, a load started through this intent is never reported STALE.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent result = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1582304099_8ab3a38fd9_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return result;
    }
    /**
     * Returns null on cancel, failure, staleness, a missing file or an I/O error. Each of these
     * sets a status except a plain cancel, which leaves LOADING for onHandleIntent to replace.
     * Example: with a 24-hour limit, a file saved 25 hours ago gives 90,000,000 > 86,400,000 ms,
     * so the result is STALE.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds)
    {
        Playlist result = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) {
            return result;
        }
        try {
            // Read before loading, so the time the load takes does not count toward the file's
            // age.
            long now = System.currentTimeMillis();
            playlistFile.load(this, fileName);
            if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                if (playlistFile.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return result;
            }
            long millisecondsSinceLastSaved = now - playlistFile.timestamp;
            if (maxAgeMilliseconds > 0) {
                // A negative age, where the saved timestamp is later than now, is also treated as
                // stale.
                if (millisecondsSinceLastSaved < 0
                        || millisecondsSinceLastSaved > maxAgeMilliseconds) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
            }
            result = playlistFile.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
        } catch (FileNotFoundException notFoundException) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioException) {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }
    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING plus an error
     * broadcast, as an I/O failure does. Only a completed save reaches SAVED and the saved
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field lets onStartCommand reach this save's file object. onDestroy
            // leaves it alone while the status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    static void setCurrentPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist()
    {
        return loadedPlaylist;
    }
    /**
     * These checks read preferences, not the field, so they report the last written status even
     * when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * LOADING does not count as busy; only SAVING and EXPANDING do.
     */
    static boolean isBusy(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * Updates the field and the stored value together. commit writes synchronously, so the new
     * status is stored before the caller's next step.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        writeStatus(PREF_STATUS_KEY, newStatus);
    }
    private void writeStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast helper uses this manager. onCreate runs before any intent is handled, so
        // it is set by then.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread, possibly while onHandleIntent is busy on the worker
        // thread. That is why cancellation marks the shared objects here instead of waiting in the
        // queue.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels an expander that is still
                // pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still queued by super, and onHandleIntent ignores it when it comes
        // up.
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public void onDestroy()
    {
        // A file being saved is not marked cancelled, so a save in progress is left to finish.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent)
    {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // When the extra is absent the 24-hour default applies; intents from
                // createLoadIntent carry 0 and skip the check.
                long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECONDS, DEFAULT_LIST_MAX_AGE_HOURS
                                * DateUtils.HOUR_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation is checked after the load and overrides whatever status
                // loadPlaylist set. A playlist that did load is then dropped, not published.
                if (cancelled
                        || (playlistFile != null && playlistFile.isCancelled())
                        || (expander != null && expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is stored and AudioService is told before the
                        // broadcast, so receivers already see it through getCurrentPlaylist. The
                        // status stays FRESH.
                        setCurrentPlaylist(playlist);
                        AudioService.onPlaylistLoaded(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                } else {

                    Intent broadcastIntent = new Intent();
                    broadcastIntent
                            .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why loading failed: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist basePlaylist = getCurrentPlaylist();
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // A missing extra leaves 0, which is not a valid resource id, so the matching
                // getStringArray call below throws Resources.NotFoundException.
                int basePlaylistFilesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                int basePlaylistTitlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                int basePlaylistDescsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                int basePlaylistTrackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test because "".equals(null) is false. savePlaylist
                // then rejects it and reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) && intent
                        .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expanded = null;
                // Skips the expansion without returning, so expanded stays null. The !cancelled
                // test at the end then stops a second, ERROR_EXPANDING broadcast.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                } else if (basePlaylist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // Stored in the field before expand runs, so a cancel arriving during the
                        // expansion can reach it.
                        expander = new Playlist.PlaylistExpander(basePlaylist.id,
                                basePlaylist.title);
                        if (expander != null) {
                            String[] basePlaylistFiles = resources
                                    .getStringArray(basePlaylistFilesResId);
                            String[] basePlaylistTitles = resources
                                    .getStringArray(basePlaylistTitlesResId);
                            String[] basePlaylistDescs = resources
                                    .getStringArray(basePlaylistDescsResId);
                            String[] basePlaylistTrackTypes = resources
                                    .getStringArray(basePlaylistTrackTypesResId);
                            // Carry the base playlist's settings over to the expander
                            expander.description = basePlaylist.description;
                            expander.creator = basePlaylist.creator;
                            expander.created = basePlaylist.created;
                            expander.version = basePlaylist.version;
                            // build turns the expander, filled from the four resource arrays and
                            // the copied settings, into the new playlist.
                            expanded = expander.expand(
                                    basePlaylistFiles, basePlaylistTitles,
                                    basePlaylistDescs, basePlaylistTrackTypes).build();
                        }
                    }
                }

                // A cancelled expander wins even if a playlist was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (expanded != null) {

                    // The expanded playlist replaces the current one before its broadcast. An
                    // optional save afterwards moves the status on to SAVING, then SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expanded);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                expanded.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }

                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,
                            basePlaylist == null ? null : basePlaylist.id);
                }
                return;

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current. With none loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                return;
            }
        }
    }
    /**
     * Returned with its trailing dot, as it is prefixed to the action names.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
}
