/*
 * Keeps a list's tracks, current index and play order together, so that advance, previous and
 * shuffle agree. It also holds metadata fields that travel unchanged into and out of JSON.
 * PlaylistExpander gathers tracks, optionally fetching RSS feeds on a worker thread, and
 * getPlaylist builds the play order once through shuffle(). PlaylistLoader saves the whole state
 * with toJson and restores it with fromJson. currentIndex is an item index, not a position in the
 * play order; advance and previous first find its position in the current order. Both helpers
 * track progress with the LoadState enum, which another thread may set to CANCELLED.
 */
package com.jalnoto.hq;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with a current index, a play order and repeat/shuffle modes.
 * PlaylistExpander builds it (from the resource arrays, expanding feeds); PlaylistLoader saves it
 * as JSON in app storage and reads it back.
 */
public class Playlist {

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum PlaylistSource {
		AUTOMATIC
	}

	public enum AdvanceReason {
		MANUAL
	}

	/** Identity of the list ("AudioX/playlist_N"), compared by isSameAs. */
	public String playlistId;
	public String playlistName;
	/** Asset sub-folder of the asset tracks; may be null or "". */
	public String assetsFolder;
	/** Class name of the screen that owns the list. */
	public String ownerClassName;
	public PlaylistSource source;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	// Metadata the playlist managers carry over from one list to the next. A feed fills those
	// with an RSS counterpart (see PlaylistExpander).
	public String sourceFile, baseUrl, extension;
	/**
	 * trackIndex is separate from currentIndex; nothing in this class keeps the two in step.
	 */
	public int trackIndex, trackPosition, count;
	public String mirror, aboutMeExtension, aboutMeBaseUrl, lyricsBaseUrl;
	public String author, description, basePath, imagePath, version, language;
	public String path, artist, imageUrl, downloadResultListener, category, coverArt;

	/**
	 * currentIndex and playOrder hold indexes into this list.
	 */
	private final List<AudioItem> items = new ArrayList<>();
	/** Item indexes in shuffled play order; used while shuffleMode is SHUFFLE. */
	private int[] playOrder = new int[0];
	/**
	 * -1 means no current track. setCurrentIndex keeps it -1 or in range, while fromJson restores
	 * the saved value as it is.
	 */
	private int currentIndex = -1;

	Playlist() {
	}

	public int size() {
		return this.items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < this.items.size();
	}

	/**
	 * Null when the index is out of range.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? this.items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(this.currentIndex);
	}

	/**
	 * Null when the index is out of range.
	 */
	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	public int getCurrentIndex() {
		return this.currentIndex;
	}

	/**
	 * An index out of range, such as -1, leaves no current item.
	 */
	public void setCurrentIndex(int index) {
		this.currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		// The -1 test keeps an argument of -1 from matching when there is no current track.
		return index != -1 && index == this.currentIndex;
	}

	/**
	 * The row can be chosen to play: it holds a track with a uri.
	 */
	public boolean isSelectable(int index) {
		String uri = getItemUri(index);
		return uri != null && uri.length() > 0;
	}

