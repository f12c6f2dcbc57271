/*
 * Four public tag strings of one track, empty until set.
 */
package com.lanviro.britneyspearsbestmusicoffline;

/**
 * A track's tags.
 */
public class TrackInfo {
    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";
}
