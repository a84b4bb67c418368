/*
 * Base class for the app tests. It runs them under Robolectric with native graphics, so bitmaps
 * hold real pixels, and with Launcher.HostCamera as the camera shadow.
 */
package com.pp.emocam;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Base of the tests: the host's camera shadow, real pixels, and the app's static state as at a fresh process start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.HostCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class HostedApp {
    @Before
    public void freshProcess() {
        // Static settings outlive a test, so each test starts from the values a new process would
        // have.
        CameraSettings.isFrontCamera = false;
        CameraSettings.orientation = 0;
        CameraSettings.setResolution(640, 480);
        CameraSettings.resolutionNames.clear();
        CameraSettings.resolutionSizes.clear();
        CameraSettings.smoothingEnabled = true;
        CameraSettings.cropScale = 1f;
        EmotionRenderer.clearFrames();
        EmotionRenderer.setWindowLevel(2);
    }
}
