/*
 * Keeps one in-memory AudioCacheMap of cached audio items, named by currentKey, and hands the slow
 * work to other started services: FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader write and read map files, and AudioCacheUpdater records downloads that belong
 * to a different cache file. Their results come back as local broadcasts to the four receivers
 * registered in onCreate, which update the map and send AudioCache broadcasts of their own. A
 * static registry of maps by filename is filled before each save or load, so the other services
 * and later switches can find a map by name. A foreground notification stays up while
 * activeDownloads is above zero, and the last download to end triggers a save if lastChangeTime is
 * newer than lastSavedTime.
 */
package com.drasaria.lagu.korea;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients use it through CacheSession; the accessors below pass each call to cacheMap and
 * return empty values once onDestroy has set cacheMap to null.
 */
public class AudioCacheService
extends Service
implements CacheSession {

  // Capacity given to new cache maps.
  static int getDefaultCacheSize() {
    return 1024;
  }

  private String currentKey = ""; // File identifier for the current cache map.
  /**
   * Name of the map file whose save is running, or "" when none is; startSaver will not start a
   * second save for this name until the saver receiver clears it on SAVED, CANCELLED or ERROR.
   */
  private String savingFilename;
  /**
   * Name of the map file being loaded, or ""; loadCache skips a repeat request for this name, and
   * the loader receiver clears it when that load ends.
   */
  private String loadingFilename;
  private String pendingKey = ""; // Cache file to load once the running save has finished.
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Number of started downloads that raised the foreground notification; each end event for a
   * tracked download lowers it, and it is clamped at zero before the notification is removed.
   */
  private int activeDownloads;
  /**
   * Unsaved changes exist while lastChangeTime > lastSavedTime. Example: a change at 1000, a save
   * that starts at 1200, another change at 1300; SAVED sets lastSavedTime to 1200, so 1300 > 1200
   * and the map still counts as changed.
   */
  private long lastChangeTime, lastSavedTime, saveStartTime;
  /**
   * URIs of downloads this service has started and not yet seen end; null rather than empty, so
   * every reader checks for null first or goes through isQueued.
   */
  private Set<String> pendingDownloads;
  /**
   * When non-null, it receives each status change after the STATUS_CHANGE broadcast has been sent.
   */
  private CacheSession.StatusListener listener;
  /**
   * Set in onCreate; every broadcast helper and receiver registration needs it, so none of them
   * can run before onCreate.
   */
  LocalBroadcastManager localBroadcaster;

  /**
   * Each call counts one more active download, and every call uses the same notification id, so
   * repeated calls update a single foreground notification instead of adding new ones.
   */
  private void showForegroundNotification(Notification notification) {
    ++activeDownloads;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * The set is created on first use; adding a URI that is already present leaves the set
   * unchanged.
   */
  private void addPending(String fromUri) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<String>();
    }
    pendingDownloads.add(fromUri);
  }

  /**
   * These helpers send in-process broadcasts only, each with the DEFAULT category and its own
   * action; the FROM_URI and TO_PATH extras carry the item's source URI and local path.
   */
  final void broadcastDeleted(String fromUri, String toPath) {
    Intent intent;
    intent = new Intent();
    intent.setAction("com.drasaria.lagu.korea.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.drasaria.lagu.korea.extra.FROM_URI", fromUri);
    intent.putExtra("com.drasaria.lagu.korea.extra.TO_PATH", toPath);
    localBroadcaster.sendBroadcast(intent);
  }

  final void broadcastDownloaded(String fromUri, String toPath) {
    Intent intent;
    intent = new Intent();
    intent.setAction("com.drasaria.lagu.korea.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.drasaria.lagu.korea.extra.FROM_URI", fromUri);
    intent.putExtra("com.drasaria.lagu.korea.extra.TO_PATH", toPath);
    localBroadcaster.sendBroadcast(intent);
  }

  private void broadcastAlreadyInCache(String fromUri, String toPath) {
    Intent intent;
    intent = new Intent();
    intent.setAction("com.drasaria.lagu.korea.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.drasaria.lagu.korea.extra.FROM_URI", fromUri);
    intent.putExtra("com.drasaria.lagu.korea.extra.TO_PATH", toPath);
    localBroadcaster.sendBroadcast(intent);
  }

  /**
   * Sends the ERROR action with an empty FILE extra and no message, for failures with no known
   * item or text.
   */
  final void broadcastError() {
    Intent intent;
    intent = new Intent();
    intent.setAction("com.drasaria.lagu.korea.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.drasaria.lagu.korea.extra.FILE", "");
    localBroadcaster.sendBroadcast(intent);
  }

  /**
   * Unlike broadcastError, this one names the item in FILE and carries a readable message.
   */
  final void broadcastErrorMessage(String file, String msg) {
    Intent intent;
    intent = new Intent();
    intent.setAction("com.drasaria.lagu.korea.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.drasaria.lagu.korea.extra.ERROR_MESSAGE", msg);
    intent.putExtra("com.drasaria.lagu.korea.extra.FILE", file);
    localBroadcaster.sendBroadcast(intent);
  }

  final void broadcastLoaded(String filename) {
    Intent intent;
    intent = new Intent();
    intent.setAction("com.drasaria.lagu.korea.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.drasaria.lagu.korea.extra.FILENAME", filename);
    localBroadcaster.sendBroadcast(intent);
  }

  final void broadcastCancelled(String filename) {
    Intent intent;
    intent = new Intent();
    intent.setAction("com.drasaria.lagu.korea.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.drasaria.lagu.korea.extra.FILENAME", filename);
    localBroadcaster.sendBroadcast(intent);
  }

  /**
   * The builder is made once and then reused, so content text and progress set by one caller stay
   * on it for the next; its channel id matches the channel created in onCreate.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder =
        new NotificationCompat.Builder(getApplicationContext(),
         "audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Shared by every instance in the process and created on the first registration;
   * ConcurrentHashMap rejects null keys and values, so registerMap turns a null map into a removal
   * and ignores empty names.
   */
  private static Map<String, AudioCacheMap> cacheMaps;
  /**
   * Passing a null map removes the name from the registry.
   */
  public static void registerMap(String filename, AudioCacheMap map) {
    if (filename != null && filename.length() > 0) {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
      }
      if (cacheMaps != null) {
        if (map != null) {
          cacheMaps.put(filename, map);
        } else {
          cacheMaps.remove(filename);
        }
      }
    }
  }

  /**
   * Returns null for a null or empty name, when nothing has been registered yet, or when the name
   * has no entry.
   */
  public static AudioCacheMap findMap(String filename) {
    AudioCacheMap map = null;
    if (filename != null && filename.length() > 0) {
      if (cacheMaps != null) {
        map = cacheMaps.get(filename);
      }
    }
    return map;
  }

  /* Prevent repeated attempts to merge cache files that are gone or already merged.
   */
  private static void markNotFound(Context context, String key) {
    if (key != null && key.length() > 0) {
      SharedPreferences prefs;
      prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor;
        editor = prefs.edit();
        if (editor != null) {
          // The flag is stored as "notfound_" plus the name in the private "AudioCacheService"
          // preferences; apply updates the in-memory preferences at once, so isNotFound sees the
          // flag before the write reaches disk.
          editor.putBoolean("notfound_".concat(String.valueOf(key)), true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Returns false for a null or empty key or when no flag is stored; mergeAndDelete skips any name
   * for which this returns true.
   */
  private static boolean isNotFound(Context context, String key) {
    boolean retval = false;
    if (key != null && key.length() > 0) {
      SharedPreferences prefs;
      prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        retval = prefs.getBoolean("notfound_".concat(String.valueOf(key)), false);
      }
    }
    return retval;
  }

  /**
   * The comparison is strict, so a change stamped in the same millisecond as the save start counts
   * as saved.
   */
  private boolean hasChangedSinceSave() {
    return lastChangeTime > lastSavedTime;
  }

  /**
   * Saves under currentKey; startSaver drops the request when the key is empty or a save of that
   * same name is already running.
   */
  private void saveIfChanged() {
    if (hasChangedSinceSave()) {
      System.currentTimeMillis();
      startSaver(currentKey, cacheMap);
    }
  }

  /**
   * The map is registered under the name before the saver starts, so it can be found by filename.
   * savingFilename is set first, so a second request for this name is dropped until the save
   * reports back.
   */
  private void startSaver(String filename, AudioCacheMap map) {
    if (filename != null && filename.length() > 0) {
      if (map != null && !filename.equals(savingFilename)) {
        Intent intent;
        intent = new Intent(this, AudioCacheSaver.class);
        registerMap(filename, map);
        intent.putExtra("com.drasaria.lagu.korea.extra.FILENAME", filename);
        savingFilename = filename;
        // Becomes lastSavedTime when SAVED arrives, so changes made during the save still count as
        // unsaved.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
      }
    }
  }

  /**
   * Only one load per name can be outstanding. Starting it fulfils any load that was waiting for
   * the running save, so pendingKey is cleared when it matches.
   */
  final void loadCache(String filename) {
    if (filename != null && filename.length() > 0) {
      if (!filename.equals(loadingFilename)) {
        Intent intent;
        intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.drasaria.lagu.korea.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);

        if (filename.equals(pendingKey)) {
          pendingKey = "";
        }
      }
    }
  }

  /**
   * Given to every map this service creates or adopts, it turns a delete made by the map into a
   * DELETED broadcast, or into an ERROR broadcast that names the path.
   */
  private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
    @Override
    public final void onDelete(final String key, final String path, boolean deleted) {
      if (deleted) {
        broadcastDeleted(key, path);
      } else {
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  /**
   * Declared after deleteCallback because field initializers run in source order; placed earlier,
   * this map would get a null callback.
   */
  private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

  /**
   * Called by the map for each status change. It stamps lastChangeTime, which marks the map
   * unsaved, then broadcasts the enum name of the new state.
   */
  private CacheSession.StatusListener statusListener = new CacheSession.StatusListener() {
    @Override
    public final void onStatusChanged(final String key, CacheItem.CacheState status) {

      lastChangeTime = System.currentTimeMillis();

      Intent intent;
      intent = new Intent();
      intent.setAction("com.drasaria.lagu.korea.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.drasaria.lagu.korea.extra.STATUS", status.name());
      intent.putExtra("com.drasaria.lagu.korea.extra.FILE", key);
      localBroadcaster.sendBroadcast(intent);

      if (listener != null) {
        listener.onStatusChanged(key, status);
      }
    }
  };

  private void saveFile(String filename) {
    startSaver(filename, cacheMap);
  }

  /**
   * When currentKey is empty, both registerMap and startSaver do nothing, so nothing is saved.
   */
  private void saveCurrent() {
    registerMap(currentKey, cacheMap);
    saveFile(currentKey);
  }

  /**
   * If a map for this name is already registered, it is reused and takes over the callbacks.
   * Otherwise the current map, when merging, or else a fresh empty one is registered at once and
   * the stored one is requested. Its entries are merged in when the loader reports LOADED.
   */
  private void selectCache(String filename, boolean save) {
    // A map registered under this name takes precedence over loading; only an unknown name leads
    // to a load request.
    AudioCacheMap map = findMap(filename);
    if (map == null) {
      // Start with an empty map, or keep the current one when merging, and request the stored one.
      if (!save || cacheMap == null) {
        cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
      }
      // Status changes on the new or kept map now reach this service, so they mark it unsaved and
      // are broadcast.
      cacheMap.statusListener = statusListener;
      registerMap(filename, cacheMap);
      loadCache(filename);
    } else {
      map.deleteCallback = deleteCallback;
      map.statusListener = statusListener;
      // With save false the map in use is dropped, not merged; callers save it first when its
      // entries must be kept.
      if (save && cacheMap != null && map != cacheMap) {
        map.merge(cacheMap);
      }
      cacheMap = map;
    }
    // currentKey changes only after the map is chosen, so receivers comparing AUDIO_CACHE_FILENAME
    // with currentKey see the new name together with the new map.
    currentKey = filename;
  }

  /**
   * currentCache is true when the download was started for the map now selected. Downloads started
   * for another map are still handled when the current map contains their URI.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String audioCacheFilename;
      audioCacheFilename = intent.getStringExtra("com.drasaria.lagu.korea.extra.AUDIO_CACHE_FILENAME");
      boolean currentCache = false;
      if (audioCacheFilename != null) {
        currentCache = audioCacheFilename.equals(currentKey);
      }
      // A DOWNLOADING event marks the item and records it as pending, but it does not raise
      // activeDownloads; only enqueueDownload does that.
      if ("com.drasaria.lagu.korea.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri;
        fromUri = intent.getStringExtra("com.drasaria.lagu.korea.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (currentCache || cacheMap.contains(fromUri)) {
            String toPath;
            toPath = intent.getStringExtra("com.drasaria.lagu.korea.extra.TO_PATH");
            cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
            addPending(fromUri);
            Intent intent2 = new Intent();
            intent2.setAction("com.drasaria.lagu.korea.AudioCache.broadcast.DOWNLOADING");
            intent2.addCategory(Intent.CATEGORY_DEFAULT);
            intent2.putExtra("com.drasaria.lagu.korea.extra.FROM_URI", fromUri);
            intent2.putExtra("com.drasaria.lagu.korea.extra.TO_PATH", toPath);
            localBroadcaster.sendBroadcast(intent2);
          }
        }
      }
      if ("com.drasaria.lagu.korea.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri;
        fromUri = intent.getStringExtra("com.drasaria.lagu.korea.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (currentCache || cacheMap.contains(fromUri)) {
            String toPath;
            toPath = intent.getStringExtra("com.drasaria.lagu.korea.extra.TO_PATH");
            // The downloaded flag is set before the status, so anything reacting to the DOWNLOADED
            // status change already sees the file flag.
            cacheMap.setDownloaded(fromUri, true);
            cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
            // The autoplay PendingIntent is fired here only for items in the current map; a
            // canceled target is ignored.
            if (intent.getBooleanExtra("com.drasaria.lagu.korea.extra.AUTOPLAY", false)) {
              PendingIntent p =
                (PendingIntent)intent.getParcelableExtra("com.drasaria.lagu.korea.extra.AUTOPLAY_INTENT");
              if (p != null) {
                try {
                  p.send();
                } catch (PendingIntent.CanceledException ex) {
                  // The autoplay target is gone; nothing to do.
                }
              }
            }
            // This is read before the URI leaves pendingDownloads, because isQueued would return
            // false once it has been removed.
            boolean stopNotification = currentCache || isQueued(fromUri);
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(fromUri, toPath);

            // Example: two tracked downloads give a count of 2; the first end lowers it to 1 and
            // the notification stays; the second lowers it to 0, saves the map if it changed, and
            // removes the notification.
            if (stopNotification) {
              --activeDownloads;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }

          if (!currentCache) {
            // The download belongs to another cache file; let the updater record it there.
            String toPath;
            toPath = intent.getStringExtra("com.drasaria.lagu.korea.extra.TO_PATH");
            if (audioCacheFilename != null && audioCacheFilename.length() > 0 &&
              fromUri != null && fromUri.length() > 0 &&
              toPath != null && toPath.length() > 0) {
              Intent intent2 = new Intent("com.drasaria.lagu.korea.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                // All of the downloader's extras are copied, including AUTOPLAY and
                // AUTOPLAY_INTENT. The updater can then hand them back in its SAVED broadcast,
                // which fires the autoplay there, unless the branch above has played it already.
                intent2.putExtras(intent.getExtras());
                if (cacheMap.contains(fromUri)) {
                  intent2.putExtra("com.drasaria.lagu.korea.extra.AUTOPLAY", false);
                }
              }
              // These are put after putExtras, so they replace any copied extras of the same
              // names.
              intent2.putExtra("com.drasaria.lagu.korea.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
              intent2.putExtra("com.drasaria.lagu.korea.extra.KEY", fromUri);
              intent2.putExtra("com.drasaria.lagu.korea.extra.PATH", toPath);
              ContextCompat.startForegroundService(AudioCacheService.this, intent2);
            }
          }
        }
      } else if ("com.drasaria.lagu.korea.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.drasaria.lagu.korea.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (currentCache || cacheMap.contains(fromUri)) {
            long progressBytes, totalBytes;
            progressBytes = intent.getLongExtra("com.drasaria.lagu.korea.extra.PROGRESS_BYTES", 0);
            totalBytes = intent.getLongExtra("com.drasaria.lagu.korea.extra.TOTAL_BYTES", 0);
            String file, toPath;
            toPath = intent.getStringExtra("com.drasaria.lagu.korea.extra.TO_PATH");
            // Takes the file name after the last separator for the notification text. Example:
            // "/x/songs/a.mp3" gives "a.mp3"; a backslash is tried only when there is no '/'; a
            // path without either is used whole; a null path gives "".
            if (toPath != null){
              int pos = toPath.lastIndexOf('/');
              if (pos < 0) {
                pos = toPath.lastIndexOf('\\');
              }
              if (pos >= 0) {
                file = toPath.substring(++pos);
              } else {
                file = toPath;
              }
            } else {
              file = "";
            }
            Notification notification;
            notification = getNotificationBuilder()
              .setContentText(file)
              .setProgress((int) totalBytes, (int) progressBytes, false)
              .build();
            // Uses the same id as the foreground notification, so the progress updates that
            // notification in place.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      } else if ("com.drasaria.lagu.korea.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.drasaria.lagu.korea.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          // A cancelled download only changes its status here; the status listener sends the
          // STATUS_CHANGE broadcast, and no separate AudioCache broadcast is sent.
          if (currentCache || cacheMap.contains(fromUri)) {
            cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
            boolean stopNotification = currentCache || isQueued(fromUri);
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            if (stopNotification) {
              --activeDownloads;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      } else if ("com.drasaria.lagu.korea.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.drasaria.lagu.korea.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          // The downloader's message is passed on when present, otherwise the generic error
          // without a file is sent.
          if (currentCache || cacheMap.contains(fromUri)) {
            cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
            String message = intent.getStringExtra("com.drasaria.lagu.korea.extra.ERROR_MESSAGE");
            if (message != null && message.length() > 0) {
              Intent intent2 = new Intent();
              intent2.setAction("com.drasaria.lagu.korea.AudioCache.broadcast.ERROR");
              intent2.addCategory(Intent.CATEGORY_DEFAULT);
              intent2.putExtra("com.drasaria.lagu.korea.extra.ERROR_MESSAGE", message);
              localBroadcaster.sendBroadcast(intent2);
            } else {
              broadcastError();
            }
            boolean stopNotification = currentCache || isQueued(fromUri);
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            if (stopNotification) {
              --activeDownloads;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Acts only on results for the save this service started, which is the name in savingFilename;
   * results for other names are ignored. Each of the three outcomes frees savingFilename and then
   * starts any load that was waiting for the save.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.drasaria.lagu.korea.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.drasaria.lagu.korea.extra.FILENAME");
        if (filename != null) {
          if (filename.equals(savingFilename)) {
            // A change made while the save ran is not in the file, so it still counts as unsaved.
            lastSavedTime = saveStartTime;
            Intent intent2 = new Intent();
            intent2.setAction("com.drasaria.lagu.korea.AudioCache.broadcast.SAVED");
            intent2.addCategory(Intent.CATEGORY_DEFAULT);
            intent2.putExtra("com.drasaria.lagu.korea.extra.FILENAME", filename);
            localBroadcaster.sendBroadcast(intent2);
            savingFilename = "";
            if (pendingKey != null && pendingKey.length() > 0) {
              loadCache(pendingKey);
              pendingKey = "";
            }
          }
        }
      } else if ("com.drasaria.lagu.korea.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.drasaria.lagu.korea.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastCancelled(filename);
          savingFilename = "";
          if (pendingKey != null && pendingKey.length() > 0) {
            loadCache(pendingKey);
            pendingKey = "";
          }
        }
      } else if ("com.drasaria.lagu.korea.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.drasaria.lagu.korea.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastError();
          savingFilename = "";
          if (pendingKey != null && pendingKey.length() > 0) {
            loadCache(pendingKey);
            pendingKey = "";
          }
        }
      }
    }
  }

  /**
   * LOADED has two modes: with MERGE_AND_DELETE it absorbs an old cache file into the map in use;
   * without it, a finished load of the current name is adopted through selectCache.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.drasaria.lagu.korea.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.drasaria.lagu.korea.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          // Example: current "b", mergeAndDelete("a"). The map registered as "a" absorbs b's
          // entries and becomes cacheMap under "b". The file "a" is deleted, flagged as not found,
          // and dropped from the registry.
          if (intent.getBooleanExtra("com.drasaria.lagu.korea.extra.MERGE_AND_DELETE", false)){
            boolean merged = false;
            if (filename.length() > 0 && !filename.equals(currentKey)) {
              AudioCacheMap map = findMap(filename);
              if (map != null) {
                map.deleteCallback = deleteCallback;
                map.statusListener = statusListener;
                if (map != cacheMap && cacheMap != null) {
                  map.merge(cacheMap);
                }
                cacheMap = map;
                // The merged map is registered under the current name, so later saves write it to
                // the current file.
                registerMap(currentKey, cacheMap);
                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the old cache file is looked for.
                File file = getFileStreamPath(filename);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                  // The delete result is ignored, as the name is flagged as handled either way.
                  DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.Callback() {
                    @Override
                    public final void onDeleted(boolean deleted) {
                    }
                  });
                  task.execute(path);
                }
                // Mark the old file as handled and drop it from the registry.
                markNotFound(AudioCacheService.this, filename);
                if (cacheMaps != null) {
                  cacheMaps.remove(filename);
                }
                merged = true;
              }
            }
            // Only a real merge marks the map changed and announces LOADED; without a registered
            // map nothing happens.
            if (merged) {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          } else if (filename.equals(currentKey)) {
            selectCache(filename, true);
            if (filename.equals(pendingKey)) {
              pendingKey = "";
            }
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            loadingFilename = "";
          }
        }
      } else if ("com.drasaria.lagu.korea.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.drasaria.lagu.korea.extra.FILENAME");
        if (filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      } else if ("com.drasaria.lagu.korea.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.drasaria.lagu.korea.extra.FILENAME");
        // In merge mode a missing file is only flagged, so mergeAndDelete will not ask for it
        // again; otherwise an error is sent if this is the load being waited on.
        if (intent.getBooleanExtra("com.drasaria.lagu.korea.extra.MERGE_AND_DELETE", false)){
          markNotFound(AudioCacheService.this, filename);
        } else if (filename != null && filename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
      } else if ("com.drasaria.lagu.korea.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.drasaria.lagu.korea.extra.FILENAME");
        // A merge-mode error is neither reported nor flagged, so a later mergeAndDelete for the
        // same name can try again.
        if (!intent.getBooleanExtra("com.drasaria.lagu.korea.extra.MERGE_AND_DELETE", false)
          && filename != null && filename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
      }
    }
  }

  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // SAVED means the updater has recorded the download in another cache file. It is announced
      // as DOWNLOADED in either case, and the notification count is lowered only when this service
      // was tracking the URI.
      if ("com.drasaria.lagu.korea.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String fromUri = intent.getStringExtra("com.drasaria.lagu.korea.extra.KEY");
        if (fromUri != null && fromUri.length() > 0) {
          String toPath = intent.getStringExtra("com.drasaria.lagu.korea.extra.PATH");
          if (intent.getBooleanExtra("com.drasaria.lagu.korea.extra.AUTOPLAY", false)) {
            PendingIntent p =
              (PendingIntent)intent.getParcelableExtra("com.drasaria.lagu.korea.extra.AUTOPLAY_INTENT");
            if (p != null) {
              try {
                p.send();
              } catch (PendingIntent.CanceledException ex) {
                // The autoplay target is gone; nothing to do.
              }
            }
          }
          // isQueued is true only when pendingDownloads is non-null, so the remove below needs no
          // null check of its own.
          if (isQueued(fromUri)) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }

            broadcastDownloaded(fromUri, toPath);

            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(fromUri, toPath);
          }
        }
      } else if ("com.drasaria.lagu.korea.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        // Cancelled and failed updates only release the tracked download; no AudioCache broadcast
        // is sent for them.
        String fromUri = intent.getStringExtra("com.drasaria.lagu.korea.extra.KEY");
        if (fromUri != null && fromUri.length() > 0) {
          if (isQueued(fromUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.drasaria.lagu.korea.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.drasaria.lagu.korea.extra.KEY");
        if (fromUri != null && fromUri.length() > 0) {
          if (isQueued(fromUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Each bind returns a new ServiceBinder wrapping this instance.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<AudioCacheService>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    localBroadcaster = LocalBroadcastManager.getInstance(this);

    notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels exist only from Android O on; low importance keeps the download
    // notification silent, and it stays hidden on the lock screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String chName = getString(R.string.audio_manager_notification_channel);
      NotificationChannel channel =
        new NotificationChannel("audio_cache",
                chName, NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // A missing map, or the shared EMPTY placeholder, is replaced, so status changes are not
    // written into an object other code also uses.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap =
        new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    }
    cacheMap.statusListener = statusListener;

    // Register receivers.
    if (downloaderReceiver == null) {
      // Each receiver listens only for the local broadcast actions of one helper service; the
      // downloader filter covers all five of its events.
      IntentFilter filter = new IntentFilter("com.drasaria.lagu.korea.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.drasaria.lagu.korea.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.drasaria.lagu.korea.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.drasaria.lagu.korea.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.drasaria.lagu.korea.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        localBroadcaster.registerReceiver(downloaderReceiver, filter);
      }
    }
    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.drasaria.lagu.korea.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.drasaria.lagu.korea.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.drasaria.lagu.korea.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcaster.registerReceiver(saverReceiver, filter);
        // Starts with no save marked as running, so the first startSaver call for any name is
        // allowed.
        savingFilename = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.drasaria.lagu.korea.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.drasaria.lagu.korea.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.drasaria.lagu.korea.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.drasaria.lagu.korea.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcaster.registerReceiver(loaderReceiver, filter);
        loadingFilename = "";
      }
    }
    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.drasaria.lagu.korea.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.drasaria.lagu.korea.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.drasaria.lagu.korea.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcaster.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  /**
   * The receivers are unregistered first, so no result can call back into this instance while it
   * is being torn down. The final save therefore goes ahead without this service hearing its
   * outcome.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      localBroadcaster.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcaster.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null) {
      localBroadcaster.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null) {
      localBroadcaster.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    saveIfChanged();

    // The map can stay in the static registry after this service is gone, so its callbacks are
    // detached to keep it from calling into the destroyed service.
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.deleteCallback = null;
    }

    // With cacheMap null, the CacheSession accessors return their empty values, and actions that
    // need the map do nothing.
    cacheMap = null;

    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * Dispatches on the action; START and SET_ITEM only start the service.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (action.equals("com.drasaria.lagu.korea.AudioCache.action.START")) {
      // Nothing to do.
    } else if (action.equals("com.drasaria.lagu.korea.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.drasaria.lagu.korea.extra.FILENAME");
      // A missing or empty FILENAME falls back to the current key.
      if ((filename == null || filename.length() == 0) &&
        currentKey != null && currentKey.length() > 0) {
        filename = currentKey;
      }
      // With ONLY_IF_CHANGED set, the save runs only if there are unsaved changes; without it, the
      // save always runs.
      if (!intent.getBooleanExtra("com.drasaria.lagu.korea.extra.ONLY_IF_CHANGED", false) ||
        hasChangedSinceSave()) {
        saveFile(filename);
      }
    } else if (action.equals("com.drasaria.lagu.korea.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.drasaria.lagu.korea.extra.FILENAME");
      if ((filename == null || filename.length() == 0) &&
        currentKey != null && currentKey.length() > 0) {
        filename = currentKey;
      }
      loadCache(filename);
    } else if (action.equals("com.drasaria.lagu.korea.AudioCache.action.SET_ITEM")) {
      // Nothing to do.
    } else if (action.equals("com.drasaria.lagu.korea.AudioCache.action.DOWNLOAD")) {
      String fromUri = intent.getStringExtra("com.drasaria.lagu.korea.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.drasaria.lagu.korea.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.drasaria.lagu.korea.extra.AUTOPLAY", false);
      PendingIntent intent2 = (PendingIntent)intent.getParcelableExtra("com.drasaria.lagu.korea.extra.AUTOPLAY_INTENT");
      enqueueDownload(fromUri, overwrite, autoplay, intent2);
    } else if (action.equals("com.drasaria.lagu.korea.AudioCache.action.DELETE")) {
      deleteCached(intent.getStringExtra("com.drasaria.lagu.korea.extra.FROM_URI"));
    }

    // START_NOT_STICKY: if the system kills the service, it is not restarted unless start requests
    // are still pending.
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  /**
   * Returning true makes the platform call onRebind when clients bind again.
   */
  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }

  /**
   * Each accessor below falls back to an empty item, false or "" when cacheMap is null.
   */
  @Override
  public final CacheItem getItem(String key) {
    return cacheMap != null ?
      cacheMap.getItem(key) :
      CacheItem.empty();
  }

  @Override
  public final boolean contains(String key) {
    return cacheMap != null &&
      cacheMap.contains(key);
  }

  @Override
  public final boolean hasFile(String key) {
    return cacheMap != null &&
      cacheMap.hasFile(key);
  }

  @Override
  public final String getFilePath(String key) {
    return cacheMap != null ?
      cacheMap.getFilePath(key) : "";
  }

  @Override
  public final String getSourceUrl(String key) {
    return cacheMap != null ?
      cacheMap.getSourceUrl(key) : "";
  }

  @Override
  public final boolean download(String key) {
    // Neither overwrites an existing file nor sets autoplay.
    return enqueueDownload(key, false, false, null);
  }

  /**
   * Sets only the downloaded flag; the item's status is left unchanged.
   */
  @Override
  public final void setComplete(String fromUri, boolean complete) {
    if (cacheMap != null) {
      cacheMap.setDownloaded(fromUri, complete);
    }
  }

  @Override
  public final void setProgress(String fromUri, int position) {
    if (cacheMap != null) {
      cacheMap.setProgress(fromUri, position);
    }
  }

  @Override
  public final void setStatus(String key, CacheItem.CacheState status) {
    if (cacheMap != null) {
      cacheMap.setStatus(key, status);
    }
  }

  @Override
  public final void updateProgress(String key, int progress, CacheItem.CacheState status) {
    if (cacheMap != null) {
      cacheMap.updateProgress(key, progress, status);
    }
  }

  @Override
  public final void mergeAndDelete(final String oldAudioCacheFilename) {
    // Load the old cache file so that it is merged into the current map and then deleted.
    if (oldAudioCacheFilename.length() > 0) {
      if (!isNotFound(this, oldAudioCacheFilename)) {
        // The current cache file is never merged into itself.
        if (!oldAudioCacheFilename.equals(currentKey)) {
          Intent intent = new Intent(this, AudioCacheLoader.class);
          intent.putExtra("com.drasaria.lagu.korea.extra.FILENAME", oldAudioCacheFilename);
          intent.putExtra("com.drasaria.lagu.korea.extra.MERGE_AND_DELETE", true);
          startService(intent);
        }
      }
    }
  }

  /**
   * Example flows: the same key does nothing; with no current key, the map in use is kept and
   * merged under the new name; otherwise the current map is saved first and a fresh map is
   * selected. With no map at all, the save step is skipped.
   */
  @Override
  public final void switchCache(String key) {
    if (key.length() > 0) {
      if (cacheMap != null) {
        if (key.equals(currentKey)) {
          return;
        }
        if (currentKey == null || currentKey.length() <= 0) {
          selectCache(key, true);
          return;
        }
        saveCurrent();
      }
      selectCache(key, false);
    }
  }

  /**
   * False when nothing is pending or fromUri is null.
   */
  final boolean isQueued(final String fromUri) {
    return pendingDownloads != null && fromUri != null &&
      pendingDownloads.contains(fromUri);
  }

  /**
   * Only QUEUED or DOWNLOADING items are cancelled. The downloader's answer arrives later as a
   * CANCELLED broadcast, which updates the status and the notification count.
   */
  @Override
  public final void cancelDownload(String fromUri) {
    if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

      CacheItem.CacheState status = cacheMap.getStatus(fromUri);

      if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
        Intent intent = new Intent(
          "com.drasaria.lagu.korea.FileDownloader.action.CANCEL",
          null,
          getApplicationContext(),
          FileDownloader.class);

        intent.putExtra("com.drasaria.lagu.korea.extra.FROM_URI", fromUri);
        // AUDIO_CACHE_FILENAME tells the downloader which cache file the cancel is for.
        intent.putExtra("com.drasaria.lagu.korea.extra.TIMESTAMP", System.currentTimeMillis()); // time cancelled
        intent.putExtra("com.drasaria.lagu.korea.extra.AUDIO_CACHE_FILENAME", currentKey);

        startService(intent);
      }
    }
  }

  /* Queues a download of fromUri unless it is already queued or cached.
   * Returns false if no download could be started.
   */
  @Override
  public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay,
                    PendingIntent p) {
    // A URI that is already pending returns true at once, without another notification or count
    // increment.
    if (isQueued(fromUri)) {
      return true;
    }
    // The content text is reset to "", so the file name left by an earlier progress update is not
    // shown.
    NotificationCompat.Builder builder = getNotificationBuilder();
    Notification notification = builder
      .setContentText("")
      .build();
    if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
      // Without overwrite, an item whose recorded file still exists becomes READY and is reported
      // as already cached. A recorded path whose file is gone falls through to a fresh download.
      if (!overwrite &&
        cacheMap.hasFile(fromUri)) {
        String toPath = cacheMap.getFilePath(fromUri);
        File file = new File(toPath);
        if (file.exists()) {
          cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
          broadcastAlreadyInCache(fromUri, toPath);
          return true;
        }
      }

      // Nothing is queued when downloads are not allowed; the method then returns false.
      if (ConnectivityPrefs.isDownloadAllowed()) {
        cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
        File file = new File(cacheMap.getDirectory());
        file.mkdirs();
        String toPath = cacheMap.createFilePath(fromUri);

        // The target path is stored before the download starts, so end events and getFilePath
        // already see it.
        cacheMap.setFilePath(fromUri, toPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.drasaria.lagu.korea.extra.FROM_URI", fromUri); // Source URL
        intent.putExtra("com.drasaria.lagu.korea.extra.TO_PATH", cacheMap.getFilePath(fromUri));
        intent.putExtra("com.drasaria.lagu.korea.extra.ACCEPT_HEADER", "audio/*"); // Acceptable MIME type
        intent.putExtra("com.drasaria.lagu.korea.extra.AUTOPLAY", autoplay); // Play on completion
        // AUDIO_CACHE_FILENAME lets the download receiver tell whether this download still belongs
        // to the map in use after a switch.
        intent.putExtra("com.drasaria.lagu.korea.extra.AUDIO_CACHE_FILENAME", this.currentKey);
        intent.putExtra("com.drasaria.lagu.korea.extra.TIMESTAMP", System.currentTimeMillis());
        if (p != null) {
          intent.putExtra("com.drasaria.lagu.korea.extra.AUTOPLAY_INTENT", p);
        }
        intent.putExtra("com.drasaria.lagu.korea.extra.OVERWRITE", false);
        // Responses of type text/html are listed as not acceptable in the request to the
        // downloader.
        ArrayList<String> unacceptableTypes = new ArrayList<String>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra(
          "com.drasaria.lagu.korea.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes
        );
        // The notification is shown only for a download that starts, as only its end lowers the
        // count again.
        showForegroundNotification(notification);
        startService(intent);
        // The URI is added after the service start is requested, so it counts as queued only once
        // a download has been asked for.
        addPending(fromUri);
        return true;
      }
    }
    // Reached when there is no map, the URI is null or empty, or downloads are not allowed.
    return false;
  }

  /**
   * Returns true whenever the map records a file for the key, even when the path is empty; returns
   * false when downloads are not allowed, as no delete is tried.
   */
  @Override
  public final boolean deleteCached(final String key) {
    if (cacheMap != null && key != null && key.length() > 0 &&
      ConnectivityPrefs.isDownloadAllowed()) {
      if (cacheMap.hasFile(key)) {
        final String path = cacheMap.getFilePath(key);
        if (path != null && path.length() > 0) {
          File file = new File(path);
          if (file.exists()) {
            // The map is taken now, as the service may be destroyed or switch maps before the
            // delete ends.
            final AudioCacheMap map = cacheMap;
            DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.Callback() {
              @Override
              public final void onDeleted(boolean deleted) {
                if (deleted) {
                  map.setDownloaded(key, false);
                  map.setStatus(key, CacheItem.CacheState.READY);
                  broadcastDeleted(key, path);
                } else {
                  broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
              }
            });
            task.execute(path);
          } else {
            cacheMap.setDownloaded(key, false);
            cacheMap.setStatus(key, CacheItem.CacheState.READY);
          }
        }
        return true;
      }
    }
    return false;
  }

  @Override
  public final String getDirectory() {
    return cacheMap != null ? cacheMap.getDirectory() : "";
  }

}
