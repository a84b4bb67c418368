/*
 * These Robolectric tests cover startup and the screens it leads to. They check the permission
 * request and its repeat after a denial, and the choice of the Camera1 or Camera2 fragment from
 * the registered camera's facing and hardware level. They also check switches that persist across
 * launches, the privacy dialog shown once, and daily counters that reset when the stored day
 * differs from today. Further tests cover the bottom sheet, gallery, manual and settings buttons,
 * and the settings fragment's summary. State passes through PrefsFile, the default shared
 * preferences and static PrefKeys fields, and every write is committed before the launch or view
 * that reads it.
 */
package com.pp.emocam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.preference.PreferenceManager;
import android.util.Size;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StartTest extends HostedApp {

    private static final String FREE = "Free-to-use\n \u2022 10 selfies a day\n \u2022 5 rear photos a day";

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE, the same file PhotoTest reads.
        return RuntimeEnvironment.getApplication().getSharedPreferences("PrefsFile", 0);
    }

    private static String day(int offset) {
        // Shifts now by whole days in milliseconds. The L suffix makes the product a long, so an
        // offset of -1 gives yesterday's month-and-day key without int overflow.
        return new SimpleDateFormat("MMdd", Locale.JAPAN).format(new Date(System.currentTimeMillis() + offset * 86_400_000L));
    }

    private static void saveCounts(String date, int selfies, int rears) {
        prefs().edit().putString("date", date).putInt(PrefKeys.selfieCountKey, selfies)
                .putInt(PrefKeys.rearCountKey, rears).commit();
    }

    private static String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /** Adds a camera2 camera, launches, grants and returns the camera fragment. */
    private static Object fragmentWith(int facing, int level) {
        // Builds one camera with the given facing and level and a single 640x480 output size. It
        // is registered as id 0 before launch so the app's camera choice sees it.
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(c).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
        shadowOf(c).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(640, 480)).build());
        shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE))
                .addCamera("0", c);
        Activity activity = Launcher.launch().get();
        // Permissions must be granted before the fragment exists; before that, cameraFragment
        // returns null.
        Launcher.grantPermissions(activity);
        return cameraFragment(activity);
    }

    private static Object cameraFragment(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // The list follows the order in which Launcher.views returns the TextViews, and the
        // fragment test compares that order exactly.
        for (TextView text : Launcher.views(view, TextView.class)) {
            out.add(text.getText().toString());
        }
        return out;
    }

    @Test
    public void startAsksForPermissionsAgainOnDenialThenAddsCamera1Fragment() {
        Activity activity = Launcher.launch().get();
        var first = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                first.requestedPermissions);
        // Until permissions are answered, no camera fragment is added, and both counters start at
        // zero.
        assertNull(cameraFragment(activity));
        assertEquals("0/10", text(activity, R.id.txtQv1));
        assertEquals("0/5", text(activity, R.id.txtQv2));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.switch1).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.switch2).getVisibility());

        // Storage denied while the camera is granted still counts as a denial.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        Launcher.answerPermissions(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        // A different request object shows that the app asked again instead of giving up.
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        assertEquals("Camera permission is required", ShadowToast.getTextOfLatestToast());
        assertNull(cameraFragment(activity));

        Launcher.grantPermissions(activity);
        // With no camera2 camera registered, granting leads to the Camera1 fragment.
        assertTrue(cameraFragment(activity) instanceof Camera1Fragment);
    }

    @Test
    public void fullLevelCameraGetsCamera2FragmentThatFillsTheResolutionSpinner() {
        Object fragment = fragmentWith(CameraCharacteristics.LENS_FACING_BACK,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        assertTrue(fragment instanceof Camera2Fragment);
        Activity activity = ((Camera2Fragment) fragment).getActivity();
        // The spinner is filled only once the preview surface is available. The single size from
        // fragmentWith is its only entry.
        Launcher.makeSurfaceAvailable(activity);
        Spinner resolutions = activity.findViewById(R.id.spinnerRes);
        assertEquals(1, resolutions.getCount());
        assertEquals("640x480", resolutions.getSelectedItem());
    }

    @Test
    public void optionSwitchesAreSavedAndRestored() {
        Switch logo = Launcher.launch().get().findViewById(R.id.switch1);
        // The logo switch starts checked. A click writes false at once, a new launch reads it
        // back, and switch2, never touched, stays on.
        assertTrue(logo.isChecked());
        logo.performClick();
        assertFalse(prefs().getBoolean(PrefKeys.keySwitch1, true));
        Activity again = Launcher.launch().get();
        assertFalse(((Switch) again.findViewById(R.id.switch1)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.switch2)).isChecked());
    }

    @Test
    public void legacyLevelCameraGetsCamera1Fragment() {
        // LEGACY is numerically above FULL but ranks lowest.
        assertTrue(fragmentWith(CameraCharacteristics.LENS_FACING_BACK,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) instanceof Camera1Fragment);
    }

    @Test
    public void externalCameraGetsCamera2FragmentAtLimitedLevel() {
        // An external lens at LIMITED level is still accepted for Camera2.
        assertTrue(fragmentWith(CameraCharacteristics.LENS_FACING_EXTERNAL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED) instanceof Camera2Fragment);
    }

    @Test
    public void privacyDialogShowsOnFirstLaunchOnly() {
        Launcher.launch();
        assertEquals("Privacy", dialogTitle());
        // Shown dialogs accumulate across launches within a test, so a count that stays at 1 means
        // the second launch showed none.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        Launcher.launch();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void countersKeepTodaysCountsAndRestartOnANewDay() {
        // A stored day equal to today keeps both counts as they were.
        saveCounts(day(0), 3, 2);
        Activity today = Launcher.launch().get();
        assertEquals("3/10", text(today, R.id.txtQv1));
        assertEquals("2/5", text(today, R.id.txtQv2));

        // A stale day resets both counters and rewrites the day to today.
        saveCounts(day(-1), 3, 2);
        Activity nextDay = Launcher.launch().get();
        assertEquals("0/10", text(nextDay, R.id.txtQv1));
        assertEquals("0/5", text(nextDay, R.id.txtQv2));
        assertEquals(day(0), prefs().getString("date", ""));
        // Defaults of -1 make a missing key visible: two stored zeros sum to 0, while a missing
        // key gives -1 or less.
        assertEquals(0, prefs().getInt(PrefKeys.selfieCountKey, -1) + prefs().getInt(PrefKeys.rearCountKey, -1));
    }

    @Test
    public void bottomSheetArrowFlipsOnExpandAndCollapse() {
        Activity activity = Launcher.launch().get();
        View sheet = activity.findViewById(R.id.bottom_sheet_layout);
        ImageView arrow = activity.findViewById(R.id.bottom_sheet_arrow);
        sheet.performClick();
        // The first click expands the sheet and points the arrow down, and the second collapses it
        // and points it up.
        assertEquals(R.drawable.icn_chevron_down, shadowOf(arrow.getDrawable()).getCreatedFromResId());
        sheet.performClick();
        assertEquals(R.drawable.icn_chevron_up, shadowOf(arrow.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void galleryOpensImageViewerOrTellsWhereThePhotosAre() {
        Activity activity = Launcher.launch().get();
        activity.findViewById(R.id.butGallery).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        // Action and type are joined so that one assertion checks both.
        assertEquals(Intent.ACTION_VIEW + " image/*", viewer.getAction() + " " + viewer.getType());

        // With checkActivities on, Robolectric throws when no activity can handle the intent, so
        // the second click takes the fallback toast naming the folder.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.butGallery).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("DCIM/EmoCam"));
    }

    @Test
    public void manualAndPrivacyButtonsOpenTheirDialogs() {
        // Marking the first run as done keeps the launch-time Privacy dialog away, so the latest
        // dialog comes from each button.
        prefs().edit().putBoolean("first_time", false).commit();
        Activity activity = Launcher.launch().get();
        activity.findViewById(R.id.butManual).performClick();
        Launcher.settle();
        assertEquals("Manual", dialogTitle());
        activity.findViewById(R.id.butPrivacy).performClick();
        Launcher.settle();
        assertEquals("Privacy", dialogTitle());
    }

    @Test
    public void settingsShowPlanUsageUpgradeChoicesAndNotice() {
        saveCounts(day(0), 3, 2);
        Activity activity = Launcher.launch().get();
        activity.findViewById(R.id.butSetting).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity2.class.getName(), intent.getComponent().getClassName());

        // Builds the settings screen from the very intent the button started, with today's counts
        // of 3 and 2 already stored.
        Activity settings = Robolectric.buildActivity(SettingsActivity2.class, intent).setup().get();
        Launcher.settle();
        assertEquals("General User", text(settings, R.id.txtUserTitle));
        assertEquals(FREE, text(settings, R.id.txtUserDetail));
        assertEquals("Selfie:  3/10\nRear:    2/5", text(settings, R.id.txtUsageDetail));
        assertTrue(text(settings, R.id.txtUpgradeDetail).startsWith("Unlocked features for personal use"));

        ((Spinner) settings.findViewById(R.id.spinnerUpgrade)).setSelection(1);
        Launcher.settle();
        assertTrue(text(settings, R.id.txtUpgradeDetail).startsWith("Unlocked features for business use"));

        settings.findViewById(R.id.butUpgrade).performClick();
        assertEquals("Not Available Now; Under Testing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsFragmentShowsStatusUsageAndFollowsStabilizerChanges() {
        // The expected usage line matches these static counts, since nothing was written to
        // PrefsFile in this test.
        PrefKeys.selfieCount = 3;
        PrefKeys.rearCount = 2;
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(host);
        // Committed before the fragment is added, so its first summary already reflects the value
        // 1.
        defaults.edit().putString("stabilizer", "1").commit();
        unused2_SettingsFragment fragment = new unused2_SettingsFragment();
        // commitNow attaches the fragment synchronously, so getView is ready on the next line.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertEquals(List.of("General User", FREE, "Today Usage", "Selfie:  3/10\nRear:    2/5",
                "Stabilizer", "Stabilizer 35"), texts(fragment.getView()));

        // The unrelated key in the same commit must not disturb the summary, which now follows the
        // value 3.
        defaults.edit().putString("stabilizer", "3").putString("elsewhere", "x").commit();
        assertEquals("Stabilizer 140", texts(fragment.getView()).get(5));
        // A value missing from the entries leaves the summary as it was.
        defaults.edit().putString("stabilizer", "9").commit();
        assertEquals("Stabilizer 140", texts(fragment.getView()).get(5));
    }
}
