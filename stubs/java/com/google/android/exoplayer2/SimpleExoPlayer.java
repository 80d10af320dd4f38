// Stand-in for ExoPlayer's SimpleExoPlayer: plays nothing, but keeps its media source and play
// state. A released player drops its source and ignores later calls.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer implements Player {

    private final List<EventListener> listeners = new ArrayList<>();
    private MediaSource mediaSource;
    private boolean playWhenReady;
    private boolean released;

    SimpleExoPlayer() {
    }

    public void prepare(MediaSource mediaSource) {
        if (!released) {
            this.mediaSource = mediaSource;
        }
    }

    /** Stand-in only: the source last prepared, or null. */
    public MediaSource getMediaSource() {
        return mediaSource;
    }

    @Override
    public void addListener(EventListener listener) {
        if (!released) {
            listeners.add(listener);
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (!released) {
            this.playWhenReady = playWhenReady;
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void release() {
        released = true;
        mediaSource = null;
        playWhenReady = false;
        listeners.clear();
    }

    /** Stand-in only: whether release() was called. */
    public boolean isReleased() {
        return released;
    }
}
