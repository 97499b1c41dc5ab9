package com.drasaria.lagu.korea;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, with its current track, play order and modes. Fields are read and
 * set directly by the screens, managers and the audio service.
 */
class Playlist {
	enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	enum LoadMode { AUTOMATIC }

	/** Why the playlist moves on: a user's request, or the end of the current track. */
	enum AdvanceReason { MANUAL, TRACK_ENDED }

	String id;
	String title;
	/** Asset folder of the bundled tracks; empty means the assets' root. */
	String folder = "";
	String description;
	String creator;
	String created;
	String version;
	LoadMode loadMode = LoadMode.AUTOMATIC;
	RepeatMode repeatMode = RepeatMode.OFF;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/**
	 * The given list is kept as is. order is sized from it at construction and must match its
	 * size.
	 */
	private final List<AudioItem> items;
	/** Play order in shuffle mode: positions into items. */
	private int[] order;
	/**
	 * -1 means there is no current track.
	 */
	private int currentIndex = -1;

	Playlist(String id, List<AudioItem> items) {
		this.id = id;
		this.items = items;
		// List order 0..n-1 until shuffle() draws another.
		this.order = sequence(items.size());
	}

	private static int[] sequence(int size) {
		int[] order = new int[size];

		for (int i = 0; i < size; i++) {
			order[i] = i;
		}

		return order;
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The item at index, or null for an index outside the list. */
	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	String getUri(int index) {
		AudioItem item = getItem(index);

		return item != null ? item.uri : null;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		// An out-of-range index clears the current track instead of throwing.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	boolean isCurrentIndex(int index) {
		// -1 never counts as current, even when there is no current track.
		return index != -1 && index == currentIndex;
	}

	int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) {
				return i;
			}
		}

		return -1;
	}

	int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Items with a null uri never match, and a null uri matches nothing.
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}

		return -1;
	}

	boolean isSamePlaylist(Playlist other) {
		// Two playlists without an id are never the same playlist.
		return other != null && id != null && id.equals(other.id);
	}

	/** The same playlist with the same tracks in the same places and the same current track. */
	boolean contentEquals(Playlist other) {
		if (other == this) {
			return true;
		}

		// Modes and shuffle order are not compared.
		if (!isSamePlaylist(other) || other.size() != size() || other.currentIndex != currentIndex) {
			return false;
		}

		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).matches(other.items.get(i))) {
				return false;
			}
		}

		return true;
	}

	boolean hasSameOrder(Playlist other) {
		// Compares shuffle orders only, so two unshuffled lists of the same size are equal here.
		return other != null && Arrays.equals(order, other.order);
	}

	/** Comparisons always take both the uri and the title of a track, so there is nothing to switch. */
	static void useStrictCompare() {
	}

	/** Draws a new random play order. */
	void shuffle() {
		List<Integer> positions = new ArrayList<Integer>();

		for (int i = 0; i < items.size(); i++) {
			positions.add(i);
		}

		// The default random source is used, so each call gives a new order.
		Collections.shuffle(positions);

		for (int i = 0; i < order.length; i++) {
			order[i] = positions.get(i);
		}
	}

	private int[] playOrder() {
		// In sequential mode a fresh list order is returned, so the shuffle order is kept for when
		// shuffle mode returns.
		return shuffleMode == ShuffleMode.SHUFFLE ? order : sequence(items.size());
	}

	/**
	 * -1 when there is no current track, so next() starts at the first in play order.
	 */
	private int orderPosition(int[] playOrder) {
		for (int i = 0; i < playOrder.length; i++) {
			if (playOrder[i] == currentIndex) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Moves to the track that follows in play order and returns its index, or -1 when the end of
	 * the list is reached and nothing follows. At the end of a track, ONE_TRACK repeats it; at the
	 * end of the list, ALL_TRACKS and a user's request start over.
	 */
	int next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return -1;
		}

		// ONE_TRACK holds only at the end of a track; a user's next still moves on.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
				&& currentIndex != -1) {
			return currentIndex;
		}

		int[] playOrder = playOrder();
		// With order {2,0,1} and current track 0, position 1 + 1 = 2 gives track 1. From track 1,
		// position 3 is past the end.
		int position = orderPosition(playOrder) + 1;

		if (position >= playOrder.length) {
			// With OFF or ONE_TRACK, the end of the list after TRACK_ENDED returns -1 and keeps
			// the current track.
			if (repeatMode != RepeatMode.ALL_TRACKS && reason != AdvanceReason.MANUAL) {
				return -1;
			}

			position = 0;
		}

		currentIndex = playOrder[position];

		return currentIndex;
	}

	/** Moves to the track before in play order; from the first, ALL_TRACKS goes to the last. */
	int previous() {
		if (items.isEmpty()) {
			return -1;
		}

		int[] playOrder = playOrder();
		int position = orderPosition(playOrder) - 1;

		if (position < 0) {
			// With no current track, or without ALL_TRACKS, previous() from the start stays at the
			// first track in play order.
			position = repeatMode == RepeatMode.ALL_TRACKS && currentIndex != -1
					? playOrder.length - 1 : 0;
		}

		currentIndex = playOrder[position];

		return currentIndex;
	}

	/** True when the screen's tracks hold a playlist entry that has to be fetched and expanded. */
	static boolean isExpandable(Context context, int typesRes, int filesRes) {
		for (String type : context.getResources().getStringArray(typesRes)) {
			if (AudioItem.TrackType.fromName(type) == AudioItem.TrackType.PLAYLIST) {
				return true;
			}
		}

		return false;
	}

	/** Reads and writes a saved playlist in the app's private files, as JSON. */
	static class PlaylistFile {
		enum PlaylistFileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile, so a cancel set on another thread is seen by a running load or save.
		 */
		volatile PlaylistFileState state = PlaylistFileState.PENDING;
		/** When the file was saved, in wall-clock milliseconds. */
		long timestamp;
		private final Playlist playlist;
		private JSONObject json;

		PlaylistFile() {
			this(null);
		}

		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isPending() {
			return state == PlaylistFileState.PENDING;
		}

		boolean isRunning() {
			return state == PlaylistFileState.RUNNING;
		}

		boolean isCancelled() {
			return state == PlaylistFileState.CANCELLED;
		}

		boolean isFailed() {
			return state == PlaylistFileState.FAILED;
		}

		/**
		 * A cancel is final: neither finish() nor begin() overwrites CANCELLED.
		 */
		private void finish(PlaylistFileState result) {
			if (state != PlaylistFileState.CANCELLED) {
				state = result;
			}
		}

		private void begin() {
			if (!isCancelled()) {
				state = PlaylistFileState.RUNNING;
			}
		}

		/** Throws FileNotFoundException when there is no such file. */
		void load(Context context, String filename) throws IOException {
			begin();

			try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;

				// A cancel stops reading early. Whatever the parse then gives, the state stays
				// CANCELLED.
				while (!isCancelled() && (count = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, count);
				}

				json = new JSONObject(bytes.toString("UTF-8"));
				// A file without a timestamp is rejected as not a playlist file.
				timestamp = json.getLong("timestamp");
				finish(PlaylistFileState.DONE);
			} catch (JSONException e) {
				finish(PlaylistFileState.FAILED);

				throw new IOException("Not a playlist file: " + filename, e);
			}
		}

		Playlist toPlaylist(Context context) {
			if (json == null) {
				return null;
			}

			try {
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<AudioItem>();

				for (int i = 0; i < tracks.length(); i++) {
					JSONObject t = tracks.getJSONObject(i);
					// org.json drops keys put with a null value, so a null title saved comes back
					// as null here.
					AudioItem item = new AudioItem(t.getString("uri"), t.optString("title", null),
							t.optString("description", null), AudioItem.TrackType.valueOf(t.getString("type")));

					item.artist = t.optString("artist", null);
					item.album = t.optString("album", null);
					item.year = t.optString("year", null);
					items.add(item);
				}

				// The shuffle order is not stored; a loaded playlist plays in list order until
				// shuffle().
				Playlist result = new Playlist(json.getString("id"), items);

				result.title = json.optString("title", null);
				result.folder = json.optString("folder", "");
				result.description = json.optString("description", null);
				result.creator = json.optString("creator", null);
				result.created = json.optString("created", null);
				result.version = json.optString("version", null);
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				// A saved index outside the loaded tracks clears the current track.
				result.setCurrentIndex(json.getInt("currentIndex"));

				return result;
			} catch (JSONException | IllegalArgumentException e) {
				state = PlaylistFileState.FAILED;

				return null;
			}
		}

		void save(Context context, String filename) throws IOException {
			begin();

			try {
				JSONObject out = new JSONObject();
				JSONArray tracks = new JSONArray();

				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}

				// The timestamp is taken before the write, so a failed write still changes it.
				timestamp = System.currentTimeMillis();
				out.put("timestamp", timestamp).put("id", playlist.id).put("title", playlist.title)
						.put("folder", playlist.folder).put("description", playlist.description)
						.put("creator", playlist.creator).put("created", playlist.created)
						.put("version", playlist.version).put("repeatMode", playlist.repeatMode.name())
						.put("shuffleMode", playlist.shuffleMode.name())
						.put("currentIndex", playlist.currentIndex).put("tracks", tracks);

				// MODE_PRIVATE replaces any earlier file of that name.
				try (FileOutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					file.write(out.toString().getBytes("UTF-8"));
				}

				finish(PlaylistFileState.DONE);
			} catch (JSONException e) {
				finish(PlaylistFileState.FAILED);

				// JSON errors are wrapped so callers handle only IOException.
				throw new IOException(e);
			} catch (IOException e) {
				finish(PlaylistFileState.FAILED);

				throw e;
			}
		}
	}

	/**
	 * Builds a Playlist from the screens' track arrays. expand() also fetches each playlist entry
	 * (an M3U list over http) and puts its tracks in its place; it runs on a worker thread and
	 * stops when cancelled.
	 */
	static class PlaylistExpander {
		private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		String playlistId;
		String title;
		String ownerClassName;
		String description;
		String creator;
		String created;
		String version;
		LoadMode loadMode = LoadMode.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		/**
		 * Volatile, so cancel() from another thread stops the loops below.
		 */
		private volatile State state = State.PENDING;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		PlaylistExpander(Context context) {
		}

		PlaylistExpander(String playlistId, String title) {
			this.playlistId = playlistId;
			this.title = title;
		}

		boolean isPending() {
			return state == State.PENDING;
		}

		boolean isRunning() {
			return state == State.RUNNING;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		void cancel() {
			state = State.CANCELLED;
		}

		/** Adds the tracks of the arrays as they stand. */
		PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes,
				int typesRes) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesRes);
			String[] titles = res.getStringArray(titlesRes);
			String[] descriptions = res.getStringArray(descriptionsRes);
			String[] types = res.getStringArray(typesRes);

			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i],
						AudioItem.TrackType.fromName(types[i])));
			}

			return this;
		}

		/** Adds the tracks of the arrays, each playlist entry replaced by the tracks it lists. */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (!isCancelled()) {
				state = State.RUNNING;
			}

			try {
				// A cancel is checked between entries and for each line of a fetched list.
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);

					if (type == AudioItem.TrackType.PLAYLIST) {
						fetch(files[i], descriptions[i]);
					} else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}

				if (!isCancelled()) {
					state = State.DONE;
				}
			} catch (IOException e) {
				e.printStackTrace();

				if (!isCancelled()) {
					state = State.FAILED;
				}
			}

			return this;
		}

		private void fetch(String listUrl, String description) throws IOException {
			HttpURLConnection connection = (HttpURLConnection)new URL(listUrl).openConnection();

			try (BufferedReader reader = new BufferedReader(new InputStreamReader(
					connection.getInputStream(), "UTF-8"))) {
				String title = null;
				String line;

				while (!isCancelled() && (line = reader.readLine()) != null) {
					line = line.trim();

					if (line.startsWith("#EXTINF:")) {
						// "#EXTINF:123,Artist - Title" gives "Artist - Title". Without a comma,
						// indexOf gives -1 + 1 = 0 and the whole line is the title.
						title = line.substring(line.indexOf(',') + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						String uri = new URL(new URL(listUrl), line).toString();

						// An entry without #EXTINF is titled by the last part of its uri.
						items.add(new AudioItem(uri, title != null ? title : uri.substring(uri
								.lastIndexOf('/') + 1), description, AudioItem.TrackType.URL));
						// An #EXTINF title applies only to the next entry.
						title = null;
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		/** The playlist, or null when it was cancelled or a list could not be fetched. */
		Playlist build() {
			// A pending or running expander still builds, from the tracks added so far.
			if (state == State.CANCELLED || state == State.FAILED) {
				return null;
			}

			// A copy, so tracks added later do not change a built playlist.
			Playlist playlist = new Playlist(playlistId, new ArrayList<AudioItem>(items));

			playlist.title = title;
			playlist.description = description;
			playlist.creator = creator;
			playlist.created = created;
			playlist.version = version;
			playlist.loadMode = loadMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;

			return playlist;
		}
	}
}
