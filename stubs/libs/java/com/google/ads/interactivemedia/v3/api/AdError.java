// Stand-in for the IMA SDK's AdError: an ad that could not be loaded or played, with its reason.
package com.google.ads.interactivemedia.v3.api;

public class AdError extends Exception {

    public AdError(String message) {
        super(message);
    }
}
