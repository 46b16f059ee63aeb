/*
 * Keeps one shared now-playing record: title, url, artwork, position and duration. Duration is
 * stored in both seconds and milliseconds, and each setter recomputes the other unit. setUrl
 * raises a flag when the url changes, which consumeUrlChanged reports once and then clears.
 */
package com.brivevio.caster.notification;

/**
 * <h1>Player State</h1>
 * <p>
 *     keeps the current player state.
 * </p>
 */
public class PlaybackState2 {

    // instance
    private final static PlaybackState2 instance = new PlaybackState2();

    // player private
    private int positionSeconds;
    private int durationSeconds;
    private long durationMillis;

    private String title;
    private String url;
    private boolean urlChanged;
    private String artwork;

    public static synchronized PlaybackState2 getInstance() {
        return instance;
    }

    private PlaybackState2() {
        // default
    }

    public String getTitle() {
        return title;
    }
    public void setTitle(final String value) {
        title = value;
    }

    public String getUrl() {
        return url;
    }
    /**
     * Returns true once after a change and clears the flag, so a second call returns false until
     * setUrl changes the url again.
     */
    public boolean consumeUrlChanged() {
        if (urlChanged) {
            urlChanged = false;
            return true;
        }
        return false;
    }
    /**
     * Null is ignored, so the url can only be cleared by reset; setting an equal value leaves the
     * flag alone.
     */
    public void setUrl(final String value) {
        if (value != null) {
            // url changed
            if (url != null) {
                if (!value.equals(url)) {
                    urlChanged = true;
                }
            } else {
                urlChanged = true;
            }
            url = value;
        }
    }

    public String getArtwork() {
        return artwork;
    }
    public void setArtwork(final String value) {
        artwork = value;
    }

    public int getPositionSeconds() {
        return positionSeconds;
    }
    public void setPositionSeconds(final int value) {
        positionSeconds = value;
    }

    // converts from millis to seconds internally.
    public void setPositionMillis(final long value) {
        // Rounds half up, so 1499 ms gives 1 and 1500 ms gives 2.
        positionSeconds = Math.round(value / 1000f);
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }
    public void setDurationSeconds(final int value) {
        durationSeconds = value;
        // For example, 90 seconds gives 90000 millis.
        durationMillis = (durationSeconds * 1000);
    }

    public long getDurationMillis() {
        return durationMillis;
    }
    public void setDurationMillis(final long value) {
        durationMillis = value;
        durationSeconds = Math.round(value / 1000f);
    }

    /**
     * urlChanged is not touched, so a change set before the reset is still reported afterwards.
     */
    public void reset() {
        durationSeconds = 0;
        positionSeconds = 0;
        title = null;
        url = null;
        artwork = null;
        durationMillis = 0L;
    }

}
