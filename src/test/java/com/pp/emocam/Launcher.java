/*
 * Plays the host device's part so tests and a manual run can drive the real app. It registers
 * cameras, launches the app's launcher activity, answers its permission request, makes preview
 * surfaces available and feeds a bitmap in as NV21 preview frames through Robolectric's camera
 * shadow. Most methods end with settle, so work posted to the main looper and to background
 * loopers finishes before the caller checks anything. startApp fixes the order: cameras before the
 * launch, the permission answer after the request the launch made, and surfaces last. The start
 * test uses these steps to render a chosen image and save a screenshot.
 */
package com.pp.emocam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The host's part of a start, as a device would do it: launches the app through the manifest's
 * launcher intent, answers the permission request as granted, supplies a back and a front camera,
 * makes the preview surface available, feeds the image named by -Dimage as NV21 preview frames and
 * writes a PNG of the screen. The README runs it; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.HostCamera.class, qualifiers = "w360dp-h640dp-port")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    /** Robolectric's camera, which also remembers the last camera the app opened. */
    @Implements(Camera.class)
    public static class HostCamera extends ShadowCamera {
        /**
         * The camera from the latest open call. deliverFrames feeds it, and the tests compare it
         * across camera switches.
         */
        static Camera opened;

        @Implementation
        protected static Camera open(int cameraId) {
            opened = ShadowCamera.open(cameraId);
            return opened;
        }
    }

    @Test
    public void start() throws IOException {
        // -Dimage names the picture. decodeFile returns null for a missing or unreadable file,
        // hence the check below.
        Bitmap image = BitmapFactory.decodeFile(System.getProperty("image"));
        if (image == null) {
            throw new IOException("No image: pass -Dimage=path/to/photo");
        }
        Activity activity = startApp();
        deliverFrames(image, 5);
        // The preview must be set before the screenshot, or the preview area shows Robolectric's
        // white.
        showPreview(activity, image);
        // -Dscreenshot may set the output path. Otherwise the file is target/screen.png under the
        // working directory.
        File out = new File(System.getProperty("screenshot", "target/screen.png")).getAbsoluteFile();
        screenshot(activity, out);
        System.out.println("Screenshot: " + out);
    }

    /** Supplies the cameras, launches the app, grants its permissions and makes the preview available. */
    static Activity startApp() {
        addCameras();
        Activity activity = launch().get();
        grantPermissions(activity);
        makeSurfaceAvailable(activity);
        return activity;
    }

    static void addCameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The sensors are mounted at 90 for the back camera and 270 for the front, so frames
        // arrive turned against the screen.
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        // Id 0 is the back camera and 1 the front. The switch test checks these ids.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
    }

    /** Starts the activity that the manifest's launcher intent names. */
    static ActivityController<? extends Activity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        // The intent a launcher would fire, so the app's real entry activity is used whatever its
        // class.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        try {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup drives the activity through create, start, resume and becoming visible.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            settle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers the last permission request as the user would: all granted. */
    static void grantPermissions(Activity activity) {
        // The permissions the app asked for in its latest request.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Granting them in the shadow application makes later permission checks pass.
        shadowOf(activity.getApplication()).grantPermissions(asked);
        // A zeroed array means every answer is PERMISSION_GRANTED, which is 0.
        answerPermissions(activity, new int[asked.length]);
    }

    /** Answers the last permission request as the system does: through the activity result. */
    static void answerPermissions(Activity activity, int... results) {
        // The request went out as an activity started for result, and its intent is what pairs the
        // answer with the request.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Names and results travel under PackageManager's extra keys for a permission request's
        // answer.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        settle();
    }

    /** Makes every TextureView's surface available, which Robolectric never does by itself. */
    static void makeSurfaceAvailable(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Each TextureView must already have a surface listener, so this runs after the activity
        // is set up.
        for (TextureView view : views(root, TextureView.class)) {
            view.getSurfaceTextureListener()
                    .onSurfaceTextureAvailable(new SurfaceTexture(0), view.getWidth(), view.getHeight());
        }
        settle();
    }

    /** The views of the type in the tree under root, in drawing order. */
    static <T extends View> java.util.List<T> views(View root, Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<>();
        // A matching view's own children are not searched.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        } else if (root instanceof ViewGroup) {
            // Children are visited in index order, which is their drawing order.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * Delivers the scene as preview frames of the open camera, the way its sensor sees it: turned
     * against the sensor's orientation and scaled to the preview size.
     */
    static void deliverFrames(Bitmap scene, int count) {
        Camera camera = HostCamera.opened;
        // Frames must match the preview size the app configured.
        Camera.Size size = camera.getParameters().getPreviewSize();
        Matrix toSensor = new Matrix();
        // A quarter turn counter-clockwise turns the scene against the back sensor's 90 mount. For
        // example, a 480x640 portrait scene becomes 640x480.
        toSensor.postRotate(-90);
        Bitmap turned = Bitmap.createBitmap(scene, 0, 0, scene.getWidth(), scene.getHeight(), toSensor, true);
        // Scaling after turning gives the preview size even when the scene's size differs.
        byte[] frame = toNv21(Bitmap.createScaledBitmap(turned, size.width, size.height, true));
        for (int i = 0; i < count; i++) {
            // Each delivery gets its own copy, so work on one frame cannot change the bytes of the
            // next.
            shadowOf(camera).invokePreviewCallback(frame.clone());
            // Settling after every frame lets the app finish it before the next one arrives.
            settle();
        }
    }

    /**
     * Stands in for the device's compositor, which shows the camera stream in each TextureView
     * (Robolectric paints them white): the scene, scaled to fit from the top-left as the overlay is.
     */
    static void showPreview(Activity activity, Bitmap scene) {
        for (TextureView view : views(activity.getWindow().getDecorView(), TextureView.class)) {
            // The fit-to-view scale. For a 480x640 scene in a 1080x1920 view, this is min(2.25, 3)
            // = 2.25.
            float scale = Math.min((float) view.getWidth() / scene.getWidth(), (float) view.getHeight() / scene.getHeight());
            BitmapDrawable preview = new BitmapDrawable(activity.getResources(), Bitmap.createScaledBitmap(
                    scene, (int) (scene.getWidth() * scale), (int) (scene.getHeight() * scale), true));
            // Top-left gravity matches how the overlay aligns the frame.
            preview.setGravity(Gravity.TOP | Gravity.LEFT);
            ((View) view.getParent()).setBackground(new LayerDrawable(new Drawable[] {new ColorDrawable(Color.BLACK), preview}));
            // Hiding the TextureView lets the parent's background show through.
            view.setVisibility(View.INVISIBLE);
        }
    }

    /** Converts an ARGB bitmap to NV21 bytes (BT.601). */
    static byte[] toNv21(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        // Allocates w × h luma bytes plus half as many chroma bytes. w and h are taken to be even.
        byte[] out = new byte[w * h * 3 / 2];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int c = argb[j * w + i];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                // Uses BT.601 studio range. White gives ((66 + 129 + 25) × 255 + 128) >> 8 = 219,
                // plus 16, which is 235. Black gives 16.
                out[j * w + i] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // One chroma pair per 2x2 block, taken from the block's top-left pixel rather than
                // averaged.
                if (j % 2 == 0 && i % 2 == 0) {
                    // Writes V first, then U, as NV21 lays them out. Chroma row j/2 starts w ×
                    // (j/2) bytes into the chroma area.
                    int uv = w * h + (j / 2) * w + i;
                    out[uv] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    out[uv + 1] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return out;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    /** Lets the main looper and every live background looper run until idle. */
    static void settle() {
        // Runs three passes, because idling one looper can post work onto another. Background
        // loopers whose thread has ended are skipped.
        for (int pass = 0; pass < 3; pass++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
        // A last main-looper pass catches work that the background passes posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void screenshot(Activity activity, File out) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the whole window hierarchy into an offscreen bitmap of the decor view's size.
        root.draw(new Canvas(bitmap));
        out.getParentFile().mkdirs();
        try (OutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
