package playback;

/**
 * The media player's own state, apart from ExoPlayer's. NautilusPlayer matches some of these by
 * ordinal, so the order is fixed: PREPARING is 6.
 */
public enum PlaybackState {
    STATE_IDLE,
    STATE_ERROR,
    STATE_STOPPED,
    STATE_PREPARED,
    STATE_STARTED,
    STATE_PAUSED,
    STATE_PREPARING,
    STATE_PLAYBACK_COMPLETED,
    STATE_END
}
