// Stand-in for ExoPlayer 2.10's DatabaseProvider; it decodes nothing.
package com.google.android.exoplayer2.database;

/** Where the library keeps its tables; the stand-in download index lives in memory instead. */
public interface DatabaseProvider {
}
