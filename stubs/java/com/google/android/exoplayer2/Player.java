// Stand-in for ExoPlayer's Player: play state and listeners of a media player.
package com.google.android.exoplayer2;

public interface Player {

    void addListener(EventListener listener);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void release();

    interface EventListener {

        default void onPlayerError(ExoPlaybackException error) {
        }
    }
}
