// Stand-in for ExoPlayer's DataSource: where media bytes are read from. Nothing is read.
package com.google.android.exoplayer2.upstream;

public interface DataSource {

    interface Factory {

        DataSource createDataSource();
    }
}
