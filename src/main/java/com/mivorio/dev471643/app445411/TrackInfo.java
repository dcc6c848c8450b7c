package com.mivorio.dev471643.app445411;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** A track file's tags; a tag the file lacks, or every tag of a file that can't be read, is null. */
public final class TrackInfo {

    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    private TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The tags of retriever's source (none when setDataSource threw: not readable); releases it. */
    static TrackInfo read(MediaMetadataRetriever retriever, boolean readable) {
        try {
            if (!readable) {
                return new TrackInfo(null, null, null, null);
            }
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // released anyway
            }
        }
    }
}
