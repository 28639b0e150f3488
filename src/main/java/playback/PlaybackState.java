package playback;

/**
 * The media player's own state, apart from ExoPlayer's.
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
