package com.mivorio.dev471643.app445411;

import android.text.Html;

/**
 * A live stream's status as its SHOUTCAST v1 server reports it on /7.html:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public final class TrackInfo2 {

    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero while the stream's source is on the air. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String streamTitle;

    private TrackInfo2(int currentListeners, int status, int peakListeners, int maxListeners,
                       int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /** The one "no info" instance; the screens tell it by identity. */
    public static TrackInfo2 empty() {
        return EMPTY;
    }

    /** The song on the air, "" when the server names none. */
    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Reads a /7.html page. The song title is the rest of the line, commas and all; a page that is
     * not a status line gives the empty instance.
     */
    @SuppressWarnings("deprecation")
    static TrackInfo2 parse(String page) {
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        return new TrackInfo2(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields[6].trim());
    }
}
