// Stand-in for ExoPlayer 2.10's ExoDatabaseProvider; it decodes nothing and opens no database.
package com.google.android.exoplayer2.database;

import android.content.Context;

public final class ExoDatabaseProvider implements DatabaseProvider {

    private final Context context;

    public ExoDatabaseProvider(Context context) {
        this.context = context.getApplicationContext();
    }
}
