/*
 * Names the keys of the "PrefsFile" preferences and holds their current values in static fields,
 * each value stored under its matching key, such as selfieCount under selfieCountKey. The limits
 * are fixed constants, while the counts and settings are plain mutable statics with these
 * defaults.
 */
package com.pp.emocam;

/**
 * Preference keys of "PrefsFile" and the values loaded from it.
 */
public class PrefKeys {
    public static final String keyDate = "date";
    public static final String selfieCountKey = "selfieCount";
    public static final String rearCountKey = "rearCount";
    public static final String keyResolutionIndex = "resolutionIndex";
    public static final String keyStabilizer = "stabilizer";
    public static final String keyMode = "mode";
    public static final String keySwitch1 = "switch1";
    public static final String keySwitch2 = "switch2";
    public static final String keyFrontFlipV = "frontFlipV";
    public static final String keyFrontFlipH = "frontFlipH";
    public static final String keyBackFlipV = "backFlipV";
    public static final String keyBackFlipH = "backFlipH";

    /** Free daily limits. */
    public static final int selfieLimit = 10;
    public static final int rearLimit = 5;

    /** The paid plan: nothing in the app sets it, so it stays 0. */
    public static int userLevel = 0;

    public static String date = "";
    public static int selfieCount = 0;
    public static int rearCount = 0;
    public static int savedResolutionIndex = 0;
    /**
     * Defaults to index 2 of the stabilizer choices.
     */
    public static int stabilizerIndex = 2;
    public static int modeIndex = 0;
    /**
     * Both switches start enabled.
     */
    public static boolean switch1Enabled = true;
    public static boolean switch2Enabled = true;
    public static boolean frontFlipV = false;
    public static boolean frontFlipH = false;
    public static boolean backFlipV = false;
    public static boolean backFlipH = false;
}
