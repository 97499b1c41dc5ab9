/*
 * Plays one MediaPlayer at a time: play() releases the old player, builds a new one, picks an
 * asset, a complete cached file or the URL as its source and prepares it asynchronously;
 * onPrepared starts it and onCompletion advances through the Playlist. Each state change is
 * mirrored into the playlist and broadcast as STATE_CHANGED. A play request naming an unloaded
 * playlist is held, its load PendingIntent fired, and played once onPlaylistLoaded reports that
 * playlist through the static running field.
 */
package com.drasaria.lagu.korea;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the tracks of a playlist with MediaPlayer: bundled tracks from the assets, downloaded
 * tracks from the cache, and the rest from their URL. Screens bind it and drive it with the
 * actions below; it tells them what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String ACTION = "com.drasaria.lagu.korea.audio.action.";
	private static final String EXTRA = "com.drasaria.lagu.korea.extra.";
	private static final String BROADCAST = "com.drasaria.lagu.korea.broadcast.";
	/** Playlists that managers loaded lately, by id, for a play request that names one. */
	private static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<String, Playlist>();
	/**
	 * Set in onCreate and cleared in onDestroy; volatile because onPlaylistLoaded reads it from a
	 * manager's worker thread.
	 */
	private static volatile AudioService running;

	/** Position to start the next track at, in ms, when resuming on start is on. */
	public int resumePosition;
	private boolean resumeOnStart;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcaster;
	private MediaPlayer player;
	/**
	 * True only between onPrepared and the next release; position, duration and seek are guarded
	 * by it.
	 */
	private boolean prepared;
	private boolean streaming;
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist playlist;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	/**
	 * Id and index of a play request held until its playlist is loaded; the id is cleared when
	 * that load arrives.
	 */
	private String waitingPlaylistId;
	private int waitingIndex = -1;

	/** A manager loaded a playlist (on its worker thread); a play request may be waiting for it. */
	static void onPlaylistLoaded(final Playlist playlist) {
		// A playlist without an id cannot be matched to a waiting request, so it is not kept.
		if (playlist == null || playlist.id == null) {
			return;
		}

		// Kept even when no service runs, so a later play request finds it without loading again.
		loadedPlaylists.put(playlist.id, playlist);

		final AudioService service = running;

		if (service != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					// Compared on the main thread, where onPlayRequest sets the id; a load for
					// another playlist, or when nothing waits, only refreshes the map.
					if (playlist.id.equals(service.waitingPlaylistId)) {
						service.waitingPlaylistId = null;
						service.setPlaylist(playlist);
						service.play(service.waitingIndex);
					}
				}
			});
		}
	}

	/** A manager expanded a playlist anew; a play request may be waiting for it. */
	static void onPlaylistExpanded(Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		running = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		running = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;

		if (getPlayAction().equals(action)) {
			onPlayRequest(intent);
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			// -1 from the playlist, or no playlist at all, means there is no next track, and
			// advance() stops.
			advance(playlist != null ? playlist.next(Playlist.AdvanceReason.MANUAL) : -1);
		} else if (getPreviousAction().equals(action)) {
			advance(playlist != null ? playlist.previous() : -1);
		}

		return START_NOT_STICKY;
	}

	private void onPlayRequest(Intent intent) {
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");

		// Only a different playlist needs switching; a request naming the current one, or no id,
		// keeps it.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			Playlist loaded = loadedPlaylists.get(playlistId);

			if (loaded == null) {
				// Started with no screen, as after a download: the playlist is loaded first.
				waitingPlaylistId = playlistId;
				waitingIndex = index;
				// The title is shown at once so screens have text while the playlist loads.
				sendNowPlayingText(intent.getStringExtra(EXTRA + "TITLE"));

				PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");

				if (load != null) {
					try {
						load.send();
					} catch (PendingIntent.CanceledException e) {
						sendError(e.toString());
					}
				}

				// Playback waits for onPlaylistLoaded; a second request before then overwrites the
				// waiting id and index.
				return;
			}

			setPlaylist(loaded);
		}

		// Resumes the paused player in place when the request names no track or the current one;
		// e.g. index 2 while paused on track 2 resumes, while index 3 starts track 3 afresh.
		if (state == PlaybackState.Paused && playlist != null && (index == -1
				|| playlist.isCurrentIndex(index))) {
			player.start();
			setState(PlaybackState.Playing);
		} else {
			// -1 means no track was named, so playback starts from the first.
			play(index == -1 ? 0 : index);
		}
	}

	private void advance(int index) {
		if (index == -1) {
			stop();
		} else {
			play(index);
		}
	}

	private void play(int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;

		if (item == null) {
			stop();
			return;
		}

		releasePlayer();
		playlist.setCurrentIndex(index);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);

		try {
			// Looked up before the branches, though an asset ignores it; a cached file is used
			// only if it is complete and present.
			String cached = cachedFile(item.uri);

			streaming = false;

			if (item.isAsset()) {
				String folder = playlist.folder;
				// The asset path is folder/uri when the playlist names a folder, else the bare
				// uri; e.g. folder "songs" and uri "a.mp3" give "songs/a.mp3".
				AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0
						? folder + "/" + item.uri : item.uri);

				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// setDataSource has returned, so the descriptor can be closed here.
				fd.close();
			} else if (cached != null) {
				player.setDataSource(cached);
			} else {
				streaming = true;
				player.setDataSource(item.uri);
			}

			setState(PlaybackState.Preparing);
			sendNowPlayingText(item.title);
			broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
			// Returns at once; onPrepared or onError follows later on the thread that created the
			// player.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			releasePlayer();
			setState(PlaybackState.Stopped);
			sendError(item.title + ": " + e.getMessage());
		}
	}

	/** The downloaded file of a track, if the cache holds a complete one. */
	private static String cachedFile(String uri) {
		// Null until the cache service has selected its index, in which case non-asset tracks
		// stream.
		AudioCacheMap cache = AudioCacheMap.current();

		if (cache != null && cache.contains(uri) && cache.getItem(uri).complete) {
			String path = cache.getFilePath(uri);

			if (path != null && new File(path).exists()) {
				return path;
			}
		}

		return null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;

		// resumePosition applies to whichever track is prepared next, and only when resume on
		// start is on and the position is above 0.
		if (resumeOnStart && resumePosition > 0) {
			mp.seekTo(resumePosition);
		}

		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// TRACK_ENDED, unlike the MANUAL of a NEXT request, tells the playlist the track ran out;
		// -1 stops.
		advance(playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		AudioItem item = getCurrentItem();

		releasePlayer();
		setState(PlaybackState.Stopped);
		sendError((item != null ? item.title + ": " : "") + "playback error " + what + "/" + extra);

		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}

		prepared = false;
	}

	private void setState(PlaybackState newState) {
		state = newState;

		if (playlist != null) {
			// Mirrored into the playlist so holders of the playlist can read the state without the
			// service.
			playlist.playbackState = newState;
		}

		Intent intent = new Intent(BROADCAST + "STATE_CHANGED");

		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
		broadcast(intent);
	}

	private void sendNowPlayingText(String text) {
		broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT",
				text));
	}

	private void sendError(String message) {
		broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;

		if (playlist != null) {
			// The playlist's repeat mode replaces the service's, and the playlist takes the
			// service's current state.
			repeatMode = playlist.repeatMode;
			playlist.playbackState = state;
		}
	}

	void setResumeOnStart(boolean resumeOnStart) {
		this.resumeOnStart = resumeOnStart;
	}

	PlaybackState getPlaybackState() {
		return state;
	}

	boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	boolean isPrepared() {
		return prepared;
	}

	/** True while the current track plays from the network rather than from a file. */
	boolean isStreaming() {
		// Needs prepared too, so a stream still buffering before its first prepare reads as not
		// streaming.
		return streaming && prepared;
	}

	/** Position in ms, or -1 when no track is ready. */
	int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
			broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
		}
	}

	AudioItem getCurrentItem() {
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	String getNowPlayingText() {
		AudioItem item = getCurrentItem();

		// When stopped, or with no current track, the no_track string is shown instead.
		return item != null && state != PlaybackState.Stopped ? item.title : getString(R.string.no_track);
	}

	Playlist.RepeatMode getRepeatMode() {
		return repeatMode;
	}

	void setRepeatMode(Playlist.RepeatMode repeatMode) {
		this.repeatMode = repeatMode;

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	String getPlayAction() {
		return ACTION + "PLAY";
	}

	String getPauseAction() {
		return ACTION + "PAUSE";
	}

	String getStopAction() {
		return ACTION + "STOP";
	}

	String getNextAction() {
		return ACTION + "NEXT";
	}

	String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}
}
