package com.mivorio.dev471643.app445411;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist: where it is, what kind of source it is, and its texts. */
public class AudioItem implements Parcelable {

	/**
	 * The kind of a track. The screens' {@code R.array.*_track_types} hold these codes as numeric strings,
	 * index-parallel to the track files:
	 * "0" a bundled asset (the file is a path under the playlist's asset folder),
	 * "1" a remote file (an http url that can be downloaded and cached),
	 * "2" a live stream (an http url with SHOUTCAST status),
	 * "3" an expandable feed (an RSS 2.0 url whose items become remote-file tracks).
	 */
	public enum Source {
		ASSET("0"), REMOTE_FILE("1"), LIVE_STREAM("2"), FEED("3");

		public final String code;

		Source(String code) {
			this.code = code;
		}

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/** The kind for a track type code; an unknown code counts as a remote file. */
		static Source fromCode(String code) {
			for (Source source : values()) {
				if (source.code.equals(code != null ? code.trim() : null)) {
					return source;
				}
			}
			return REMOTE_FILE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, "", "", Source.REMOTE_FILE, null, null, null);

	public final String uri;
	public final String title;
	public final String description;
	public final Source source;
	public final String artist;
	public final String album;
	public final String year;

	public AudioItem(String uri, String title, String description, Source source, String artist, String album,
			String year) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/** A non-null item that is the same as no real item: stands for "no current track". */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	/** The same track: the same location, kind and title. */
	public boolean isSameAs(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri) && source == other.source
				&& TextUtils.equals(title, other.title);
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	/** A remote file, which can be downloaded into the cache. */
	public boolean isCacheable() {
		return source == Source.REMOTE_FILE;
	}

	/** A track with a web location, which shared text may show. */
	public boolean isShareable() {
		return source != Source.ASSET;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(source.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()),
					in.readString(), in.readString(), in.readString());
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