	public int indexOfItem(AudioItem item) {
		return this.items.indexOf(item);
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < this.items.size(); i++) {
			// Returns the first match; a null uri never matches.
			if (uri != null && uri.equals(this.items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves the current index to the next track of the play order. At the end of the list it wraps
	 * around when a repeat mode is on and stays put when repeat is OFF. A manual advance leaves a
	 * track repeated with ONE_TRACK. Without a current track it goes to the first one.
	 */
	public void advance(AdvanceReason reason) {
		// reason is not read here. With ONE_TRACK the end of the order wraps to order[0] just as
		// with ALL_TRACKS. For example, with order {2,0,1} and current 1, repeat on moves to 2,
		// and repeat OFF leaves it at 1.
		int[] order = currentOrder();
		if (order.length == 0) {
			return;
		}
		// A position in the order, not an item index; -1 when there is no current track.
		int position = positionInOrder(order);
		if (position == -1) {
			this.currentIndex = order[0];
		} else if (position + 1 < order.length) {
			this.currentIndex = order[position + 1];
		} else if (this.repeatMode != RepeatMode.OFF) {
			this.currentIndex = order[0];
		}
	}

	/**
	 * Moves the current index to the previous track of the play order, wrapping around from the
	 * first to the last when a repeat mode is on. Without a current track it goes to the first one.
	 */
	public void previous() {
		// For example, with order {2,0,1}, current 0 steps back to 2. Current 2 wraps to 1 with
		// repeat on and stays put with repeat OFF.
		int[] order = currentOrder();
		if (order.length == 0) {
			return;
		}
		int position = positionInOrder(order);
		if (position == -1) {
			this.currentIndex = order[0];
		} else if (position > 0) {
			this.currentIndex = order[position - 1];
		} else if (this.repeatMode != RepeatMode.OFF) {
			this.currentIndex = order[order.length - 1];
		}
	}

	/**
	 * Rebuilds the play order for the shuffle mode: a new random order for SHUFFLE, starting with
	 * the current track so the rest follow it; the list order for SEQUENTIAL.
	 */
	public void shuffle() {
		// playOrder is rebuilt in full, so it must be rebuilt again after items or shuffleMode
		// change. Until then currentOrder falls back to list order whenever the lengths differ.
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < this.items.size(); i++) {
			order.add(i);
		}
		if (this.shuffleMode == ShuffleMode.SHUFFLE) {
			Collections.shuffle(order);
			// With items 0..3, current 2 and a shuffle of {1,2,3,0}, the order becomes {2,1,3,0},
			// so advance continues into the new order without skipping tracks.
			if (isValidIndex(this.currentIndex)) {
				order.remove(Integer.valueOf(this.currentIndex));
				order.add(0, this.currentIndex);
			}
		}
		// For SEQUENTIAL this stores the identity order, {0,1,2} for three items.
		this.playOrder = new int[order.size()];
		for (int i = 0; i < this.playOrder.length; i++) {
			this.playOrder[i] = order.get(i);
		}
	}

	/**
	 * The same logical list (equal playlistId), whatever its items. False for null.
	 */
	public boolean isSameAs(Playlist other) {
		// Identity is checked first, so two lists with null ids count as the same only if they are
		// one object.
		return other != null && (other == this
				|| (this.playlistId != null && this.playlistId.equals(other.playlistId)));
	}

	/**
	 * The same instance, or a list with the same id, items, play order and current index.
	 */
	public boolean isEqualTo(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof Playlist)) {
			return false;
		}
		Playlist list = (Playlist) other;
		// Repeat mode, shuffle mode and metadata other than playlistId are not compared.
		return isSameAs(list) && hasSameOrder(list) && this.currentIndex == list.currentIndex;
	}

	/**
	 * The same items, played in the same order, so the other list needs no reshuffle. False for
	 * null.
	 */
	public boolean hasSameOrder(Playlist other) {
		// Items are compared with AudioItem's equals. Two SEQUENTIAL lists with equal items always
		// have equal orders.
		return other != null && this.items.equals(other.items)
				&& Arrays.equals(currentOrder(), other.currentOrder());
	}

	/**
	 * Called before isEqualTo. isEqualTo keeps no state between calls, so there is nothing to reset.
	 */
	public static void resetComparison() {
	}

