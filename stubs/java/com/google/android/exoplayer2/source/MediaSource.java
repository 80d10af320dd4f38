// Stand-in for ExoPlayer's MediaSource: media a player can be prepared with.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
