/*
 * Maps the sensor's degrees to one of four screen orientations in 90-degree bands centered on 0,
 * 90, 180 and 270. The listener is called only when the band changes, and screenOrientation keeps
 * the last result.
 */
package com.pp.emocam;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Turns the device's orientation in degrees into the nearest screen orientation and reports
 * each change.
 */
public class OrientationHelper extends OrientationEventListener {

    public enum ScreenOrientation { PORTRAIT, LANDSCAPE, REVERSED_PORTRAIT, REVERSED_LANDSCAPE }

    /** Receives the new orientation whenever it changes. */
    public interface OrientationListener {
        void onOrientationChanged(ScreenOrientation orientation);
    }

    /** The last orientation seen, or null before the first reading. */
    public ScreenOrientation screenOrientation;

    private final OrientationListener listener;

    public OrientationHelper(Context context, int sensorRate, OrientationListener listener) {
        super(context, sensorRate);
        this.listener = listener;
    }

    @Override
    public void onOrientationChanged(int degrees) {
        // Readings while the device lies flat are ignored and the last orientation stays.
        if (degrees == ORIENTATION_UNKNOWN) {
            return;
        }

        ScreenOrientation orientation;
        // 315 to 44 is portrait; e.g. 100 gives REVERSED_LANDSCAPE and 200 gives
        // REVERSED_PORTRAIT.
        if (degrees >= 315 || degrees < 45) {
            orientation = ScreenOrientation.PORTRAIT;
        } else if (degrees < 135) {
            orientation = ScreenOrientation.REVERSED_LANDSCAPE;
        } else if (degrees < 225) {
            orientation = ScreenOrientation.REVERSED_PORTRAIT;
        } else {
            orientation = ScreenOrientation.LANDSCAPE;
        }

        // Since screenOrientation starts null, the first valid reading is always reported.
        if (orientation != screenOrientation) {
            screenOrientation = orientation;
            listener.onOrientationChanged(orientation);
        }
    }
}
