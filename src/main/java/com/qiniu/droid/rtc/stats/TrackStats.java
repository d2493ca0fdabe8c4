package com.qiniu.droid.rtc.stats;

/**
 * Counters of one track at its previous statistics report, for the deltas of the next one.
 */
public class TrackStats {
    /**
     * All counters start at 0, so the first delta against a new instance is the whole count.
     */
    public long lastTimestamp;
    public long audioBytes;
    public long audioPackets;
    public long audioPacketsLost;
    public long videoBytes;
    public long videoPackets;
    public long videoPacketsLost;
}
