/*
 * Forwards a click to the owner activity's hidden login control and then closes the given dialog;
 * while that control is null, the click does nothing and the dialog stays open.
 */
package com.garrilin.streannott.activity.players;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

class LoginInvisibleClickListener implements View.OnClickListener {
    final LivePlayerWithAdsActivity owner;
    final AlertDialog dialog;

    LoginInvisibleClickListener(LivePlayerWithAdsActivity _owner, AlertDialog _dialog) {
        owner = _owner;
        dialog = _dialog;
    }

    @Override
    public void onClick(View v) {
        if (owner.player_twitter_login_invisible != null) {
            // Set before the forwarded click, so any handler that click triggers already sees the
            // flag.
            owner.keepActivity = true;
            owner.player_twitter_login_invisible.performClick();
            dialog.dismiss();
        }
    }
}
