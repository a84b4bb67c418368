/*
 * These Robolectric tests cover taking a photo end to end. Each test launches the app, feeds the
 * camera frames of a drawn scene, presses Take, and then checks the MediaStore row, the decoded
 * bitmap, the toast and the daily counters. Quota tests and the resolution spinner tests start
 * from counts or sizes written to PrefsFile before launch, because launch is where the app reads
 * them. MediaStore starts empty in each test, which is what lets takePhoto expect exactly one row
 * with id 1.
 */
package com.pp.emocam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PhotoTest extends HostedApp {
    /**
     * Background colour of the scene. The frame check compares the green channel of an untouched
     * point against it, with a tolerance of 12.
     */
    private static final int DARK = Color.rgb(30, 30, 40);

    @Before
    public void storageMounted() {
        // Runs before every test, so the save path sees mounted shared storage when Take is
        // pressed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * The same file that holds the app's day key, photo counters and the w and h resolution values
     * these tests read back.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("PrefsFile", Context.MODE_PRIVATE);
    }

    /** Stores today's rear count before launch, as earlier photos of the day would have. */
    private static void rearPhotosTakenToday(int count) {
        // The day key is today's date as four digits, month then day. A count stored under today's
        // key survives launch, while StartTest shows that a count under another day's key is reset
        // to zero. It must be committed before startApp.
        prefs().edit().putString(PrefKeys.keyDate, new SimpleDateFormat("MMdd", Locale.JAPAN).format(new Date()))
                .putInt(PrefKeys.rearCountKey, count).commit();
    }

    /** A dark portrait scene with a bright rectangle off its centre lines. */
    private static Bitmap scene() {
        // The 480x640 size is what assertWatermarkedFrame expects the saved photo to measure, so
        // the app must save the frame unscaled.
        Bitmap scene = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        scene.eraseColor(DARK);
        Canvas canvas = new Canvas(scene);
        // The clip limits drawColor to x 100 to 260 and y 220 to 460, leaving the rest DARK. The
        // grey value of 200 stays below the 220 white threshold, so hasWhite only finds text.
        canvas.clipRect(100, 220, 260, 460);
        canvas.drawColor(Color.rgb(200, 200, 200));
        return scene;
    }

    /** Starts the app, feeds it frames of the scene and lets the overlay draw once. */
    private static Activity startWithFrames() {
        Activity activity = Launcher.startApp();
        Launcher.deliverFrames(scene(), 2);
        View overlay = activity.findViewById(R.id.tracking_overlay);
        // Robolectric never renders views by itself, so drawing the overlay once onto a throwaway
        // bitmap is what runs its drawing code before Take.
        overlay.draw(new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888)));
        return activity;
    }

    private static void click(View view) {
        // settle comes after the click so that work the click queues, such as the save or a
        // dialog, finishes before the caller asserts.
        view.performClick();
        Launcher.settle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Cursor savedPhotos() {
        // Column order matters: takePhoto reads the MIME type at index 0 and the relative path at
        // index 1.
        return RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null);
    }

    /** Clicks Take and reads back the one photo it saved. */
    private static Bitmap takePhoto(Activity activity) throws Exception {
        click(activity.findViewById(R.id.butTake));
        try (Cursor saved = savedPhotos()) {
            // Exactly one row proves that one click saved one image, not zero or a duplicate.
            assertEquals(1, saved.getCount());
            saved.moveToFirst();
            assertEquals("image/png", saved.getString(0));
            assertTrue(saved.getString(1).startsWith("DCIM/EmoCam"));
        }
        // The id 1 relies on this being the only insert into a store that started empty in this
        // test.
        Uri uri = Uri.parse("content://media/external/images/media/1");
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * Scans the half-open box from left to right-1 and top to bottom-1. It returns true at the
     * first pixel whose three channels all exceed 220, and false if none do or the box is empty.
     */
    private static boolean hasWhite(Bitmap photo, int left, int top, int right, int bottom) {
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int c = photo.getPixel(x, y);
                if (Color.red(c) > 220 && Color.green(c) > 220 && Color.blue(c) > 220) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The upright frame, the orange watermark image at the top-left, logo and date texts at the bottom. */
    private static void assertWatermarkedFrame(Bitmap photo) {
        assertEquals(480, photo.getWidth());
        assertEquals(640, photo.getHeight());
        // Point (130,440) lies inside the grey rectangle, and (350,200) is its 180-degree image,
        // which lies outside it. A mirrored frame would move the first point to (350,440), outside
        // the rectangle, so either check fails on a flipped or rotated save.
        assertEquals(200, Color.green(photo.getPixel(130, 440)), 12);
        assertEquals(Color.green(DARK), Color.green(photo.getPixel(350, 200)), 12);
        // Orange here means red above 180, blue below 60 and green between 80 and 160. The hex
        // string becomes the failure message.
        int mark = photo.getPixel(20, 30);
        assertTrue(Integer.toHexString(mark), Color.red(mark) > 180 && Color.blue(mark) < 60
                && Color.green(mark) > 80 && Color.green(mark) < 160);
        // The logo is searched in the bottom 80 rows at the left, and the date in the bottom 40
        // rows at the right. Both boxes are 200 pixels wide.
        assertTrue("logo text", hasWhite(photo, 0, 560, 200, 640));
        assertTrue("date text", hasWhite(photo, 280, 600, 480, 640));
    }

    @Test
    public void takeSavesWatermarkedFrameAndCountsIt() throws Exception {
        Activity activity = startWithFrames();
        // The rear counter reads taken/quota, with a free rear quota of 5.
        assertEquals("0/5", text(activity, R.id.txtQv2));

        assertWatermarkedFrame(takePhoto(activity));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals("1/5", text(activity, R.id.txtQv2));
        // The count is persisted as well as shown, so a relaunch the same day keeps it.
        assertEquals(1, prefs().getInt(PrefKeys.rearCountKey, 0));
    }

    @Test
    public void freeUserGetsTextsEvenWithOptionSwitchesOff() throws Exception {
        // Both switches are written off before launch so the app starts with them off. The same
        // full watermark is still expected.
        prefs().edit().putBoolean(PrefKeys.keySwitch1, false).putBoolean(PrefKeys.keySwitch2, false).commit();

        assertWatermarkedFrame(takePhoto(startWithFrames()));
    }

    @Test
    public void pastRearQuotaTakeShowsNoQuotaDialogWhoseUpgradeOpensSettings() {
        // 5 equals the rear quota, so the very next rear Take is over the limit.
        rearPhotosTakenToday(5);
        Activity activity = startWithFrames();
        // Clears earlier started activities so that the next one read is the one the dialog
        // starts.
        shadowOf(activity).clearNextStartedActivities();

        click(activity.findViewById(R.id.butTake));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Quota for Today", shadowOf(dialog).getTitle().toString());
        try (Cursor saved = savedPhotos()) {
            // No image is saved and the counter stays at 5/5, so a refused Take changes nothing.
            assertEquals(0, saved.getCount());
        }
        assertEquals("5/5", text(activity, R.id.txtQv2));
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity2.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void selfieQuotaIsSeparateFromUsedUpRearQuota() throws Exception {
        rearPhotosTakenToday(5);
        Activity activity = startWithFrames();

        click(activity.findViewById(R.id.butSwitch));
        // Frames are delivered again after the switch, so Take has a frame from the newly selected
        // camera.
        Launcher.deliverFrames(scene(), 2);

        assertNotNull(takePhoto(activity));
        // The selfie counter moves from 0 to 1 of its 10, while the spent rear count is untouched.
        assertEquals("1/10", text(activity, R.id.txtQv1));
        assertEquals("5/5", text(activity, R.id.txtQv2));
        assertEquals(1, prefs().getInt(PrefKeys.selfieCountKey, 0));
    }

    /** Starts the app and lets the first frame fill the resolution spinner. */
    private static Spinner resolutionSpinner() {
        Activity activity = Launcher.startApp();
        Launcher.deliverFrames(scene(), 1);
        // Clears the launch's own intents, so the only started activity read later is the restart.
        shadowOf(activity).clearNextStartedActivities();
        return activity.findViewById(R.id.spinnerRes);
    }

    /** Launches the app again and returns the preview width its camera opened at. */
    private static int relaunchedPreviewWidth() {
        // Each call builds a new activity and makes its preview surface available, which is when
        // the camera opens at the saved or default size.
        Launcher.makeSurfaceAvailable(Launcher.launch().get());
        return Launcher.HostCamera.opened.getParameters().getPreviewSize().width;
    }

    @Test
    public void chosenResolutionRestartsAndAppliesToNextLaunchOnly() {
        Spinner spinner = resolutionSpinner();
        // Two sizes are listed with the smaller at index 0, and 640x480 is selected by default.
        assertEquals(2, spinner.getCount());
        assertEquals("320x240", spinner.getItemAtPosition(0).toString());
        assertEquals("640x480", spinner.getSelectedItem().toString());

        // Choosing another size does not apply it straight away. It asks through the Resolution
        // Change dialog first.
        spinner.setSelection(0);
        Launcher.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Resolution Change", shadowOf(dialog).getTitle().toString());
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));

        assertEquals(320, prefs().getInt("w", 0));
        assertEquals(240, prefs().getInt("h", 0));
        Intent restart = shadowOf((Activity) spinner.getContext()).getNextStartedActivity();
        assertEquals(DetectorActivity.class.getName(), restart.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;
        // Masking with both flags checks that both are set while ignoring any other flags on the
        // intent.
        assertEquals(flags, restart.getFlags() & flags);
        // The first relaunch opens at the saved 320, and the one after it is back at 640. So the
        // chosen size is used for one launch only.
        assertEquals(320, relaunchedPreviewWidth());
        assertEquals(640, relaunchedPreviewWidth());
    }

    @Test
    public void declinedResolutionChangesNothing() {
        Spinner spinner = resolutionSpinner();

        spinner.setSelection(0);
        Launcher.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        click(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));

        // After declining, the dialog is gone, w still reads 640 rather than 320, and no restart
        // activity is started.
        assertFalse(dialog.isShowing());
        assertEquals(640, prefs().getInt("w", 0));
        assertNull(shadowOf((Activity) spinner.getContext()).getNextStartedActivity());
    }
}
