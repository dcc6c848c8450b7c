package com.mivorio.dev471643.app445411;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A playlist: its tracks, a cursor over them in sequential or shuffled order, and its identity (the id of the
 * screen that owns it and the playlist's key name). Built by {@link PlaylistExpander}, saved and loaded by
 * {@link PlaylistLoader}.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/** How feed entries are expanded: AUTOMATIC, when the tracks are added. */
	public enum ExpandMode {
		AUTOMATIC
	}

	/** Why the cursor moves on: a user's MANUAL skip, or AUTOMATIC at the end of a track. */
	public enum AdvanceReason {
		MANUAL, AUTOMATIC
	}

	private static final Random RANDOM = new Random();

	/** The owner's id: the class name of the screen that shows this playlist. */
	public String id;
	/** The playlist's key, "AudioNNNNN/playlist_...". */
	public String name;
	/** The asset folder of bundled tracks: the key's part before its last '/'. */
	public String folder;
	public String author;
	public String description;
	public String imageUrl;
	public String category;
	public String link;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items;
	private volatile int currentIndex = -1;
	/** The shuffled play order (track indices), made by shuffle(). */
	private int[] order;

	Playlist(String id, String name, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		int slash = name != null ? name.lastIndexOf('/') : -1;
		this.folder = slash > 0 ? name.substring(0, slash) : "";
		this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
	}

	/** True when a track type in the arrays names a feed, so the playlist needs expanding. */
	public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(trackTypesResId);
		String[] files = res.getStringArray(trackFilesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Source.fromCode(types[i]) == AudioItem.Source.FEED && !TextUtils.isEmpty(files[i])) {
				return true;
			}
		}
		return false;
	}

	/** Called before a screen compares its list with the service's; the model holds no shared state to renew. */
	public static void refresh() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public String getUrl(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.areSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/** A new random play order, starting with the current track when there is one. */
	public void shuffle() {
		int[] shuffled = new int[items.size()];
		for (int i = 0; i < shuffled.length; i++) {
			shuffled[i] = i;
		}
		for (int i = shuffled.length - 1; i > 0; i--) {
			swap(shuffled, i, RANDOM.nextInt(i + 1));
		}
		int current = currentIndex;
		if (current != -1) {
			swap(shuffled, 0, positionIn(shuffled, current));
		}
		order = shuffled;
	}

	/**
	 * Moves the cursor to the next track of the play order. ONE_TRACK keeps the track when it ended
	 * (AUTOMATIC). Past the last track the cursor wraps under ALL_TRACKS, else it becomes -1.
	 */
	public void advance(AdvanceReason reason) {
		int n = items.size();
		int current = currentIndex;
		if (n == 0 || (current != -1 && repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.AUTOMATIC)) {
			return;
		}
		int[] playOrder = playOrder();
		int position = current == -1 ? 0 : positionIn(playOrder, current) + 1;
		if (position >= n) {
			position = repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
		}
		currentIndex = position == -1 ? -1 : trackAt(playOrder, position);
	}

	/** Moves the cursor back in the play order; at the first track it wraps under ALL_TRACKS, else stays. */
	public void previous() {
		int n = items.size();
		if (n == 0) {
			return;
		}
		int[] playOrder = playOrder();
		int current = currentIndex;
		int position = current == -1 ? n - 1 : positionIn(playOrder, current) - 1;
		if (position < 0) {
			position = repeatMode == RepeatMode.ALL_TRACKS ? n - 1 : 0;
		}
		currentIndex = trackAt(playOrder, position);
	}

	/** The same list: the same owner id and key, whatever its tracks (expansion keeps both). */
	public boolean isSameAs(Playlist other) {
		return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(name, other.name);
	}

	/** The very same playlist object. */
	public boolean matches(Playlist other) {
		return this == other;
	}

	/** The same tracks in the same shuffled play order. */
	public boolean hasSameOrder(Playlist other) {
		if (other == this) {
			return true;
		}
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int p = 0; p < size(); p++) {
			if (!items.get(trackAt(order, p)).isSameAs(other.items.get(trackAt(other.order, p)))) {
				return false;
			}
		}
		return true;
	}

	/** The order the cursor follows: null for the natural order. */
	private int[] playOrder() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return null;
		}
		if (order == null || order.length != items.size()) {
			shuffle();
		}
		return order;
	}

	private static int trackAt(int[] playOrder, int position) {
		return playOrder != null ? playOrder[position] : position;
	}

	private static int positionIn(int[] playOrder, int track) {
		if (playOrder == null) {
			return track;
		}
		for (int p = 0; p < playOrder.length; p++) {
			if (playOrder[p] == track) {
				return p;
			}
		}
		return -1;
	}

	private static void swap(int[] values, int i, int j) {
		int value = values[i];
		values[i] = values[j];
		values[j] = value;
	}

	/**
	 * Builds a playlist from index-parallel track arrays (files, titles, descriptions, type codes, see
	 * {@link AudioItem.Source}). A feed entry is fetched over HTTP and replaced by its items, so adding tracks
	 * that hold feeds belongs on a worker thread; it can be cancelled from another thread.
	 */
	public static class PlaylistExpander {
		public String id;
		public String name;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String author;
		public String description;
		public String imageUrl;
		public String category;
		public String link;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile boolean cancelled;
		private volatile boolean started;
		private volatile boolean finished;
		private volatile boolean failed;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int trackTypesResId) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			started = true;
			try {
				for (int i = 0; i < files.length && !cancelled && !failed; i++) {
					AudioItem.Source source = AudioItem.Source.fromCode(element(trackTypes, i));
					if (source == AudioItem.Source.FEED) {
						expandFeed(files[i]);
					} else {
						items.add(new AudioItem(files[i], element(titles, i), element(descriptions, i), source, null,
								null, null));
					}
				}
			} finally {
				finished = true;
			}
			return this;
		}

		/** The playlist, or null when a feed could not be expanded or the expansion was cancelled. */
		public Playlist build() {
			if (failed || cancelled) {
				return null;
			}
			Playlist playlist = new Playlist(id, name, items);
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.author = author;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.category = category;
			playlist.link = link;
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** Made, and no tracks added yet. */
		public boolean isPending() {
			return !started && !cancelled;
		}

		public boolean isRunning() {
			return started && !finished;
		}

		private static String element(String[] values, int i) {
			return values != null && i < values.length ? values[i] : null;
		}

		/** Fetches an RSS 2.0 feed and adds its items (enclosures) as remote files; copies its channel data. */
		private void expandFeed(String feedUrl) {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(feedUrl).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
				}
				InputStream in = connection.getInputStream();
				try {
					XmlPullParser parser = Xml.newPullParser();
					parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
					parser.setInput(in, null);
					parseFeed(parser);
				} finally {
					in.close();
				}
			} catch (IOException | XmlPullParserException | RuntimeException e) {
				e.printStackTrace();
				failed = true;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		private void parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
			String album = null;
			String channelAuthor = null;
			boolean inItem = false;
			boolean inImage = false;
			String title = null, text = null, uri = null, artist = null, date = null;
			List<String[]> feedItems = new ArrayList<String[]>();
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
					event = parser.next()) {
				String tag = parser.getName();
				if (event == XmlPullParser.END_TAG) {
					if ("item".equals(tag)) {
						inItem = false;
						if (uri != null) {
							feedItems.add(new String[] { uri, title, text, artist, date });
						}
					} else if ("image".equals(tag)) {
						inImage = false;
					}
				} else if (event != XmlPullParser.START_TAG) {
					continue;
				} else if ("item".equals(tag)) {
					inItem = true;
					title = text = uri = artist = date = null;
				} else if (inItem) {
					if ("title".equals(tag)) {
						title = parser.nextText();
					} else if ("description".equals(tag)) {
						text = parser.nextText();
					} else if ("enclosure".equals(tag)) {
						uri = parser.getAttributeValue(null, "url");
					} else if ("itunes:author".equals(tag)) {
						artist = parser.nextText();
					} else if ("pubDate".equals(tag)) {
						date = parser.nextText();
					}
				} else if (inImage) {
					if ("url".equals(tag)) {
						imageUrl = parser.nextText();
					}
				} else if ("image".equals(tag)) {
					inImage = true;
				} else if ("title".equals(tag)) {
					album = parser.nextText();
				} else if ("link".equals(tag)) {
					link = parser.nextText();
				} else if ("description".equals(tag)) {
					description = parser.nextText();
				} else if ("itunes:author".equals(tag)) {
					author = channelAuthor = parser.nextText();
				} else if ("category".equals(tag)) {
					category = parser.nextText();
				} else if ("itunes:image".equals(tag)) {
					imageUrl = parser.getAttributeValue(null, "href");
				} else if ("itunes:category".equals(tag) && category == null) {
					category = parser.getAttributeValue(null, "text");
				}
			}
			for (String[] item : feedItems) {
				items.add(new AudioItem(item[0], item[1], item[2], AudioItem.Source.REMOTE_FILE,
						item[3] != null ? item[3] : channelAuthor, album, yearOf(item[4])));
			}
		}

		private static String yearOf(String date) {
			Matcher matcher = Pattern.compile("\\b(\\d{4})\\b").matcher(date != null ? date : "");
			return matcher.find() ? matcher.group(1) : null;
		}
	}

	/**
	 * Saves a playlist to an app-private file, and loads it back in two steps: load() reads only the time it was
	 * saved, so a caller can judge its age, then toPlaylist() reads the rest. Setting {@link #state} to CANCELLED
	 * from another thread stops a load.
	 */
	public static class PlaylistLoader {
		public enum LoadState {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		private static final Charset UTF8 = Charset.forName("UTF-8");

		public volatile LoadState state = LoadState.PENDING;
		/** When the file was saved, in ms since the epoch. */
		public long timestamp;

		private final Playlist playlist;
		private String filename;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		}

		/** Reads the saved time. A missing file raises FileNotFoundException. */
		public void load(Context context, String filename) throws IOException {
			this.filename = filename;
			if (!begin()) {
				return;
			}
			BufferedReader reader = reader(context);
			try {
				String header = reader.readLine();
				if (header == null) {
					throw new IOException("Empty playlist file " + filename);
				}
				timestamp = new JSONObject(header).getLong("timestamp");
			} catch (IOException | JSONException e) {
				throw fail(e);
			} finally {
				reader.close();
			}
		}

		/** Reads the playlist after load(); null when cancelled. */
		public Playlist toPlaylist(Context context) throws IOException {
			if (!begin()) {
				return null;
			}
			BufferedReader reader = reader(context);
			try {
				reader.readLine();
				String body = reader.readLine();
				if (body == null) {
					throw new IOException("No playlist in " + filename);
				}
				JSONObject json = new JSONObject(body);
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < array.length(); i++) {
					if (isCancelled()) {
						return null;
					}
					JSONObject item = array.getJSONObject(i);
					items.add(new AudioItem(string(item, "uri"), string(item, "title"), string(item, "description"),
							AudioItem.Source.valueOf(item.getString("source")), string(item, "artist"),
							string(item, "album"), string(item, "year")));
				}
				Playlist loaded = new Playlist(string(json, "id"), string(json, "name"), items);
				loaded.folder = string(json, "folder");
				loaded.author = string(json, "author");
				loaded.description = string(json, "description");
				loaded.imageUrl = string(json, "imageUrl");
				loaded.category = string(json, "category");
				loaded.link = string(json, "link");
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
				loaded.setCurrentIndex(json.getInt("currentIndex"));
				JSONArray order = json.optJSONArray("order");
				if (order != null && order.length() == items.size()) {
					loaded.order = new int[order.length()];
					for (int i = 0; i < order.length(); i++) {
						loaded.order[i] = order.getInt(i);
					}
				}
				end(LoadState.DONE);
				return isCancelled() ? null : loaded;
			} catch (IOException | JSONException | IllegalArgumentException e) {
				throw fail(e);
			} finally {
				reader.close();
			}
		}

		/** Writes the saved time on the first line and the playlist on the second. */
		public void save(Context context, String filename) throws IOException {
			this.filename = filename;
			begin();
			try {
				JSONObject json = new JSONObject();
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("folder", playlist.folder);
				json.put("author", playlist.author);
				json.put("description", playlist.description);
				json.put("imageUrl", playlist.imageUrl);
				json.put("category", playlist.category);
				json.put("link", playlist.link);
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("playerState", playlist.playerState.name());
				json.put("currentIndex", playlist.currentIndex);
				int[] order = playlist.order;
				if (order != null) {
					JSONArray array = new JSONArray();
					for (int track : order) {
						array.put(track);
					}
					json.put("order", array);
				}
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items) {
					items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("source", item.source.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				json.put("items", items);
				long now = System.currentTimeMillis();
				String text = new JSONObject().put("timestamp", now) + "\n" + json + "\n";
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(text.getBytes(UTF8));
				} finally {
					out.close();
				}
				timestamp = now;
				end(LoadState.DONE);
			} catch (IOException | JSONException e) {
				throw fail(e);
			}
		}

		private BufferedReader reader(Context context) throws IOException {
			try {
				return new BufferedReader(new InputStreamReader(context.openFileInput(filename), UTF8));
			} catch (IOException e) {
				throw fail(e);
			}
		}

		/** Marks the work started; false when it was cancelled first. */
		private boolean begin() {
			if (isCancelled()) {
				return false;
			}
			state = LoadState.RUNNING;
			return true;
		}

		private void end(LoadState end) {
			if (!isCancelled()) {
				state = end;
			}
		}

		private IOException fail(Exception e) {
			end(LoadState.FAILED);
			return e instanceof IOException ? (IOException) e : new IOException(e.getMessage(), e);
		}

		private static String string(JSONObject json, String key) {
			return json.isNull(key) ? null : json.optString(key);
		}
	}
}
