// Stand-in for ExoPlayer 2.10's DownloadIndex; it decodes nothing.
package com.google.android.exoplayer2.offline;

import java.io.IOException;

public interface DownloadIndex {

    /** The download with this id, or null. */
    Download getDownload(String id) throws IOException;
}
