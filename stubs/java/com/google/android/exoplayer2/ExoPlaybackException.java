// Stand-in for ExoPlayer's ExoPlaybackException: a playback failure told to Player.EventListener.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {

    public ExoPlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
