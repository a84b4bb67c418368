/*
 * Hosts the camera screen: it picks a camera, mounts either a Camera2-based or a legacy
 * Camera-based fragment, and turns preview frames into an ARGB int array for a subclass to
 * analyse. Frames from either API go through the same handshake: the callback stores a conversion
 * task and a release task, calls processFrame, and turns away further frames until releaseBuffer
 * runs the release task. Settings such as resolution, flips, option switches and daily capture
 * counters live in static fields of PrefKeys and CameraSettings and are persisted to the
 * "PrefsFile" shared preferences. onCreate loads those settings before building the views, and
 * setupViews must run before updateSwitchState and onDestroy, which use the views and orientation
 * helper it creates.
 */
package com.pp.emocam;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Trace;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.pp.emocam.util.ImageConverter;
import com.pp.emocam.util.Logger;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Basic Activity which initializes any variables,
 * checks permission, and abstractly process viewed images per frame.
 */
public abstract class CameraActivity extends androidx.appcompat.app.c
        implements  ImageReader.OnImageAvailableListener,
        Camera.PreviewCallback,
        CompoundButton.OnCheckedChangeListener,
        View.OnClickListener,
        OrientationHelper.OrientationListener {
            private static final Logger logger = new Logger();

            /**
             * Request code passed to requestPermissions and matched in onRequestPermissionsResult;
             * results for any other code are left to the superclass.
             */
            private static final int REQUEST_CAMERA_PERMISSION = 1;
            private static final String PERMISSION_CAMERA = "android.permission.CAMERA";
            private static final String PERMISSION_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

            private SwitchCompat apiInfoSwitch;
            private LinearLayout bottomSheetLayout;
            private LinearLayout gestureLayout;
            private BottomSheetBehavior<LinearLayout> bottomSheet;

            /**
             * Set when a frame is handed to processFrame and cleared only by the release task;
             * while it is true both camera callbacks turn away incoming frames, so a subclass that
             * never calls releaseBuffer stops receiving frames.
             */
            private boolean isProcessingFrame = false;

            protected ImageView bottomSheetArrow;
            private Spinner stabilizerSpinner;
            private Spinner resolutionSpinner;
            /**
             * Created and enabled in setupViews; toggleCamera reads its last screenOrientation and
             * onDestroy disables it.
             */
            OrientationHelper orientationHelper;

            private Button manualButton;
            private Button privacyButton;
            ImageButton takeButton;
            ImageButton galleryButton;
            ImageButton switchCameraButton;
            private Button settingButton;

            private Button flipHButton;
            private Button flipVButton;

            private Switch option1Switch;
            private Switch option2Switch;
            private TextView firstValueText;
            private TextView secondValueText;

            FragmentTransaction fragmentTransaction;
            /**
             * Whichever fragment openCameraFragment built most recently; it is the one placed in
             * the container.
             */
            Fragment currentFragment;
            /**
             * Both stay zero until a preview size is known, and onImageAvailable skips frames
             * while either is zero. The Camera1 path fills them from the camera parameters, the
             * Camera2 path from the fragment's size listener.
             */
            protected int previewWidth = 0;
            protected int previewHeight = 0;
            /**
             * Luma row stride in bytes: the preview width for Camera1 data, the first plane's
             * stride for Camera2 images.
             */
            private int rowStride;

            private Handler backgroundHandler;
            private HandlerThread backgroundThread;

            /**
             * Both are replaced on every accepted frame; frameTask converts that frame into
             * rgbPixels and releaseCallback hands the frame back and clears isProcessingFrame.
             */
            private Runnable frameTask;
            private Runnable releaseCallback;
            /**
             * Y, U and V byte arrays. The Camera2 path fills all three through copyPlanes and
             * reuses them frame after frame; the Camera1 path only sets index 0 to the callback
             * buffer.
             */
            private byte[][] yuvPlanes = new byte[3][];
            /**
             * Output buffer of previewWidth*previewHeight ARGB ints, e.g. 307200 for 640x480,
             * allocated once and overwritten by every conversion.
             */
            private int[] rgbPixels = null;

            /**
             * Set as a side effect of selectCameraId; openCameraFragment builds the Camera2
             * fragment when it is true and the Camera1 fragment otherwise.
             */
            private boolean supportsLevel2;

            /**
             * Set just before the resolution spinner is populated so the next selection event is
             * swallowed instead of opening the confirm dialog; every event clears it again.
             */
            Boolean ignoreSelection = false;
            /**
             * Records that a fragment has been committed into the container at least once.
             */
            Boolean fragmentCreated = false;

            /**
             * openCameraFragment assigns whichever one matches supportsLevel2; toggleCamera tries
             * camera1Fragment first.
             */
            Camera2Fragment camera2Fragment = null;
            Camera1Fragment camera1Fragment = null;

            /** Abstract */
            protected abstract void processFrame();
            /**
             * Called once the preview size is known: from onPreviewFrame with a fixed rotation of
             * 90, or from the Camera2 fragment's size listener after previewWidth and
             * previewHeight have been stored.
             */
            protected abstract void onPreviewSizeChosen(final Size size, final int rotation);
            /**
             * The layout id and the desired size are passed to whichever camera fragment
             * openCameraFragment builds.
             */
            protected abstract int getCameraLayoutId();
            protected abstract Size getDesiredPreviewSize();
            /**
             * Called from onCheckedChanged with the API info switch's new state.
             */
            protected abstract void setNnapiEnabled(boolean enabled);

            /**
             * Runs the latest frame's conversion on the calling thread and returns the shared
             * rgbPixels array, whose contents change on the next call. Call it only after a frame
             * has reached processFrame, since frameTask is assigned there.
             */
            protected int[] getRgbPixels() {
                frameTask.run(); // Convert the current frame and return it.
                return rgbPixels;
            }

            // Sets toolbar as the actionbar
            @Override
            protected void onCreate(final Bundle savedInstanceState) {
                // The stored width and height are read here before resetResolution writes 640x480
                // back, so a size saved by confirmResolutionChange applies to the launch that
                // follows it, and the launch after that starts from 640x480 again.
                loadPreferences();
                resetResolution();

                logger.debug("onCreate " + this);
                // Passing null instead of savedInstanceState means the framework restores no saved
                // state, including previously attached fragments; openCameraFragment builds the
                // camera fragment afresh.
                super.onCreate(null);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                setContentView(R.layout.tfe_od_activity_camera);
                Toolbar toolbar = findViewById(R.id.toolbar);
                F(toolbar);
                y().s(false);

                // Without both permissions the fragment is opened later, from
                // onRequestPermissionsResult once the user grants them.
                if (checkPermissions()){
                    openCameraFragment();
                } else {
                    requestCameraPermission();
                }

                apiInfoSwitch = findViewById(R.id.api_info_switch);
                apiInfoSwitch.setOnCheckedChangeListener(this);
                bottomSheetLayout = findViewById(R.id.bottom_sheet_layout);
                gestureLayout = findViewById(R.id.gesture_layout);
                bottomSheet = BottomSheetBehavior.I(bottomSheetLayout);
                bottomSheetArrow = findViewById(R.id.bottom_sheet_arrow);

                // The gesture layout's height is only known after measuring, so this listener
                // waits for the first layout pass, removes itself so it runs once, and then passes
                // the measured height to the bottom sheet.
                ViewTreeObserver vto = gestureLayout.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Before API 16 the removal method has the older name
                                // removeGlobalOnLayoutListener; from API 16 on,
                                // removeOnGlobalLayoutListener is used.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    gestureLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                } else {
                                    gestureLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                                int height = gestureLayout.getMeasuredHeight();

                                bottomSheet.P(height);
                            }
                        });
                bottomSheet.O(false);

                bottomSheet.M(
                        new BottomSheetBehavior.b_2() {
                            @Override
                            public void b(View bottomSheet, int newState) {
                                // The chevron points down while expanded and up while settling or
                                // collapsed; other states leave the icon unchanged.
                                switch (newState) {
                                    case BottomSheetBehavior.STATE_EXPANDED:
                                        bottomSheetArrow.setImageResource(R.drawable.icn_chevron_down);
                                        break;
                                    case BottomSheetBehavior.STATE_SETTLING:
                                    case BottomSheetBehavior.STATE_COLLAPSED:
                                        bottomSheetArrow.setImageResource(R.drawable.icn_chevron_up);
                                        break;
                                }
                            }

                            @Override
                            public void a(View bottomSheet, float slideOffset) {
                            }
                        });
                // Set up the user interface.
                setupViews();
                // Runs after setupViews because it uses the switches and value texts that
                // setupViews looks up. The option switch listeners are already attached, so a
                // setChecked that changes a switch also writes that value back to preferences.
                updateSwitchState();

            }

            @Override
            public void onOrientationChanged(OrientationHelper.ScreenOrientation orientation) {
                setScreenOrientation(orientation);
            }

            /** Configures the screen orientation dependent on the preview and orientation */
            void setScreenOrientation(OrientationHelper.ScreenOrientation orientation) {
                // Resets to 0 first, so a null orientation leaves 0. Example: REVERSED_LANDSCAPE
                // gives 90 and LANDSCAPE gives 270.
                CameraSettings.orientation = 0;

                if (orientation == null) {
                    Log.d("ERROR NULL", "ERROR NULL ScreenOrientation");
                    return;
                }


                switch (orientation) {
                    case LANDSCAPE:
                        CameraSettings.orientation = 270;
                        break;
                    case REVERSED_LANDSCAPE:
                        CameraSettings.orientation = 90;
                        break;
                    case PORTRAIT:
                        CameraSettings.orientation = 0;
                        break;
                    case REVERSED_PORTRAIT:
                        CameraSettings.orientation = 180;
                        break;
                }
            }

            // Change between front and back facing camera
            public void toggleCamera() {
                // Flipped before selectCameraId runs, because that method picks the camera whose
                // facing matches this flag.
                CameraSettings.isFrontCamera = !CameraSettings.isFrontCamera;

                if(camera1Fragment != null)
                {
                    System.out.println("doSwitch01");
                    camera1Fragment.switchCamera();
                }
                else if(camera2Fragment != null)
                {
                    System.out.println("doSwitch02");

                    // The Camera2 fragment is paused, given the new id and resumed so it reopens
                    // the camera with that id; selectCameraId returns null when no camera matches.
                    String cameraId = selectCameraId();
                    camera2Fragment.onPause();
                    camera2Fragment.setCamera(cameraId);
                    camera2Fragment.onResume();
                }

                // Recomputes CameraSettings.orientation from the helper's last reported
                // orientation after the switch.
                setScreenOrientation(orientationHelper.screenOrientation);

            }

            // Displays dialog with instructions
            public void showManualDialog() {
                new ManualDialog().x1(p(), "manual dialog");
            }

            // Displays dialog with privacy settings
            public void showPrivacyDialog() {
                new PrivacyDialog().x1(p(), "privacy dialog");
            }

            /** Callback for android.hardware.Camera API */
            @Override
            public void onPreviewFrame(final byte[] bytes, final Camera camera) {
                // Only one frame is in flight at a time: while the previous frame has not been
                // released, new frames are dropped here.
                if (isProcessingFrame) {
                    logger.warn("Dropping frame!");
                    return;
                }

                try {
                    // Populates the resolution spinner once the choices are known
                    setupResolutionSpinner();

                    // Initialize the storage bitmaps once when the resolution is known.
                    if (rgbPixels == null) {
                        // rgbPixels being null marks the first frame; its size comes from the
                        // camera parameters, and the rotation passed on is always 90.
                        final Camera.Size previewSize = camera.getParameters().getPreviewSize();
                        previewHeight = previewSize.height;
                        previewWidth = previewSize.width;
                        rgbPixels = new int[previewWidth * previewHeight];
                        onPreviewSizeChosen(new Size(previewSize.width, previewSize.height), 90);
                    }
                } catch (final Exception e) {
                    // A failure here returns before isProcessingFrame is set, so the next frame is
                    // tried normally.
                    logger.error(e, "Exception!");
                    return;
                }

                isProcessingFrame = true;
                yuvPlanes[0] = bytes;
                // For this path the luma rows are packed without padding, so the stride equals the
                // width.
                rowStride = previewWidth;

                // Both tasks capture this frame's bytes and camera, so a task always converts and
                // returns the buffer of the frame it was built for.
                frameTask =
                        new Runnable() {
                            @Override
                            public void run() {
                                ImageConverter.convertYuv420SpToArgb(bytes, previewWidth, previewHeight, rgbPixels);
                            }
                        };

                releaseCallback =
                        new Runnable() {
                            @Override
                            public void run() {
                                // Returns the buffer to the camera's callback queue so it can be
                                // filled with a later frame.
                                camera.addCallbackBuffer(bytes);
                                isProcessingFrame = false;
                            }
                        };


                // processFrame is expected to call getRgbPixels to convert the frame and
                // releaseBuffer to free it; until the release task runs, every later frame is
                // dropped.
                processFrame();
            }

            /* Callback for android.hardware.Camera2 API */
            @Override
            public void onImageAvailable(final ImageReader reader) {
                // We need wait until we have some size from onPreviewSizeChosen Initialize the storage bitmaps once when the resolution is known.
                if (previewWidth == 0 || previewHeight == 0) {
                    return;
                }
                // Allocated on the first frame after the size is known; later size changes do not
                // reallocate it.
                if (rgbPixels == null) {
                    rgbPixels = new int[previewWidth * previewHeight];
                }

                try {
                    // acquireLatestImage discards older queued images and returns null when none
                    // is ready.
                    final Image image = reader.acquireLatestImage();

                    if (image == null) {
                        return;
                    }

                    // While a frame is still in flight the new image is closed at once, so skipped
                    // frames do not hold the ImageReader's limited slots.
                    if (isProcessingFrame) {
                        image.close();
                        return;
                    }
                    isProcessingFrame = true;
                    Trace.beginSection("imageAvailable");
                    final Image.Plane[] planes = image.getPlanes();
                    // Plane bytes are copied into yuvPlanes before the task is built, so the
                    // conversion reads these copies rather than the image buffers.
                    copyPlanes(planes, yuvPlanes);


                    // Capture necessary values from planes before going into background thread
                    rowStride = planes[0].getRowStride();
                    // Plane 1's row and pixel strides are used for both chroma planes in the
                    // conversion.
                    final int uvRowStride = planes[1].getRowStride();
                    final int uvPixelStride = planes[1].getPixelStride();

                    frameTask = new Runnable() {
                                @Override
                                public void run() {
                                    final byte[] yData = yuvPlanes[0];
                                    final byte[] uData = yuvPlanes[1];
                                    final byte[] vData = yuvPlanes[2];

                                    ImageConverter.convertYuv420ToArgb(yData, uData, vData, previewWidth, previewHeight, rowStride, uvRowStride, uvPixelStride, rgbPixels);
                                }
                            };

                    // The image stays acquired until releaseBuffer runs; closing it returns its
                    // slot to the ImageReader, and clearing the flag lets the next image through.
                    releaseCallback = new Runnable() {
                                @Override
                                public void run() {
                                    image.close();
                                    isProcessingFrame = false;
                                }
                            };

                    processFrame();
                } catch (final Exception e) {
                    // The Trace section opened above is also ended on this path, so begin and end
                    // calls stay paired.
                    logger.error(e, "Exception!");
                    Trace.endSection();
                    return;
                }

                // Normal path: closes the section opened before the planes were copied.
                Trace.endSection();
            }

            /**
             * Does nothing before the first accepted frame; subclasses call it once per
             * processFrame to free that frame.
             */
            protected void releaseBuffer() {
                if(releaseCallback != null) {
                    releaseCallback.run();
                }
            }

            /** Check if permissions are granted. Below Android 6 they are granted at install. */
            private boolean checkPermissions() {
                // On Android 6 and later both the camera and the external storage write permission
                // must be granted at runtime.
                return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (checkSelfPermission(PERMISSION_CAMERA) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(PERMISSION_WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            }

            /** Handle permissions */
            @Override
            public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults){
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                if (requestCode == REQUEST_CAMERA_PERMISSION){
                    // Both permissions must be granted. Any denial asks again.
                    if ( allGranted(grantResults)) openCameraFragment();
                    else requestCameraPermission();
                }
            }

            /**
             * An empty results array gives true, since the loop has nothing to reject.
             */
            private static boolean allGranted(int[] grantResults){
                for (int result : grantResults) if (result != PackageManager.PERMISSION_GRANTED) return false;
                return true;
            }

            protected void openCameraFragment() {
                // Must run before the supportsLevel2 test, because selectCameraId sets that flag
                // for the camera it chooses.
                String cameraId = selectCameraId();

                if (supportsLevel2){
                    camera2Fragment =
                            Camera2Fragment.newInstance(
                                    new Camera2Fragment.PreviewSizeListener() {
                                        @Override
                                        public void onPreviewSizeChosen(final Size size, final int rotation) {
                                            // Storing the size first lets onImageAvailable stop
                                            // skipping frames before the subclass is told of the
                                            // size.
                                            previewHeight = size.getHeight();
                                            previewWidth = size.getWidth();

                                            CameraActivity.this.onPreviewSizeChosen(size, rotation);}
                                    },
                                    this,
                                    getCameraLayoutId(),
                                    getDesiredPreviewSize());

                    camera2Fragment.setCamera(cameraId);
                    currentFragment = camera2Fragment;
                } else {
                    camera1Fragment = new Camera1Fragment(this,getCameraLayoutId(), getDesiredPreviewSize());
                    currentFragment = camera1Fragment;
                }

                // Both branches replace whatever occupies the container with currentFragment; the
                // first commit also sets fragmentCreated.
                if (fragmentCreated.equals(false))
                {
                    fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.container, currentFragment).commit();
                    fragmentCreated = true;
                } else {
                    fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.container, currentFragment);
                    fragmentTransaction.commit();
                }
            }

            public boolean isReady(){
                return ready;
            }
            private boolean ready = false;


            @Override
            public synchronized void onStart() {
                logger.debug("onStart " + this);
                super.onStart();
            }

            /** Resume creates a new thread and its handler */
            @Override
            public synchronized void onResume() {
                logger.debug("onResume " + this);
                super.onResume();

                // A fresh thread is made on every resume; onPause quits and joins it, so between
                // onPause and the next onResume there is no handler.
                backgroundThread = new HandlerThread("inference");
                backgroundThread.start();
                backgroundHandler = new Handler(backgroundThread.getLooper());
            }

            /** Pause quits the current thread and removes its handler */
            @Override
            public synchronized void onPause() {


                logger.debug("onPause " + this);
                // quitSafely lets messages already due run before the looper stops, and join waits
                // for that; if join is interrupted, the fields keep the old thread and handler.
                backgroundThread.quitSafely();
                try {
                    backgroundThread.join();
                    backgroundThread = null;
                    backgroundHandler = null;
                } catch (final InterruptedException e) {
                    logger.error(e, "Exception!");
                }

                super.onPause();
            }



            /** on Stop*/
            @Override
            public synchronized void onStop() {
                logger.debug("onStop " + this);
                super.onStop();
            }

            /** On Destroy */
            @Override
            public synchronized void onDestroy() {
                logger.debug("onDestroy " + this);
                orientationHelper.disable();
                super.onDestroy();
            }

            /** Posts a task to the background thread's handler */
            protected synchronized void runOnBackground(final Runnable r) {
                // Tasks posted while paused are dropped. The method is synchronized like onResume
                // and onPause, so it never sees the handler halfway through being swapped.
                if (backgroundHandler != null) {
                    backgroundHandler.post(r);
                }
            }



            /** Prompt user to change permissions */
            private void requestCameraPermission() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The toast appears only when the system suggests a rationale; the request for
                    // both permissions is made either way. Below Android 6 nothing is requested,
                    // matching checkPermissions.
                    if (shouldShowRequestPermissionRationale(PERMISSION_CAMERA)) {
                        Toast.makeText(CameraActivity.this,"Camera permission is required", Toast.LENGTH_LONG).show();
                    }
                    requestPermissions(new String[] {PERMISSION_CAMERA, PERMISSION_WRITE_EXTERNAL_STORAGE}, REQUEST_CAMERA_PERMISSION);
                }
            }

            /** Returns the display rotation in degrees */
            protected int getDisplayRotation() {
                // Maps Surface rotation constants to degrees. Any other value gives 0.
                final int rotation = getWindowManager().getDefaultDisplay().getRotation();
                switch (rotation) {
                    case Surface.ROTATION_0:
                        return 0;
                    case Surface.ROTATION_90:
                        return 90;
                    case Surface.ROTATION_180:
                        return 180;
                    case Surface.ROTATION_270:
                        return 270;
                    default:
                        return 0;
                }
            }

            /**
             * Each target array is sized to its plane's buffer capacity on the first call and then
             * reused, so plane sizes must stay the same from frame to frame.
             */
            protected void copyPlanes(final Image.Plane[] planes, final byte[][] yuvBytes) {
                for (int i = 0; i < planes.length; ++i) {
                    final ByteBuffer buffer = planes[i].getBuffer();
                    if (yuvBytes[i] == null) {
                        logger.debug("Initializing buffer %d at size %d", i, buffer.capacity());
                        yuvBytes[i] = new byte[buffer.capacity()];
                    }
                    // get fills the whole array starting at the buffer's position; a buffer
                    // holding fewer bytes than the array throws BufferUnderflowException.
                    buffer.get(yuvBytes[i]);
                }
            }

            /**
             * Returns the id of the first camera that faces the side chosen by
             * CameraSettings.isFrontCamera and has a stream configuration map, setting
             * supportsLevel2 for it on the way.
             */
            private String selectCameraId() {
                CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
                    try {
                        // returns array of supported cameraIds
                        String[] cameraIdArray = manager.getCameraIdList();

                        for (String cameraId : cameraIdArray) {
                            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);


                            // Cameras facing away from the wanted side are skipped, while cameras
                            // with no facing value or an external facing pass for either side.
                            // Example: with isFrontCamera true, LENS_FACING_BACK cameras are
                            // skipped.
                            if((CameraSettings.isFrontCamera && facing != null && facing == CameraCharacteristics.LENS_FACING_BACK)||
                                    (!CameraSettings.isFrontCamera && facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT)){
                                continue;
                            }

                            StreamConfigurationMap map =  characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                            // A camera without a stream configuration map cannot report output
                            // sizes and is skipped.
                            if (map == null) {
                                continue;
                            }

                            // External cameras and cameras at FULL level or above get the Camera2
                            // fragment; LIMITED and LEGACY ones get the Camera1 fragment.
                            if (facing == CameraCharacteristics.LENS_FACING_EXTERNAL || isHardwareLevelSupported(characteristics, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)){
                                supportsLevel2 = true;
                            } else {
                                supportsLevel2 = false;
                            }

                            logger.info("Camera API lv2?: %s", supportsLevel2);
                            // The first camera that passes the checks is returned, so the order of
                            // getCameraIdList decides between equal candidates.
                            return cameraId;
                        }
                    } catch (CameraAccessException e) {
                        logger.error(e, "Not allowed to access camera");
                }

                // Reached when no camera matches or access fails; supportsLevel2 then keeps its
                // previous value.
                return null;
            }

            /**
             * Tells whether the camera's hardware level meets requiredLevel, treating LEGACY as a
             * level that only matches itself and comparing the other levels numerically.
             */
            private boolean isHardwareLevelSupported(CameraCharacteristics c, int requiredLevel) {
                int deviceLevel = c.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                System.out.println("deviceLevel " + deviceLevel);
                // LEGACY has the value 2, above FULL's 1, so a plain comparison would rank it
                // above FULL; it therefore matches only an exact LEGACY requirement.
                if (deviceLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    System.out.println("isHardwareLevelSupported TRUE");
                    return requiredLevel == deviceLevel;
                }
                // deviceLevel is not LEGACY, can use numerical sort
                System.out.println("isHardwareLevelSupported FALSE");
                // Example: LIMITED (0) fails a FULL (1) requirement, while FULL (1) and LEVEL_3
                // (3) pass it.
                return requiredLevel <= deviceLevel;
            }

            /** Loads the saved settings from preferences */
            void loadPreferences() {
                // Reads every stored setting into static fields; missing keys fall back to the
                // defaults given here, e.g. 640x480 for the resolution.
                try {
                    SharedPreferences prefs = getSharedPreferences("PrefsFile", MODE_PRIVATE);
                    int width = prefs.getInt("w", 640);
                    int height = prefs.getInt("h", 480);

                    CameraSettings.setResolution(width, height);

                    /** Date counting */
                    String today = new SimpleDateFormat("MMdd", Locale.JAPAN).format(new Date());
                    // The day key holds only month and day. When it differs from today's, e.g. a
                    // stored 0314 with today's 0315, both counts are zeroed and the new key is
                    // saved; the same month and day in another year count as the same day.
                    PrefKeys.date = prefs.getString(PrefKeys.keyDate, "");

                    if (PrefKeys.date.equals(today)) {
                        PrefKeys.selfieCount = prefs.getInt(PrefKeys.selfieCountKey, 0);
                        PrefKeys.rearCount = prefs.getInt(PrefKeys.rearCountKey, 0);
                    } else {
                        PrefKeys.selfieCount = 0;
                        PrefKeys.rearCount = 0;
                        PrefKeys.date = today;

                        saveCounters();
                        saveDate();
                    }

                    /** Resolution Spinner */
                    int storedResolutionIndex = prefs.getInt(PrefKeys.keyResolutionIndex, 0);
                    // A stored index that differs from the current one marks the resolution as
                    // pending and changed for code that reads CameraSettings.
                    if (storedResolutionIndex != CameraSettings.resolutionIndex) {
                        CameraSettings.resolutionUpdatePending = true;
                        CameraSettings.resolutionChanged = true;
                    }
                    PrefKeys.savedResolutionIndex = storedResolutionIndex;

                    /** Stabilizer Spinner */
                    PrefKeys.stabilizerIndex = prefs.getInt(PrefKeys.keyStabilizer, 2);
                    // The stabilizer index defaults to 2 and the mode to 0; below, both option
                    // switches default to on and all four flips to off.
                    PrefKeys.modeIndex = prefs.getInt(PrefKeys.keyMode, 0);

                    /** Option switches */
                    PrefKeys.switch1Enabled = prefs.getBoolean(PrefKeys.keySwitch1, true);
                    PrefKeys.switch2Enabled = prefs.getBoolean(PrefKeys.keySwitch2, true);

                    /** Flip settings for the front and back camera */
                    PrefKeys.frontFlipV = prefs.getBoolean(PrefKeys.keyFrontFlipV, false);
                    PrefKeys.frontFlipH = prefs.getBoolean(PrefKeys.keyFrontFlipH, false);
                    PrefKeys.backFlipV = prefs.getBoolean(PrefKeys.keyBackFlipV, false);
                    PrefKeys.backFlipH = prefs.getBoolean(PrefKeys.keyBackFlipH, false);

                } catch (Exception e) {
                    // Any exception stops loading at that point and saves PrefKeys.date as it
                    // stands, leaving the later fields at their previous values.
                    saveDate();
                }
            }

            /**
             * Starts the app's own launch intent with CLEAR_TOP and NEW_TASK; this method does not
             * finish the current activity itself.
             */
            void restartApp() {
                Intent i = getBaseContext().getPackageManager()
                        .getLaunchIntentForPackage(getBaseContext().getPackageName());
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }

            void openSettings(){
                Intent openSettings = new Intent(CameraActivity.this, SettingsActivity2.class);
                startActivity(openSettings);

            }

            void showToast(String toastMsg) {
                Toast toast = Toast.makeText(getApplicationContext(),toastMsg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

            /** Shows the counters, or infinity when unlimited */
            void updateCounters() {
                // userLevel 1 makes the first counter unlimited; level 2 or more makes both
                // unlimited.
                if (PrefKeys.userLevel > 0) {
                    firstValueText.setText("∞");
                } else {
                    // Example: selfieCount 3 with selfieLimit 10 shows "3/10".
                    firstValueText.setText(PrefKeys.selfieCount + "/" + PrefKeys.selfieLimit);

                }
                if (PrefKeys.userLevel > 1) {
                    secondValueText.setText("∞");
                } else {
                    secondValueText.setText(PrefKeys.rearCount + "/" + PrefKeys.rearLimit);
                }
            }

            /** Updates whether the switch's are given a state (pressed / not pressed) */
            void updateSwitchState() {
                // Switch states are set even when the switches are hidden; they become invisible
                // when userLevel is below 1, and nothing here makes them visible again.
                option1Switch.setChecked(PrefKeys.switch1Enabled);
                option2Switch.setChecked(PrefKeys.switch2Enabled);
                if (PrefKeys.userLevel < 1) {
                    option1Switch.setVisibility(View.INVISIBLE);
                    option2Switch.setVisibility(View.INVISIBLE);
                }

                updateCounters();
            }

            /** Launches different functions depending on the key pressed */
            @Override
            public void onClick(final View view) {
                // Only the views registered in setupViews send clicks here; any other id falls
                // through the switch without effect.
                switch (view.getId()) {
                    case R.id.butTake:
                        takePicture();
                        break;
                    case R.id.butSwitch:
                        toggleCamera();
                        break;
                    case R.id.butGallery:
                        openGallery();
                        break;
                    case R.id.butManual:
                        showManualDialog();
                        break;
                    case R.id.butPrivacy:
                        showPrivacyDialog();

                        break;
                    case R.id.butSetting:
                        openSettings();
                        break;
                    case R.id.butFlipH:
                        // Flips are stored per camera side: the pair for the active camera is
                        // toggled and saved at once, and the other pair is left untouched.
                        if (CameraSettings.isFrontCamera) {
                            PrefKeys.frontFlipH = !PrefKeys.frontFlipH;
                            saveBoolean(PrefKeys.keyFrontFlipH, PrefKeys.frontFlipH);
                        } else {
                            PrefKeys.backFlipH = !PrefKeys.backFlipH;
                            saveBoolean(PrefKeys.keyBackFlipH, PrefKeys.backFlipH);
                        }

                        System.out.println("FlipH " + PrefKeys.frontFlipH + " " + PrefKeys.backFlipH);

                        break;
                    case R.id.butFlipV:
                        if (CameraSettings.isFrontCamera) {
                            PrefKeys.frontFlipV = !PrefKeys.frontFlipV;
                            saveBoolean(PrefKeys.keyFrontFlipV, PrefKeys.frontFlipV);
                        } else {
                            PrefKeys.backFlipV = !PrefKeys.backFlipV;
                            saveBoolean(PrefKeys.keyBackFlipV, PrefKeys.backFlipV);
                        }
                        System.out.println("FlipV " + PrefKeys.frontFlipV + " " + PrefKeys.backFlipV);

                        break;
                }

            }

            void takePicture(){

            }

            void openGallery(){

            }

            void setupViews(){
                // Stabilizer choices come from the stable_arrays resource; the saved index, which
                // defaults to 2, is selected before the listener is attached.
                stabilizerSpinner = findViewById(R.id.spinnerStabilizer);
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.stable_arrays, android.R.layout.simple_spinner_item);

                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                stabilizerSpinner.setAdapter(adapter);
                stabilizerSpinner.setSelection(PrefKeys.stabilizerIndex);
                stabilizerSpinner.setOnItemSelectedListener(
                        new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                                // Each selection passes its index to
                                // EmotionRenderer.setWindowLevel and saves it under keyStabilizer
                                // for loadPreferences to restore.
                                EmotionRenderer.setWindowLevel(pos);
                                saveInt(PrefKeys.keyStabilizer, pos);

                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        }
                );

                // The helper reports to onOrientationChanged; because it is enabled here,
                // onDestroy disables it.
                orientationHelper = new OrientationHelper(this, SensorManager.SENSOR_DELAY_NORMAL, this);
                orientationHelper.enable();

                // Buttons
                galleryButton = findViewById(R.id.butGallery);
                takeButton = findViewById(R.id.butTake);
                switchCameraButton = findViewById(R.id.butSwitch);
                manualButton = findViewById(R.id.butManual);
                privacyButton = findViewById(R.id.butPrivacy);
                settingButton = findViewById(R.id.butSetting);
                flipHButton = findViewById(R.id.butFlipH);
                flipVButton = findViewById(R.id.butFlipV);

                // Switch's
                option1Switch = findViewById(R.id.switch1);
                option2Switch = findViewById(R.id.switch2);
                firstValueText = findViewById(R.id.txtQv1);
                secondValueText = findViewById(R.id.txtQv2);

                manualButton.setOnClickListener(this);
                galleryButton.setOnClickListener(this);
                takeButton.setOnClickListener(this);
                switchCameraButton.setOnClickListener(this);
                privacyButton.setOnClickListener(this);
                settingButton.setOnClickListener(this);
                flipHButton.setOnClickListener(this);
                flipVButton.setOnClickListener(this);

                // Each option switch writes its state to PrefKeys and to preferences on every
                // change.
                option1Switch.setOnCheckedChangeListener(
                        new Switch.OnCheckedChangeListener(){
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                PrefKeys.switch1Enabled = b;
                                saveBoolean(PrefKeys.keySwitch1, b);
                            }
                        }
                );

                option2Switch.setOnCheckedChangeListener(
                        new Switch.OnCheckedChangeListener(){
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                PrefKeys.switch2Enabled = b;
                                saveBoolean(PrefKeys.keySwitch2, b);
                            }
                        }
                );
                // Runs last, once the privacy button and all listeners exist.
                handleFirstRun();
            }

            void handleFirstRun() {
                // first_time defaults to true, so the privacy dialog shows until the flag is
                // committed as false; an exception while reading also shows the dialog and clears
                // the flag.
                SharedPreferences settings = getSharedPreferences("PrefsFile", MODE_PRIVATE);

                try{
                    if (settings.getBoolean("first_time", true)) {
                        // Show the privacy dialog on the first launch
                        showPrivacyDialog();
                        settings.edit().putBoolean("first_time", false).commit();
                    }
                } catch (Exception e) {
                    showPrivacyDialog();
                    settings.edit().putBoolean("first_time", false).commit();
                }
            }

            // Receives value from elsewhere rather than it being written in the code
            public void setResolutionChoices(String[] resArray) {
                // Resolution Spinner
                ArrayAdapter r_adapter = new ArrayAdapter<>(CameraActivity.this, android.R.layout.simple_spinner_item, resArray);
                // Replaces the adapter, discarding earlier choices; resolutionSpinner must already
                // be looked up, which setupResolutionSpinner does before calling this.
                r_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                resolutionSpinner.setAdapter(r_adapter);

            }

            void applyResolution(int position) {
                // position indexes resolutionSizes in the same order resolutionNames fills the
                // spinner, and each entry holds width then height. The new size only takes effect
                // after the restart, when loadPreferences reads it.
                int[] resInt = CameraSettings.resolutionSizes.get(position);
                saveResolution(resInt[0], resInt[1]);
            }

            void setupResolutionSpinner() {
                // Looked up on every call, even after the spinner is populated; the Camera1 path
                // calls this for each preview frame.
                resolutionSpinner = findViewById(R.id.spinnerRes);

                // The spinner is populated only once
                if (spinnerPopulated) {
                    return;
                }

                // With no resolution names yet, the spinner stays empty and the next call tries
                // again.
                if (CameraSettings.resolutionNames.size() > 0) {
                    String[] arr = CameraSettings.resolutionNames.toArray(new String[0]);
                    ignoreSelection = true;

                    setResolutionChoices(arr);

                    // The current size is formatted as WxH, e.g. 1280x720, and matched against the
                    // spinner labels ignoring case.
                    String current = CameraSettings.resolutionWidth + "x" + CameraSettings.resolutionHeight;
                    resolutionSpinner.setSelection(findSpinnerPosition(resolutionSpinner, current)); // Either find the position of string or default to zero.

                    spinnerPopulated = true;
                    resolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                            // show dialog and confirm the change
                            if (!ignoreSelection) {
                                confirmResolutionChange(position);
                            }
                            // Cleared on every event, so only the first event after population is
                            // skipped.
                            ignoreSelection = false;
                        }

                        @Override
                        public void onNothingSelected(final AdapterView<?> parent) {
                        }
                    });
                }
            }

            /**
             * Set once the spinner has choices and a listener; setupResolutionSpinner returns
             * early from then on.
             */
            Boolean spinnerPopulated = false;


            /**
             * Writes the 640x480 defaults; onCreate calls it right after loadPreferences has read
             * the stored size.
             */
            void resetResolution() {
                SharedPreferences prefs = getSharedPreferences("PrefsFile", MODE_PRIVATE);
                prefs.edit().putInt("w", 640).commit();
                prefs.edit().putInt("h", 480).commit();
            }

            /**
             * Each value is committed synchronously in its own edit.
             */
            void saveResolution(int w, int h) {
                SharedPreferences prefs = getSharedPreferences("PrefsFile", MODE_PRIVATE);
                prefs.edit().putInt("w", w).commit();
                prefs.edit().putInt("h", h).commit();
            }


            /**
             * Like the other save helpers, opens PrefsFile and commits synchronously on the
             * calling thread, so the value is written before the method returns.
             */
            void saveInt(String key, int value) {
                SharedPreferences prefs = getSharedPreferences("PrefsFile", MODE_PRIVATE);
                prefs.edit().putInt(key, value).commit();
            }

            void saveBoolean(String key, Boolean value) {
                SharedPreferences prefs = getSharedPreferences("PrefsFile", MODE_PRIVATE);
                prefs.edit().putBoolean(key, value).commit();
            }

            /**
             * Saves PrefKeys.date as it currently stands; loadPreferences compares it with today's
             * month-day key.
             */
            void saveDate() {
                SharedPreferences prefs = getSharedPreferences("PrefsFile", MODE_PRIVATE);
                prefs.edit().putString(PrefKeys.keyDate, PrefKeys.date).commit();
            }

            /**
             * Persists both daily counters so loadPreferences can restore them on a launch during
             * the same day.
             */
            void saveCounters() {
                SharedPreferences prefs = getSharedPreferences("PrefsFile", MODE_PRIVATE);
                prefs.edit().putInt(PrefKeys.selfieCountKey, PrefKeys.selfieCount).commit();
                prefs.edit().putInt(PrefKeys.rearCountKey, PrefKeys.rearCount).commit();
            }

            /**
             * Nothing changes unless the user confirms: confirming saves the chosen size and
             * relaunches the app, and the no button only dismisses the dialog.
             */
            void confirmResolutionChange(int position) {
                new AlertDialog.Builder(this)
                        .setTitle("Resolution Change")
                        .setMessage("Restart with a new resolution")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                applyResolution(position);
                                restartApp();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .setIcon(android.R.drawable.ic_lock_power_off)
                        .show();
            }

            /**
             * Returns the first position whose label equals text ignoring case, or 0 when none
             * matches, so an unknown size selects the first entry.
             */
            private static int findSpinnerPosition(Spinner spinner, String text) {
                for (int i = 0; i < spinner.getCount(); i++)
                    if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(text))
                        return i;
                return 0;
            }


            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only apiInfoSwitch registers this activity as its listener, so every call
                // reflects that switch: checked enables NNAPI and labels it NNAPI, unchecked
                // disables it and labels it TFLITE.
                setNnapiEnabled(isChecked);

                String api_info = "NNAPI";

                if(!(isChecked)){
                    api_info = "TFLITE";}

                apiInfoSwitch.setText(api_info);
            }
        }
