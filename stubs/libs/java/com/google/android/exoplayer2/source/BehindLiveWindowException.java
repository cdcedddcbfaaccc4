// Stand-in for ExoPlayer 2.10's BehindLiveWindowException; it decodes nothing.
package com.google.android.exoplayer2.source;

import java.io.IOException;

/** Thrown when a live stream has fallen behind the window the server still offers. */
public final class BehindLiveWindowException extends IOException {

    public BehindLiveWindowException() {
        super();
    }
}
