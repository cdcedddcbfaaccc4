package com.garrilin.streannott.analytics;

/**
 * Switch that tells whether JumpKit reporting is active.
 */
public class JumpkitAnalytics {

    // Jumpkit reporting is turned off.
    public static Boolean usesJumpkit() {
        return false;
    }
}
