package com.garrilin.streannott.interfaces;

/**
 * Result of the chat consent dialog.
 */
public interface IsAcceptedCallback {

    void isAccepted(boolean isAccepted);

    void onClick();
}
