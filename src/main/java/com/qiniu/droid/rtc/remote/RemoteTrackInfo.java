package com.qiniu.droid.rtc.remote;

/**
 * What a track is looked up by among the server's track list: its track id.
 */
public interface RemoteTrackInfo {
    /**
     * For a Producer, this stays null until the server's id arrives through setTrackId.
     */
    String getTrackId();
}
