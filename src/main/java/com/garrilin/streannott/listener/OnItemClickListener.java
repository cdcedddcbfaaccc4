package com.garrilin.streannott.listener;

/**
 * The current account profile changed, so the content is to be reloaded.
 */
public interface OnItemClickListener {

    void profileChangedReloadContent();
}
