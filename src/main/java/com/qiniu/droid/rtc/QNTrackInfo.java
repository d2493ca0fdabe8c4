/*
 * Describes one track, local or remote, through protected fields that subclasses such as Producer
 * assign directly. The public setters change only tag, master and mute; ids, kind and source have
 * no setter here.
 */
package com.qiniu.droid.rtc;

/**
 * A track of the room: its ids, kind, tag, master flag and mute state.
 */
public class QNTrackInfo {
    protected String mTrackId;
    protected String mUserId;
    protected QNTrackKind mTrackKind;
    protected QNSourceType mSourceType;
    protected String mTag;
    protected boolean mMaster;
    protected boolean mMuted;

    /**
     * Leaves every field null or false, so isAudio and isVideo both return false until a subclass
     * sets a kind.
     */
    public QNTrackInfo() {
    }

    /**
     * A local track of the given source; its kind follows the source.
     */
    public QNTrackInfo(QNSourceType sourceType, boolean master) {
        mSourceType = sourceType;
        // Only AUDIO maps to the AUDIO kind; VIDEO_CAMERA, and also a null source, give VIDEO.
        mTrackKind = sourceType == QNSourceType.AUDIO ? QNTrackKind.AUDIO : QNTrackKind.VIDEO;
        mMaster = master;
    }

    public String getTrackId() {
        return mTrackId;
    }

    public String getUserId() {
        return mUserId;
    }

    public QNTrackKind getTrackKind() {
        return mTrackKind;
    }

    public QNSourceType getSourceType() {
        return mSourceType;
    }

    /**
     * Compares the kind field alone, so a track whose kind was never set is neither audio nor
     * video.
     */
    public boolean isAudio() {
        return mTrackKind == QNTrackKind.AUDIO;
    }

    public boolean isVideo() {
        return mTrackKind == QNTrackKind.VIDEO;
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    public boolean isMaster() {
        return mMaster;
    }

    public void setMaster(boolean master) {
        mMaster = master;
    }

    public boolean isMuted() {
        return mMuted;
    }

    public void setMuted(boolean muted) {
        mMuted = muted;
    }

    @Override
    public String toString() {
        // Leaves out the source type, which only the constructor and subclasses set.
        return "QNTrackInfo{trackId=" + mTrackId + ", userId=" + mUserId + ", kind=" + mTrackKind
                + ", tag=" + mTag + ", master=" + mMaster + ", muted=" + mMuted + "}";
    }
}
