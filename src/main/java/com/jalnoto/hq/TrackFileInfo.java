/*
 * Carries the album, artist and year from a finished tag read to the Callback's handleResult, with
 * the year converted once by parseYear.
 */
package com.jalnoto.hq;

/**
 * Album, artist and year of an audio file, with the year as a number (-1 when unknown). Handed to
 * TrackInfoTask.Callback.handleResult; empty() is the shared "no info" value, compared by
 * identity.
 */
public class TrackFileInfo {

    /**
     * Built once when the class loads; every empty() call returns this same instance.
     */
    private static final TrackFileInfo EMPTY = new TrackFileInfo("", "", -1);

    public final String album;
    public final String artist;
    public final int year;

    TrackFileInfo(String album, String artist, int year) {
        this.album = album;
        this.artist = artist;
        this.year = year;
    }

    public static TrackFileInfo empty() {
        return EMPTY;
    }

    /**
     * The year tag as a number, e.g. "1999" gives 1999; a missing or non-numeric tag gives -1.
     */
    static int parseYear(String year) {
        try {
            // trim lets " 1999 " parse, while "1999-05-01" or "" throws and gives -1.
            return year != null ? Integer.parseInt(year.trim()) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