	/**
	 * True when a track of the list is a feed, which only the playlist manager's EXPAND can turn
	 * into tracks. The arguments are the string-array ids of the track types, then of the files.
	 */
	public static boolean isExpandable(Context context, int trackTypesArrayRes, int trackFilesArrayRes) {
		// An unknown token makes trackTypeOf throw IllegalArgumentException rather than return
		// false.
		for (String type : context.getResources().getStringArray(trackTypesArrayRes)) {
			if (trackTypeOf(type) == AudioItem.TrackType.FEED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Parses a track-type token (asset, file, stream, feed) of the *_track_types arrays.
	 */
	static AudioItem.TrackType trackTypeOf(String token) {
		// Locale.ROOT keeps the upper-casing the same whatever the device language, and trim lets
		// " feed " parse as FEED. An unknown token throws IllegalArgumentException from valueOf.
		return AudioItem.TrackType.valueOf(token.trim().toUpperCase(Locale.ROOT));
	}

	private int[] currentOrder() {
		// The stored shuffle order is used only while it covers every item. A length mismatch, for
		// example after items were added without reshuffling, falls back to list order.
		if (this.shuffleMode == ShuffleMode.SHUFFLE && this.playOrder.length == this.items.size()) {
			return this.playOrder;
		}
		int[] order = new int[this.items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		return order;
	}

	/**
	 * A linear search for currentIndex in the order; -1 when currentIndex is -1 or not present.
	 */
	private int positionInOrder(int[] order) {
		for (int i = 0; i < order.length; i++) {
			if (order[i] == this.currentIndex) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * JSONObject.put with a null value removes the key, so null fields are absent from the file
	 * and text reads them back as null. name() is called on repeatMode, shuffleMode and
	 * playbackState, so those must be non-null when saving.
	 */
	private JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("playlistId", this.playlistId);
		json.put("playlistName", this.playlistName);
		json.put("assetsFolder", this.assetsFolder);
		json.put("ownerClassName", this.ownerClassName);
		json.put("source", (this.source != null) ? this.source.name() : null);
		json.put("repeatMode", this.repeatMode.name());
		json.put("shuffleMode", this.shuffleMode.name());
		json.put("playbackState", this.playbackState.name());
		json.put("sourceFile", this.sourceFile);
		json.put("baseUrl", this.baseUrl);
		json.put("extension", this.extension);
		json.put("trackIndex", this.trackIndex);
		json.put("trackPosition", this.trackPosition);
		json.put("count", this.count);
		json.put("mirror", this.mirror);
		json.put("aboutMeExtension", this.aboutMeExtension);
		json.put("aboutMeBaseUrl", this.aboutMeBaseUrl);
		json.put("lyricsBaseUrl", this.lyricsBaseUrl);
		json.put("author", this.author);
		json.put("description", this.description);
		json.put("basePath", this.basePath);
		json.put("imagePath", this.imagePath);
		json.put("version", this.version);
		json.put("language", this.language);
		json.put("path", this.path);
		json.put("artist", this.artist);
		json.put("imageUrl", this.imageUrl);
		json.put("downloadResultListener", this.downloadResultListener);
		json.put("category", this.category);
		json.put("coverArt", this.coverArt);
		json.put("currentIndex", this.currentIndex);
		JSONArray order = new JSONArray();
		// playOrder is saved as it is, even when its length no longer matches items, so a reload
		// behaves the same way.
		for (int index : this.playOrder) {
			order.put(index);
		}
		json.put("playOrder", order);
		JSONArray tracks = new JSONArray();
		for (AudioItem item : this.items) {
			JSONObject track = new JSONObject();
			track.put("uri", item.uri);
			track.put("title", item.title);
			track.put("description", item.description);
			track.put("album", item.album);
			track.put("artist", item.artist);
			track.put("year", item.year);
			track.put("trackType", (item.trackType != null) ? item.trackType.name() : null);
			tracks.put(track);
		}
		json.put("items", tracks);
		return json;
	}

	/**
	 * The inverse of toJson. The three modes, the int fields, items and playOrder are required,
	 * and a missing one throws JSONException. An unknown enum name throws
	 * IllegalArgumentException, which readFile also catches.
	 */
	private static Playlist fromJson(JSONObject json) throws JSONException {
		Playlist list = new Playlist();
		list.playlistId = text(json, "playlistId");
		list.playlistName = text(json, "playlistName");
		list.assetsFolder = text(json, "assetsFolder");
		list.ownerClassName = text(json, "ownerClassName");
		String source = text(json, "source");
		list.source = (source != null) ? PlaylistSource.valueOf(source) : null;
		list.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		list.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		list.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
		list.sourceFile = text(json, "sourceFile");
		list.baseUrl = text(json, "baseUrl");
		list.extension = text(json, "extension");
		list.trackIndex = json.getInt("trackIndex");
		list.trackPosition = json.getInt("trackPosition");
		list.count = json.getInt("count");
		list.mirror = text(json, "mirror");
		list.aboutMeExtension = text(json, "aboutMeExtension");
		list.aboutMeBaseUrl = text(json, "aboutMeBaseUrl");
		list.lyricsBaseUrl = text(json, "lyricsBaseUrl");
		list.author = text(json, "author");
		list.description = text(json, "description");
		list.basePath = text(json, "basePath");
		list.imagePath = text(json, "imagePath");
		list.version = text(json, "version");
		list.language = text(json, "language");
		list.path = text(json, "path");
		list.artist = text(json, "artist");
		list.imageUrl = text(json, "imageUrl");
		list.downloadResultListener = text(json, "downloadResultListener");
		list.category = text(json, "category");
		list.coverArt = text(json, "coverArt");
		JSONArray tracks = json.getJSONArray("items");
		for (int i = 0; i < tracks.length(); i++) {
			JSONObject track = tracks.getJSONObject(i);
			String type = text(track, "trackType");
			// The constructor takes uri, title, description and type. album, artist and year are
			// set afterwards as fields.
			AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"),
					text(track, "description"), (type != null) ? AudioItem.TrackType.valueOf(type) : null);
			item.album = text(track, "album");
			item.artist = text(track, "artist");
			item.year = text(track, "year");
			list.items.add(item);
		}
		JSONArray order = json.getJSONArray("playOrder");
		list.playOrder = new int[order.length()];
		for (int i = 0; i < order.length(); i++) {
			list.playOrder[i] = order.getInt(i);
		}
		// Restored as stored, not through setCurrentIndex, so an out-of-range value makes
		// getCurrentItem return null.
		list.currentIndex = json.getInt("currentIndex");
		return list;
	}

	/** A string value, or null when the key is absent (put(key, null) leaves it out). */
	private static String text(JSONObject json, String key) throws JSONException {
		return json.isNull(key) ? null : json.getString(key);
	}

	/**
	 * Builds a Playlist: on the screen side from the four resource arrays (no network), on the
	 * playlist manager's worker thread with withTrackData, which fetches the feeds among the tracks
	 * and adds their enclosures. A feed's channel fills the metadata fields that have an RSS
	 * counterpart: playlistName (title), description, author and artist (itunes:author, else
	 * author), language, category (category, else itunes:category), imageUrl and imagePath (image
	 * url, else itunes:image), coverArt (itunes:image, else image url) and version (the rss
	 * version). cancelExpanding may be called from any thread.
	 */
	public static class PlaylistExpander {

		/**
		 * Feed elements are matched by this namespace URI, so the prefix a feed uses does not
		 * matter. This needs FEATURE_PROCESS_NAMESPACES, which addFeed sets.
		 */
		private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";

		/** Key of the list ("AudioX/playlist_N"); also its name when playlistName is not set. */
		public String playlistId;
		public String playlistName;
		public String ownerClassName;
		public String assetsFolder;
		public PlaylistSource source;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;

		public String sourceFile, baseUrl, extension;
		public int trackIndex, trackPosition, count;
		public String mirror, aboutMeExtension, aboutMeBaseUrl, lyricsBaseUrl;
		public String author, description, basePath, imagePath, version, language;
		public String path, artist, imageUrl, downloadResultListener, category, coverArt;

		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Moves PENDING, then LOADING, then DONE or FAILED, or to CANCELLED from any state. It is
		 * volatile because cancelExpanding writes it from another thread while the worker reads
		 * it.
		 */
		private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
		/** The feed being fetched, so that cancelExpanding can break off the transfer. */
		private volatile HttpURLConnection connection;

		/**
		 * An empty builder.
		 */
		public PlaylistExpander(Context context) {
		}

		/**
		 * A builder for an existing list.
		 */
		public PlaylistExpander(String playlistId, String playlistName) {
			this.playlistId = playlistId;
			this.playlistName = playlistName;
		}

		/**
		 * Adds the tracks of the four parallel string-arrays as they are; feeds are not fetched.
		 */
		public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			// The arrays are indexed in parallel by the files array, so a shorter titles,
			// descriptions or types array throws ArrayIndexOutOfBoundsException. Feeds stay single
			// FEED tracks, and the state is not changed.
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesRes);
			String[] titles = res.getStringArray(titlesRes);
			String[] descriptions = res.getStringArray(descriptionsRes);
			String[] types = res.getStringArray(typesRes);
			for (int i = 0; i < files.length; i++) {
				this.items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypeOf(types[i])));
			}
			return this;
		}

		/**
		 * Adds the tracks of the four parallel arrays, fetching each feed among them over HTTP and
		 * adding its enclosures as file tracks. Blocks: call it on a worker thread. A feed that
		 * cannot be fetched or parsed fails the expansion (getPlaylist then returns null); a cancel
		 * stops it early.
		 */
		public PlaylistExpander withTrackData(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// Only a builder still PENDING expands. A second call, or one after a cancel, returns
			// at once with nothing added.
			if (!moveState(PlaylistLoader.LoadState.PENDING, PlaylistLoader.LoadState.LOADING)) {
				return this;
			}
			try {
				// The check before each track stops adding once cancelled; addFeed also checks
				// while parsing.
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					AudioItem.TrackType type = trackTypeOf(trackTypes[i]);
					if (type == AudioItem.TrackType.FEED) {
						addFeed(files[i]);
					} else {
						this.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
				// After a cancel the state is no longer LOADING, so it stays CANCELLED.
				moveState(PlaylistLoader.LoadState.LOADING, PlaylistLoader.LoadState.DONE);
			} catch (IOException | XmlPullParserException | RuntimeException e) {
				// A transfer broken off by cancelExpanding may also end in a RuntimeException of
				// HttpURLConnection; after a cancel no failure is recorded.
				if (moveState(PlaylistLoader.LoadState.LOADING, PlaylistLoader.LoadState.FAILED)) {
					e.printStackTrace();
				}
			}
			return this;
		}

		/**
		 * The built list (with no tracks if none were added), or null when the expansion failed.
		 */
		public Playlist getPlaylist() {
			// A cancelled expansion still yields a list of the tracks gathered so far; only FAILED
			// gives null.
			if (this.state == PlaylistLoader.LoadState.FAILED) {
				return null;
			}
			Playlist list = new Playlist();
			list.playlistId = this.playlistId;
			// A builder with id AudioX/playlist_2 and no name gives a list named
			// AudioX/playlist_2. After a feed, the channel title set by addFeed is used instead.
			list.playlistName = (this.playlistName != null) ? this.playlistName : this.playlistId;
			list.assetsFolder = this.assetsFolder;
			list.ownerClassName = this.ownerClassName;
			list.source = this.source;
			// Null modes leave the Playlist defaults OFF and SEQUENTIAL.
			if (this.shuffleMode != null) {
				list.shuffleMode = this.shuffleMode;
			}
			if (this.repeatMode != null) {
				list.repeatMode = this.repeatMode;
			}
			list.sourceFile = this.sourceFile;
			list.baseUrl = this.baseUrl;
			list.extension = this.extension;
			list.trackIndex = this.trackIndex;
			list.trackPosition = this.trackPosition;
			list.count = this.count;
			list.mirror = this.mirror;
			list.aboutMeExtension = this.aboutMeExtension;
			list.aboutMeBaseUrl = this.aboutMeBaseUrl;
			list.lyricsBaseUrl = this.lyricsBaseUrl;
			list.author = this.author;
			list.description = this.description;
			list.basePath = this.basePath;
			list.imagePath = this.imagePath;
			list.version = this.version;
			list.language = this.language;
			list.path = this.path;
			list.artist = this.artist;
			list.imageUrl = this.imageUrl;
			list.downloadResultListener = this.downloadResultListener;
			list.category = this.category;
			list.coverArt = this.coverArt;
			// The AudioItem objects are shared, not copied, so a later change to an item shows in
			// both.
			list.items.addAll(this.items);
			// Builds the play order from the items just added. With currentIndex still -1, a
			// SHUFFLE list's first advance lands on a random track.
			list.shuffle();
			return list;
		}

		/** Not started yet. */
		public boolean isPending() {
			return this.state == PlaylistLoader.LoadState.PENDING;
		}

		/** Has begun: running, finished, failed or cancelled. */
		public boolean isStarted() {
			return this.state != PlaylistLoader.LoadState.PENDING;
		}

		/** Expanding now. */
		public boolean isRunning() {
			return this.state == PlaylistLoader.LoadState.LOADING;
		}

		/** Has finished, with or without success. */
		public boolean isDone() {
			// CANCELLED counts as neither done nor running.
			return this.state == PlaylistLoader.LoadState.DONE || this.state == PlaylistLoader.LoadState.FAILED;
		}

		public boolean isCancelled() {
			return this.state == PlaylistLoader.LoadState.CANCELLED;
		}

		/**
		 * Stops a running expansion: the feed transfer is broken off and no further track is added.
		 */
		public void cancelExpanding() {
			// Uses the same lock as moveState, so a LOADING-to-DONE or LOADING-to-FAILED move that
			// read the old state cannot overwrite the cancel.
			synchronized (this) {
				this.state = PlaylistLoader.LoadState.CANCELLED;
			}
			// Read once into a local because addFeed may clear the field at the same time.
			// Disconnecting makes a blocked connect or read fail, which withTrackData's catch
			// absorbs.
			HttpURLConnection current = this.connection;
			if (current != null) {
				current.disconnect();
			}
		}

		/**
		 * A compare-and-set: the move happens only from the expected state, which is how a cancel
		 * wins over completion or failure.
		 */
		private synchronized boolean moveState(PlaylistLoader.LoadState from, PlaylistLoader.LoadState to) {
			if (this.state != from) {
				return false;
			}
			this.state = to;
			return true;
		}

		private void addFeed(String url) throws IOException, XmlPullParserException {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			// Published before connecting so that cancelExpanding can reach it.
			this.connection = conn;
			try {
				// A cancel while connecting cannot break off the connection yet, so it is checked
				// once the connection stands.
				conn.connect();
				if (isCancelled()) {
					return;
				}
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
				}
				InputStream in = conn.getInputStream();
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				// A null encoding lets the parser take it from the XML declaration.
				parser.setInput(in, null);
				String imageUrl = null;
				String itunesImage = null;
				String channelAuthor = null;
				String itunesAuthor = null;
				// The cancel check on every event ends parsing promptly; tracks already added
				// stay.
				while (parser.next() != XmlPullParser.END_DOCUMENT && !isCancelled()) {
					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}
					String name = parser.getName();
					boolean itunes = ITUNES_NAMESPACE.equals(parser.getNamespace());
					// Depth 1 is the root element and depth 3 the children of channel, for example
					// rss > channel > title. Item and image children at depth 4 are consumed by
					// addFeedItem and readImageUrl.
					if (parser.getDepth() == 1 && "rss".equals(name)) {
						this.version = parser.getAttributeValue(null, "version");
					} else if (parser.getDepth() != 3) {
						continue;
					} else if ("item".equals(name)) {
						addFeedItem(parser);
					} else if (itunes && "author".equals(name)) {
						itunesAuthor = parser.nextText();
					} else if (itunes && "image".equals(name)) {
						itunesImage = parser.getAttributeValue(null, "href");
					} else if (itunes && "category".equals(name)) {
						// itunes:category fills category only when nothing has set it yet, while a
						// plain category always overwrites it. The plain element therefore wins
						// whatever order the two come in.
						if (this.category == null || this.category.isEmpty()) {
							this.category = parser.getAttributeValue(null, "text");
						}
					} else if (itunes) {
						// Other itunes elements, such as itunes:summary, are skipped so they are
						// not taken for the plain elements of the same name below.
						continue;
					} else if ("title".equals(name)) {
						// The channel title replaces any name set on the builder.
						this.playlistName = parser.nextText();
					} else if ("description".equals(name)) {
						this.description = parser.nextText();
					} else if ("language".equals(name)) {
						this.language = parser.nextText();
					} else if ("author".equals(name)) {
						channelAuthor = parser.nextText();
					} else if ("category".equals(name)) {
						this.category = parser.nextText();
					} else if ("image".equals(name)) {
						imageUrl = readImageUrl(parser);
					}
				}
				// itunes:author wins over author: author A with itunes:author B sets author and
				// artist to B. With neither, the builder's values stay.
				String feedAuthor = (itunesAuthor != null) ? itunesAuthor : channelAuthor;
				if (feedAuthor != null) {
					this.author = feedAuthor;
					this.artist = feedAuthor;
				}
				if (imageUrl != null || itunesImage != null) {
					this.imageUrl = (imageUrl != null) ? imageUrl : itunesImage;
					this.imagePath = this.imageUrl;
					this.coverArt = (itunesImage != null) ? itunesImage : imageUrl;
				}
			} finally {
				// Cleared before disconnecting so that a later cancelExpanding finds no connection
				// to touch.
				this.connection = null;
				conn.disconnect();
			}
		}

