/*
 * Describes one playable track and carries it between components as a Parcelable. There are two
 * kinds of equality. isSameTrack compares only uri and trackType, which answers "is this the track
 * already in the player". equals and hashCode compare every field. The classification predicates
 * all read trackType, and a null type counts as neither remote nor local.
 */
package com.jalnoto.hq;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist: an asset file, a remote audio file, a live stream or a feed entry that
 * the playlist manager expands. Parcelable only (not Serializable), so Intent.putExtra(String, item)
 * picks the Parcelable overload.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of a track, parsed (case-insensitively) from the track-type tokens of the
	 * *_track_types string-arrays: asset, file, stream, feed.
	 */
	public enum TrackType {
		/** A file in the APK's assets, under the playlist's assets folder. */
		ASSET,
		/** A remote audio file; it can be downloaded into the cache. */
		FILE,
		/** A live radio stream (Shoutcast): no caching, no ringtone, stream status instead of tags. */
		STREAM,
		/** An RSS podcast feed; the playlist manager's EXPAND turns its enclosures into FILE tracks. */
		FEED;

		/**
		 * True for a live radio stream.
		 */
		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	/** The "no item" sentinel; it is the same track as nothing, not even itself. */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

	/** Asset path (relative to the playlist's assets folder) or URL. */
	public String uri;
	public String title;
	public String description;
	public String album;
	public String artist;
	/** The year as written in the tags, e.g. "2019". */
	public String year;
	public TrackType trackType;

	/**
	 * Only uri, title, description and type are set here; album, artist and year stay null until
	 * assigned.
	 */
	AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/**
	 * Fields are read in exactly the order writeToParcel writes them, so a new field must be added
	 * at the same position in both.
	 */
	protected AudioItem(Parcel in) {
		this.uri = in.readString();
		this.title = in.readString();
		this.description = in.readString();
		this.album = in.readString();
		this.artist = in.readString();
		this.year = in.readString();
		String type = in.readString();
		// valueOf throws IllegalArgumentException for a name that matches no constant; a null
		// written by writeToParcel comes back as null.
		this.trackType = (type != null) ? TrackType.valueOf(type) : null;
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	/**
	 * The shared "no item" sentinel, which is the same track as no other item.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * Null-safe isSameTrack: false when either item is null.
	 */
	public static boolean areSameTrack(AudioItem a, AudioItem b) {
		return a != null && a.isSameTrack(b);
	}

	/**
	 * Same track: the same kind of track at the same uri. Other fields (tags, texts) may differ.
	 */
	public boolean isSameTrack(AudioItem other) {
		// A null uri never matches, not even the same object, which is why EMPTY matches nothing.
		return other != null && this.uri != null && this.uri.equals(other.uri)
				&& this.trackType == other.trackType;
	}

	/**
	 * A file in the APK's assets.
	 */
	public boolean isAsset() {
		return this.trackType == TrackType.ASSET;
	}

	/**
	 * A remote audio file that can be downloaded into the cache (live streams cannot).
	 */
	public boolean isCacheable() {
		return this.trackType == TrackType.FILE;
	}

	/**
	 * The uri is an http(s) link, worth appending to a share text.
	 */
	public boolean hasShareableUri() {
		return this.uri != null && (this.uri.startsWith("http://") || this.uri.startsWith("https://"));
	}

	/**
	 * The track comes over the network (remote file, stream or feed), not from the device.
	 */
	public boolean isRemote() {
		// With a null trackType both isRemote and isLocal are false.
		return this.trackType != null && this.trackType != TrackType.ASSET;
	}

	/**
	 * The track plays from the device (an asset), not over the network.
	 */
	public boolean isLocal() {
		return this.trackType == TrackType.ASSET;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return eq(this.uri, other.uri) && eq(this.title, other.title)
				&& eq(this.description, other.description) && eq(this.album, other.album)
				&& eq(this.artist, other.artist) && eq(this.year, other.year)
				&& this.trackType == other.trackType;
	}

	@Override
	public int hashCode() {
		// Arrays.hashCode accepts null elements and covers the same seven fields as equals, so
		// equal items hash alike.
		return java.util.Arrays.hashCode(new Object[] { this.uri, this.title, this.description,
				this.album, this.artist, this.year, this.trackType });
	}

	private static boolean eq(Object a, Object b) {
		// Two nulls are equal; a null never equals a non-null value.
		return (a == null) ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.uri);
		dest.writeString(this.title);
		dest.writeString(this.description);
		dest.writeString(this.album);
		dest.writeString(this.artist);
		dest.writeString(this.year);
		// The type travels as its constant name, and null is kept as null.
		dest.writeString((this.trackType != null) ? this.trackType.name() : null);
	}
}
