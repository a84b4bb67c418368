/*
 * Runs whole-app scenarios under Robolectric. Launcher starts the app and pushes a synthetic scene
 * through the opened camera as NV21 preview frames. The tests then read the results back from
 * EmotionRenderer's static state, the overlay view's drawn pixels, the saved preferences and the
 * camera shadows. Scenes are 480x640 portrait images, and the overlay is the scene scaled from its
 * top-left, so drawn pixels convert back to scene pixels with one division. Other tests drive
 * EmotionRenderer's score handling directly, toggle controls that must persist or rebuild state,
 * and check that turning the device changes the saved photo's orientation.
 */
package com.pp.emocam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.tensorflow.lite.Interpreter;

/** Camera frames through detector, classifiers and tracker, and the controls that change them. */
@Config(shadows = FrameTest.NnapiSpy.class, instrumentedPackages = "org.tensorflow.lite")
public class FrameTest extends HostedApp {

    /** Records the NNAPI setting the app hands to TensorFlow Lite when it builds an interpreter. */
    @Implements(Interpreter.Options.class)
    public static class NnapiSpy {
        /**
         * Static so the tests can read it. It is set to null before the clicks under test, so only
         * later interpreter builds are seen.
         */
        static Boolean useNnapi;
        @RealObject Interpreter.Options real;

        @Implementation
        protected Interpreter.Options setUseNNAPI(boolean on) {
            useNnapi = on;
            // The real setter does not run here. Returning the real options keeps chained builder
            // calls working.
            return real;
        }
    }

    /** A black portrait scene with one white rectangle: the face the detector stand-in finds. */
    private static Bitmap scene(int left, int top, int right, int bottom) {
        Bitmap scene = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        // A black background makes the white rectangle the only bright area.
        scene.eraseColor(Color.BLACK);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        new Canvas(scene).drawRect(left, top, right, bottom, white);
        return scene;
    }

