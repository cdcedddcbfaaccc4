package com.zalvomex.exo2player;

import android.content.Context;
import android.widget.MediaController;

/**
 * The native controller of the VideoView path.
 */
public class PlayerController extends MediaController {

    public PlayerController(Context context) {
        super(context);
    }
}
