/*
 * Holds app-wide camera state in mutable static fields with no locking, read and written by the
 * activities and both camera fragments. Every camera open clears resolutionNames and
 * resolutionSizes and refills them in step.
 */
package com.pp.emocam;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera state shared by the activities and the camera fragments.
 */
public class CameraSettings {
    public static boolean isFrontCamera = false;

    /**
     * Defaults to 640x480 until setResolution is called.
     */
    public static int resolutionWidth = 640;
    public static int resolutionHeight = 480;

    /**
     * Filled by the camera fragments in one order: a name such as "640x480" and its {width, height}.
     */
    public static List<String> resolutionNames = new ArrayList<>();
    public static List<int[]> resolutionSizes = new ArrayList<>();
    /**
     * Index into resolutionNames and resolutionSizes, which share one order.
     */
    public static int resolutionIndex = 0;
    public static boolean resolutionUpdatePending = false;
    public static boolean resolutionChanged = false;

    /** Screen rotation in degrees: 0, 90, 180 or 270. */
    public static int orientation = 0;

    public static float widthScale = 1f;
    public static float heightScale = 1f;
    public static float cropScale = 1f;

    public static boolean smoothingEnabled = true;

    public static void setResolution(int width, int height) {
        resolutionWidth = width;
        resolutionHeight = height;
    }

    /**
     * Any cropScale other than exactly 1f turns this on, e.g. 1.5f gives true; the default 1f
     * gives false.
     */
    public static boolean useScaledCrop() {
        return cropScale != 1f;
    }
}