    /** The overlay as it is drawn now. */
    private static Bitmap overlay(Activity activity) {
        View view = activity.findViewById(R.id.tracking_overlay);
        // Drawing the view runs OverlayView.draw, and so every callback registered on it, into a
        // bitmap of the view's size.
        Bitmap overlay = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(overlay));
        return overlay;
    }

    /** The face box the overlay shows, in scene pixels (the overlay is the scene scaled from the top-left). */
    private static Rect box(Activity activity) {
        return drawn(overlay(activity), true);
    }

    /** Bounds in scene pixels of the box colour (or of all other colours) drawn outside the watermark. */
    private static Rect drawn(Bitmap overlay, boolean boxColour) {
        // Uses the same fit the tracker uses for a 480x640 frame on this view. For example, a
        // 1080x1440 overlay gives a scale of 2.25, so overlay x 135 is scene x 60.
        float scale = Math.min(overlay.getWidth() / 480f, overlay.getHeight() / 640f);
        // Set by the tracker's constructor, so a tracker must have been built before this reads
        // it.
        Bitmap mark = com.pp.emocam.tracking.MultiBoxTracker.watermarkBitmap;
        Rect bounds = null;
        for (int y = 0; y < overlay.getHeight(); y++) {
            for (int x = 0; x < overlay.getWidth(); x++) {
                int pixel = overlay.getPixel(x, y);
                // The watermark sits at the overlay's top-left, so that corner is skipped.
                boolean inMark = x < mark.getWidth() && y < mark.getHeight();
                // Alpha 0 marks untouched overlay. Cyan (0x00FFFF, the tracker's box colour)
                // separates the box outline and label backgrounds from the emotion drawing and the
                // label text.
                if (!inMark && Color.alpha(pixel) > 0 && ((pixel & 0xFFFFFF) == 0x00FFFF) == boxColour) {
                    // Truncating to int can move an edge by up to one scene pixel, which
                    // assertNear's tolerance covers.
                    int sx = (int) (x / scale);
                    int sy = (int) (y / scale);
                    if (bounds == null) {
                        bounds = new Rect(sx, sy, sx, sy);
                    }
                    // Grows the bounds over every matching pixel. The result stays null when no
                    // pixel matches, and the empty-scene checks rely on that.
                    bounds.set(Math.min(bounds.left, sx), Math.min(bounds.top, sy),
                            Math.max(bounds.right, sx), Math.max(bounds.bottom, sy));
                }
            }
        }
        return bounds;
    }

    private static void assertNear(Rect expected, Rect actual) {
        assertNotNull("no box", actual);
        String message = expected + " vs " + actual;
        // 8 scene pixels of slack cover the outline's stroke width and the rounding in both
        // mappings.
        assertEquals(message, expected.left, actual.left, 8);
        assertEquals(message, expected.top, actual.top, 8);
        assertEquals(message, expected.right, actual.right, 8);
        assertEquals(message, expected.bottom, actual.bottom, 8);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("PrefsFile", Context.MODE_PRIVATE);
    }

    private static int handedBack(Camera camera) {
        // Each preview callback the app finishes should hand its buffer back, so this count grows
        // by one per processed frame.
        return shadowOf(camera).getAddedCallbackBuffers().size();
    }

    @Test
    public void faceInFramesIsScoredBoxedAndDrawnAndBuffersGoBack() {
        Activity activity = Launcher.startApp();
        int buffers = handedBack(Launcher.HostCamera.opened);
        Launcher.deliverFrames(scene(60, 220, 420, 400), 3);

        // One buffer must come back per delivered frame.
        assertEquals(buffers + 3, handedBack(Launcher.HostCamera.opened));
        // One face was found, so the renderer holds exactly one score row.
        assertEquals(1, EmotionRenderer.frames.size());
        for (float score : EmotionRenderer.frames.get(0)) {
            assertTrue("a wide all-white face, cut out whole, scores high on every emotion: " + score, score > 0.9f);
        }
        Bitmap overlay = overlay(activity);
        Rect face = new Rect(60, 220, 420, 400);
        // The cyan outline must lie on the face rectangle.
        assertNear(face, drawn(overlay, true));
        Rect emotions = drawn(overlay, false);
        // The emotion drawing must stay inside the box, give or take 5 pixels.
        assertTrue(emotions + " in " + face, new Rect(55, 215, 425, 405).contains(emotions));
        // The drawing must also cover most of the box. The box is 360x180, so the drawing must
        // span over 150 on both axes.
        assertTrue(emotions.width() > 150 && emotions.height() > 150);

        // An empty rectangle leaves the scene all black, so there is no face.
        Launcher.deliverFrames(scene(0, 0, 0, 0), 2);
        // With no face, the renderer drops its rows.
        assertTrue(EmotionRenderer.frames.isEmpty());
        overlay = overlay(activity);
        // Once the face is gone, nothing is drawn outside the watermark corner.
        assertNull(drawn(overlay, true));
        assertNull(drawn(overlay, false));
    }

    @Test
    public void scaledCropStillCutsOutTheFaceInAPortraitFrame() {
        // Sets a non-default crop scale. The scores below show that the cut-out still covers the
        // white face.
        CameraSettings.cropScale = 1.01f;
        Launcher.startApp();
        Launcher.deliverFrames(scene(60, 220, 420, 400), 3);

        for (float score : EmotionRenderer.frames.get(0)) {
            assertTrue("the crop holds the white face, not the frame beside it: " + score, score > 0.9f);
        }
    }

    private static int rgb(EmotionRenderer.SliceState slice) {
        // Forces full alpha so only red, green and blue are compared with the Color constants.
        return slice.argbColor | 0xFF000000;
    }

    @Test
    public void directScoresFillOnlyTheirSlicesAndTintTheFace() {
        EmotionRenderer.updateFromScores(new float[] {0.1f, 0.2f, 0.3f, 0.4f, 0, 0, 0});
        // This second call replaces the first, so slices that only the first call filled must now
        // be inactive.
        EmotionRenderer.updateFromScores(new float[] {0, 0, 0, 0.6f, 0, 0, 0.2f});

        assertTrue(EmotionRenderer.slices[1].active);
        assertFalse(EmotionRenderer.slices[2].active);
        assertFalse(EmotionRenderer.slices[3].active);
        // happy (0, 255, 0) at 0.6 with surprised (255, 127, 0) at 0.2
        assertTrue(EmotionRenderer.blendedSlice.active);
        // Happy's score is three times surprised's, so the blend sits much closer to happy's
        // green, and its red comes only from surprised.
        assertEquals(Color.rgb(63, 222, 0), rgb(EmotionRenderer.blendedSlice));
    }

    @Test
    public void smoothedWindowWithOneEmotionLeftShowsItAloneAndEmptyShowsNone() {
        EmotionRenderer.setWindowLevel(1); // a window of 35 scores
        EmotionRenderer.updateFromStream(new float[] {0.8f, 0, 0.4f, 0, 0, 0, 0});
        for (int i = 0; i < 35; i++) {
            // 35 more frames fill the 35-score window and push the first frame out.
            EmotionRenderer.updateFromStream(new float[] {0, 0, 0, 0.5f, 0, 0, 0});
        }

        assertTrue(EmotionRenderer.slices[0].active);
        assertEquals(Color.GREEN, rgb(EmotionRenderer.slices[0]));
        // The window's average for this emotion is 0.5, from 35 scores of 0.5.
        assertEquals(0.5f, EmotionRenderer.slices[0].weight, 0.001f);
        // No second slice remains active, because the other emotions appeared only in the frame
        // that has left the window.
        assertFalse(EmotionRenderer.slices[1].active);
        // With one active emotion, the blend is just that emotion's colour.
        assertEquals(Color.GREEN, rgb(EmotionRenderer.blendedSlice));

        // After the level is set again, one all-zero frame must leave nothing active, so the
        // earlier 0.5 scores no longer count.
        EmotionRenderer.setWindowLevel(1);
        EmotionRenderer.updateFromStream(new float[7]);
        assertFalse(EmotionRenderer.slices[0].active);
        assertFalse(EmotionRenderer.blendedSlice.active);
    }

    @Test
    public void stabilizerOffIsSavedAndRestored() {
        Activity activity = Launcher.startApp();
        ((Spinner) activity.findViewById(R.id.spinnerStabilizer)).setSelection(0);
        // Lets the spinner's selection listener run.
        Launcher.settle();
        assertFalse(CameraSettings.smoothingEnabled);
        // Index 0 must be saved under the stabilizer key.
        assertEquals(0, prefs().getInt(PrefKeys.keyStabilizer, -1));

        // Set back to true so the relaunch below can only turn it off by reading the saved choice.
        CameraSettings.smoothingEnabled = true;
        // Starts a new activity of the same app, reading the same preferences.
        Spinner again = Launcher.launch().get().findViewById(R.id.spinnerStabilizer);
        assertEquals("Stabilizer off", again.getSelectedItem().toString());
        assertFalse(CameraSettings.smoothingEnabled);
    }

    @Test
    public void switchOpensTheOtherCameraAndFramesGoOn() {
        Activity activity = Launcher.startApp();
        Camera back = Launcher.HostCamera.opened;
        activity.findViewById(R.id.butSwitch).performClick();
        // Runs any work the click posted.
        Launcher.settle();

        Camera front = Launcher.HostCamera.opened;
        assertNotSame(back, front);
        // The back camera must have been released.
        assertTrue(shadowOf(back).isReleased());
        // Id 1 is the front camera that Launcher.addCameras registered.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(CameraSettings.isFrontCamera);
        int buffers = handedBack(front);
        Launcher.deliverFrames(scene(120, 160, 360, 400), 2);
        // Frames from the new camera still hand their buffers back, and they go to the new camera.
        assertEquals(buffers + 2, handedBack(front));
        assertEquals(1, EmotionRenderer.frames.size());
        assertNotNull(box(activity));

        activity.findViewById(R.id.butSwitch).performClick();
        // A second click opens the back camera, id 0, again.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertFalse(CameraSettings.isFrontCamera);
    }

    @Test
    public void flipHIsSavedPerCameraRestoredAndAppliedToFrames() {
        Activity activity = Launcher.startApp();
        Bitmap scene = scene(40, 100, 280, 220);
        Launcher.deliverFrames(scene, 2);
        Rect plain = box(activity);
        activity.findViewById(R.id.butFlipH).performClick();
        Launcher.deliverFrames(scene, 2);
        // The same scene's face box after the flip.
        Rect flipped = box(activity);

        assertTrue(prefs().getBoolean(PrefKeys.keyBackFlipH, false));
        // The flip is stored per camera, so the front camera's key stays unwritten.
        assertFalse(prefs().contains(PrefKeys.keyFrontFlipH));
        double moved = Math.hypot(flipped.centerX() - plain.centerX(), flipped.centerY() - plain.centerY());
        // A mirror keeps the box size but moves an off-centre box. This face's centre must move
        // more than 100 scene pixels.
        assertTrue(plain + " -> " + flipped, moved > 100);
        assertEquals(plain.width(), flipped.width(), 8);
        assertEquals(plain.height(), flipped.height(), 8);

        // Clears the in-memory value so the relaunch must restore it from the preferences.
        PrefKeys.backFlipH = false; // as in a new process
        Activity again = Launcher.launch().get();
        // Permissions granted earlier stay with the application, so only the preview surface needs
        // to be made available.
        Launcher.makeSurfaceAvailable(again);
        Launcher.deliverFrames(scene, 2);
        // The restored flip must give the same box as before the relaunch.
        assertNear(flipped, box(again));

        again.findViewById(R.id.butSwitch).performClick();
        again.findViewById(R.id.butFlipH).performClick();
        assertTrue(prefs().getBoolean(PrefKeys.keyFrontFlipH, false));
        // Flipping the front camera must leave the back camera's saved value in place.
        assertTrue(prefs().getBoolean(PrefKeys.keyBackFlipH, false));
    }

    @Test
    public void nnapiSwitchRebuildsTheDetectorAndFacesAreStillFound() {
        Activity activity = Launcher.startApp();
        Bitmap scene = scene(120, 160, 360, 400);
        Switch api = activity.findViewById(R.id.api_info_switch);
        api.performClick(); // before the first frame: there is no detector yet
        Launcher.settle();
        Launcher.deliverFrames(scene, 1);
        assertEquals(1, EmotionRenderer.frames.size());
        // Forgets the setting from the first build, so the checks below see only the rebuilds.
        NnapiSpy.useNnapi = null;

        api.performClick();
        Launcher.settle();
        // Each click toggles the label and rebuilds the detector with the matching NNAPI setting.
        assertEquals("TFLITE", api.getText().toString());
        assertEquals(Boolean.FALSE, NnapiSpy.useNnapi);
        api.performClick();
        Launcher.settle();
        assertEquals("NNAPI", api.getText().toString());
        assertEquals(Boolean.TRUE, NnapiSpy.useNnapi);

        // Drops earlier rows so the count below reflects only the next frame.
        EmotionRenderer.clearFrames();
        Launcher.deliverFrames(scene, 1);
        assertEquals(1, EmotionRenderer.frames.size());
        // The rebuilt detector must still place the box on the face.
        assertNear(new Rect(120, 160, 360, 400), box(activity));
    }

    @Test
    public void turningTheDeviceRotatesTheSavedFrame() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer must exist before the app starts so the app can register for it.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // Marks external storage as mounted so the photo can be saved.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = Launcher.startApp();

        // Gravity along +x means the device is on its side, which the app must read as 270.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {9.81f, 0, 0}).setTimestamp(1).build());
        assertEquals(270, CameraSettings.orientation);
        Launcher.deliverFrames(scene(40, 100, 280, 220), 2);
        // Takes a photo of the frames just delivered.
        activity.findViewById(R.id.butTake).performClick();
        Launcher.settle();

        ContentResolver resolver = activity.getContentResolver();
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Bitmap photo;
        // The newest row of the images table is the saved photo.
        try (Cursor saved = resolver.query(images, new String[] {MediaStore.MediaColumns._ID}, null, null, null)) {
            assertTrue(saved.moveToLast());
            photo = BitmapFactory.decodeStream(resolver.openInputStream(
                    Uri.withAppendedPath(images, String.valueOf(saved.getLong(0)))));
        }
        // Held sideways, the sensor's frame is upright: the photo is landscape and unturned.
        assertEquals(640, photo.getWidth());
        // The photo keeps the sensor frame's 640x480 shape.
        assertEquals(480, photo.getHeight());
        // One point inside the face rectangle and one outside it, as the sensor sees them.
        assertEquals(Color.WHITE, photo.getPixel(160, 320));
        assertEquals(Color.BLACK, photo.getPixel(480, 160));

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {0, 9.81f, 0}).setTimestamp(2).build());
        // Gravity along +y means the device is held upright, which must read as 0.
        assertEquals(0, CameraSettings.orientation);
    }
}
