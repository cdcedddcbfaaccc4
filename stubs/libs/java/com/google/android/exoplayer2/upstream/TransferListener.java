// Stand-in for ExoPlayer 2.10's TransferListener; it decodes nothing (no transfers happen).
package com.google.android.exoplayer2.upstream;

public interface TransferListener {
}
