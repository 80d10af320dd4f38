// Stand-in for ExoPlayer 2's ExtractorMediaSource: a media file at a Uri. Nothing is loaded.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

public final class ExtractorMediaSource implements MediaSource {

    private final Uri uri;

    private ExtractorMediaSource(Uri uri) {
        this.uri = uri;
    }

    /** Stand-in only: the media's Uri. */
    public Uri getUri() {
        return uri;
    }

    public static final class Factory {

        public Factory(DataSource.Factory dataSourceFactory) {
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri);
        }
    }
}