		/**
		 * Reads one <item> (the parser is on its start tag) and adds its enclosure as a file track.
		 */
		private void addFeedItem(XmlPullParser parser) throws IOException, XmlPullParserException {
			// The depth of <item>. The loop stops at its matching end tag, so nested end tags do
			// not end it early.
			int depth = parser.getDepth();
			String title = null;
			String text = null;
			String enclosure = null;
			while (parser.next() != XmlPullParser.END_DOCUMENT
					&& !(parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
				if (parser.getEventType() != XmlPullParser.START_TAG || parser.getDepth() != depth + 1
						|| !"".equals(parser.getNamespace())) {
					continue;
				}
				if ("title".equals(parser.getName())) {
					title = parser.nextText();
				} else if ("description".equals(parser.getName())) {
					text = parser.nextText();
				} else if ("enclosure".equals(parser.getName())) {
					enclosure = parser.getAttributeValue(null, "url");
				}
			}
			// Items without an enclosure url are dropped; title and description may be null.
			if (enclosure != null && enclosure.length() > 0) {
				this.items.add(new AudioItem(enclosure, title, text, AudioItem.TrackType.FILE));
			}
		}

		/**
		 * Reads the url of the channel's <image> (the parser is on its start tag).
		 */
		private static String readImageUrl(XmlPullParser parser) throws IOException, XmlPullParserException {
			int depth = parser.getDepth();
			String url = null;
			while (parser.next() != XmlPullParser.END_DOCUMENT
					&& !(parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
				// Any url element inside the image is taken, and the last one wins.
				if (parser.getEventType() == XmlPullParser.START_TAG && "url".equals(parser.getName())) {
					url = parser.nextText();
				}
			}
			return url;
		}
	}

	/**
	 * Reads a playlist from, or writes one to, a JSON file in the app's files dir. The state can be
	 * set to CANCELLED from another thread; a read then stops early.
	 */
	public static class PlaylistLoader {

		public enum LoadState {
			PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED
		}

		/**
		 * Written by readFile and writeFile on the thread doing the I/O and set to CANCELLED by
		 * other threads. It is volatile so the read loop sees the change.
		 */
		public volatile LoadState loadState = LoadState.PENDING;
		/** When the file was last written, in ms since the epoch. */
		public long lastModifiedMillis;

		/**
		 * Replaced only by a complete read that was not cancelled.
		 */
		private Playlist playlist;

		/**
		 * A loader for reading.
		 */
		public PlaylistLoader() {
		}

		/**
		 * A loader for saving the given list.
		 */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads and parses the file. FileNotFoundException when there is none; any other read or
		 * parse error is an IOException.
		 */
		public void readFile(Context context, String fileName) throws IOException {
			// A loader cancelled before starting reads nothing and keeps its state.
			if (isCancelled()) {
				return;
			}
			this.loadState = LoadState.LOADING;
			// openFileInput throws FileNotFoundException when the file does not exist. The catch
			// below sets FAILED and rethrows it unchanged.
			try (FileInputStream in = context.openFileInput(fileName)) {
				this.lastModifiedMillis = context.getFileStreamPath(fileName).lastModified();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					// A cancel during the read returns without error, leaving the state CANCELLED
					// and playlist unchanged.
					if (isCancelled()) {
						return;
					}
					bytes.write(buffer, 0, count);
				}
				// Decoded as UTF-8, matching the encoding writeFile uses.
				Playlist read = fromJson(new JSONObject(bytes.toString("UTF-8")));
				// A cancel that arrived during parsing discards the parsed list.
				if (!isCancelled()) {
					this.playlist = read;
					this.loadState = LoadState.DONE;
				}
			} catch (IOException | JSONException | IllegalArgumentException e) {
				// A cancel keeps its CANCELLED state even when the read then fails.
				if (!isCancelled()) {
					this.loadState = LoadState.FAILED;
				}
				throw (e instanceof IOException) ? (IOException) e : new IOException("bad playlist file " + fileName, e);
			}
		}

		/**
		 * The list readFile read (or the list given for saving); null if none.
		 */
		public Playlist getPlaylist(Context context) {
			return this.playlist;
		}

		/**
		 * Writes the list as JSON, replacing the file.
		 */
		public void writeFile(Context context, String fileName) throws IOException {
			// Does not check for a cancel and sets SAVING over any state, CANCELLED included.
			this.loadState = LoadState.SAVING;
			// MODE_PRIVATE rewrites the file from the start, so an error part way leaves only what
			// was written before it.
			try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				// The whole JSON text is built in memory and written in one call.
				out.write(this.playlist.toJson().toString().getBytes("UTF-8"));
			} catch (IOException | JSONException e) {
				this.loadState = LoadState.FAILED;
				throw (e instanceof IOException) ? (IOException) e : new IOException("cannot write " + fileName, e);
			}
			// Updated only after a successful write.
			this.lastModifiedMillis = context.getFileStreamPath(fileName).lastModified();
			this.loadState = LoadState.DONE;
		}

		/** Not started yet. */
		public boolean isPending() {
			return this.loadState == LoadState.PENDING;
		}

		/** Has begun: reading, writing, finished, failed or cancelled. */
		public boolean isStarted() {
			return this.loadState != LoadState.PENDING;
		}

		/** Reading or writing now. */
		public boolean isRunning() {
			return this.loadState == LoadState.LOADING || this.loadState == LoadState.SAVING;
		}

		/** Writing now. */
		public boolean isSaving() {
			return this.loadState == LoadState.SAVING;
		}

		/** Not finished yet: pending, reading or writing. */
		public boolean isBusy() {
			// A cancelled loader is neither busy nor failed.
			return isPending() || isRunning();
		}

		public boolean isCancelled() {
			return this.loadState == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return this.loadState == LoadState.FAILED;
		}
	}
}
