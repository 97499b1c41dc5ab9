/*
 * Holds one playlist track's uri, title, description, type and tags, and crosses component
 * boundaries as a Parcelable. The type decides what a track allows: only URL tracks download, and
 * all but ASSET have a shareable URL. Two items match when both uris are equal and non-null and
 * the titles are equal, null titles included.
 */
package com.drasaria.lagu.korea;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/** One track of a playlist. */
class AudioItem implements Parcelable {
	/** The kinds of track named in the screens' track_types arrays. */
	enum TrackType {
		ASSET, URL, LIVE, PLAYLIST;

		/** An endless stream: it can't be downloaded or set as a sound. */
		boolean isLive() {
			return this == LIVE;
		}

		static TrackType fromName(String name) {
			// Trims and upper-cases with Locale.US, so " live " gives LIVE; an unknown name throws
			// IllegalArgumentException.
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	/**
	 * Its uri is null, so matches() is false for it, though areSame(empty(), empty()) is true by
	 * identity.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.URL);

	String title;
	String description;
	String uri;
	String artist;
	String album;
	String year;
	TrackType type;

	AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** The "no current item" sentinel; it matches no item. */
	static AudioItem empty() {
		return EMPTY;
	}

	boolean isAsset() {
		return type == TrackType.ASSET;
	}

	boolean hasShareableUrl() {
		return type != TrackType.ASSET;
	}

	boolean isDownloadable() {
		return type == TrackType.URL;
	}

	boolean matches(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri) && TextUtils.equals(title,
				other.title);
	}

	static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || a != null && a.matches(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Field order here must equal the reading order in CREATOR; type is written by name, so it
		// must not be null.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));

			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();

			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
