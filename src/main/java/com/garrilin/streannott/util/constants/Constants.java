package com.garrilin.streannott.util.constants;

public class Constants {

    /** Resellers for which selfie ads without cash are not offered. */
    public static final String RESELLER_ID_RED_UNO_PLAY = "5b8e9c1f2cdc8e0a54f1d3a2";
    public static final String RESELLER_ID_ACTUALIDAD = "5c1a7e4b2cdc8e0a54f2b7c9";
}
