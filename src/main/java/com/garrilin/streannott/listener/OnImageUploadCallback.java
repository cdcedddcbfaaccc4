package com.garrilin.streannott.listener;

import com.garrilin.streannott.model.user.UserDTO;
import com.google.gson.JsonObject;

/**
 * Result of an image upload: the user's avatar, or an account profile's image.
 */
public interface OnImageUploadCallback {

    void uploaded(UserDTO user);

    void uploadedAccountProfileImage(JsonObject response);
}
