/*
 * When the user accepts, clicks the owner activity's chat control on its behalf; a refusal changes
 * nothing and plain clicks do nothing.
 */
package com.garrilin.streannott.activity.players;

import com.garrilin.streannott.interfaces.IsAcceptedCallback;

class ChatAcceptedCallback implements IsAcceptedCallback {
    final LivePlayerWithAdsActivity owner;

    ChatAcceptedCallback(LivePlayerWithAdsActivity _owner) {
        owner = _owner;
    }

    @Override
    public void isAccepted(boolean isAccepted) {
        if (isAccepted)
            owner.part_controller_chat.performClick();
    }

    @Override
    public void onClick() {

    }
}
