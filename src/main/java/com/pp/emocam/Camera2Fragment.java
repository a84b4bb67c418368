/*
 * Runs a camera2 preview whose frames go both to the TextureView and to a YUV ImageReader. A
 * background HandlerThread exists only between onResume and onPause, and the camera opens once
 * that thread and a surface both exist. The chain runs openCamera, then onOpened and startSession,
 * then onConfigured and startPreview, with each later step on the background thread. The
 * synchronized methods share imageReader, cameraDevice, captureSession and previewSurface with the
 * UI thread, and their checks close devices or sessions that arrive after closeCamera or a switch.
 * cameraId must be set through setCamera before the first open.
 */
package com.pp.emocam;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.pp.emocam.util.Logger;

import java.util.Arrays;

/**
 * Shows a camera2 preview on a TextureView and streams the same frames as YUV_420_888 into an
 * ImageReader whose listener gets each image.
 */
public class Camera2Fragment extends Fragment {
    private static final Logger LOGGER = new Logger();

    /** Told the chosen preview size and the sensor orientation each time a camera is opened. */
    public interface PreviewSizeListener {
        void onPreviewSizeChosen(Size size, int rotation);
    }

    /**
     * These are set by newInstance, not a constructor, so the fragment keeps its no-argument
     * constructor.
     */
    private PreviewSizeListener previewSizeListener;
    private ImageReader.OnImageAvailableListener imageListener;
    private int layoutId;
    private Size desiredSize;
    private String cameraId;

    private TextureView textureView;
    /** The surface handed to the TextureView's listener; null until then. */
    private SurfaceTexture surfaceTexture;
    /**
     * Chosen in openCamera and used again by startSession to size the SurfaceTexture's buffers.
     */
    private Size previewSize;

    private HandlerThread backgroundThread;
    /**
     * Null while paused; the surface listener checks it before opening.
     */
    private Handler backgroundHandler;

    private ImageReader imageReader;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    /**
     * Wraps surfaceTexture; created in startSession and released in closeCamera.
     */
    private Surface previewSurface;

    public static Camera2Fragment newInstance(
            PreviewSizeListener listener,
            ImageReader.OnImageAvailableListener imageListener,
            int layoutId,
            Size desiredSize) {
        Camera2Fragment fragment = new Camera2Fragment();
        fragment.previewSizeListener = listener;
        fragment.imageListener = imageListener;
        fragment.layoutId = layoutId;
        fragment.desiredSize = desiredSize;
        return fragment;
    }

    /** Sets the camera that the next open uses. */
    public void setCamera(String cameraId) {
        // Does not reopen anything; startSession also closes any device whose id no longer matches
        // this one.
        this.cameraId = cameraId;
    }

    private final TextureView.SurfaceTextureListener surfaceTextureListener =
            new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                    surfaceTexture = texture;
                    // Before onResume there is no background thread yet; onResume opens then.
                    if (backgroundHandler != null) {
                        openCamera();
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                    // Tears the camera down before the surface it draws into goes away; returning
                    // true lets the TextureView release the texture.
                    closeCamera();
                    surfaceTexture = null;
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture texture) {
                }
            };

    private final CameraDevice.StateCallback stateCallback =
            new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    // Runs on the background thread, because openCamera passed backgroundHandler.
                    startSession(camera);
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // Only clears the field if this device is still the current one, so an old
                    // device cannot wipe a newer one.
                    camera.close();
                    clearDevice(camera);
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    LOGGER.warn("Camera %s error %d", camera.getId(), error);
                    camera.close();
                    clearDevice(camera);
                }
            };

    private final CameraCaptureSession.StateCallback sessionCallback =
            new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    startPreview(session);
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    // The session is not stored, so the device stays open with no preview until
                    // closeCamera.
                    LOGGER.warn("Capture session configuration failed");
                }
            };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        textureView = view.findViewById(R.id.texture);
        textureView.setSurfaceTextureListener(surfaceTextureListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new thread each time, because onPause quits and drops the previous one.
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());

        // When the surface already exists its listener will not fire again, so it is picked up
        // here.
        if (textureView.isAvailable()) {
            surfaceTexture = textureView.getSurfaceTexture();
        }
        if (surfaceTexture != null) {
            openCamera();
        }
    }

    @Override
    public void onPause() {
        // Closing first means no more camera callbacks get posted; quitSafely and join then let
        // already-due work finish before the thread is gone.
        closeCamera();
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
        } catch (InterruptedException e) {
            LOGGER.error(e, "Interrupted stopping the camera thread");
        }
        // A null handler makes a later onSurfaceTextureAvailable skip opening until the next
        // onResume.
        backgroundThread = null;
        backgroundHandler = null;
        super.onPause();
    }

    /**
     * Picks the preview size, reports it and the resolution choices, creates the ImageReader
     * and asks for the camera; the rest happens in the callbacks.
     */
    private synchronized void openCamera() {
        // A non-null reader means an open is already under way or done.
        if (imageReader != null) {
            return;
        }

        final Activity activity = getActivity();
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map =
                    characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] sizes = map.getOutputSizes(SurfaceTexture.class);

            previewSize = sizes[0];
            CameraSettings.resolutionNames.clear();
            CameraSettings.resolutionSizes.clear();
            for (Size size : sizes) {
                CameraSettings.resolutionNames.add(size.getWidth() + "x" + size.getHeight());
                CameraSettings.resolutionSizes.add(new int[] {size.getWidth(), size.getHeight()});
                // Keeps the first of equal distances, as in Camera1Fragment.
                if (distance(size) < distance(previewSize)) {
                    previewSize = size;
                }
            }

            // A missing value is reported as 0.
            Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // Called on the thread that called openCamera: the UI thread from onResume or the
            // surface listener.
            previewSizeListener.onPreviewSizeChosen(
                    previewSize, sensorOrientation == null ? 0 : sensorOrientation);
            // The hosting activity must be a CameraActivity, or this cast fails on the UI thread.
            activity.runOnUiThread(() -> ((CameraActivity) activity).setupResolutionSpinner());

            // With maxImages 2, the image listener has to close each Image it acquires, because no
            // more than two can be held at once.
            imageReader = ImageReader.newInstance(
                    previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 2);
            // Images are delivered on the background thread, not the UI thread.
            imageReader.setOnImageAvailableListener(imageListener, backgroundHandler);

            // Returns at once; the result arrives in stateCallback on backgroundHandler.
            manager.openCamera(cameraId, stateCallback, backgroundHandler);
        } catch (CameraAccessException | SecurityException e) {
            LOGGER.error(e, "Could not open camera %s", cameraId);
        }
    }

    private int distance(Size size) {
        return Math.abs(size.getWidth() - desiredSize.getWidth())
                + Math.abs(size.getHeight() - desiredSize.getHeight());
    }

    /** Creates a session feeding the TextureView and the ImageReader. */
    private synchronized void startSession(CameraDevice camera) {
        // Closed meanwhile, or a stale open from before a switch or a quick pause and resume.
        if (imageReader == null || cameraDevice != null || !camera.getId().equals(cameraId)) {
            // An unwanted device is closed here so it is not left open.
            camera.close();
            return;
        }
        cameraDevice = camera;
        try {
            // The TextureView's buffers take the chosen preview size, the same size as the
            // ImageReader.
            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            previewSurface = new Surface(surfaceTexture);
            // Both surfaces must be listed here to be usable as request targets in startPreview.
            camera.createCaptureSession(
                    Arrays.asList(previewSurface, imageReader.getSurface()),
                    sessionCallback,
                    backgroundHandler);
        } catch (CameraAccessException e) {
            LOGGER.error(e, "Could not create capture session");
        }
    }

    /** Repeats a preview request targeting both surfaces of the session. */
    private synchronized void startPreview(CameraCaptureSession session) {
        // A session of a camera closed meanwhile.
        if (cameraDevice == null || session.getDevice() != cameraDevice) {
            session.close();
            return;
        }
        captureSession = session;
        try {
            CaptureRequest.Builder builder =
                    cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // Each repeated frame goes to both the screen and the ImageReader.
            builder.addTarget(previewSurface);
            builder.addTarget(imageReader.getSurface());
            // No capture callback is passed, so per-frame results are not observed.
            session.setRepeatingRequest(builder.build(), null, backgroundHandler);
        } catch (CameraAccessException e) {
            LOGGER.error(e, "Could not start preview");
        }
    }

    private synchronized void clearDevice(CameraDevice camera) {
        // Compared by identity, so a late callback from a replaced device leaves the current one
        // alone.
        if (cameraDevice == camera) {
            cameraDevice = null;
        }
    }

    private synchronized void closeCamera() {
        // Teardown runs session, device, reader, then surface; nulling imageReader makes later
        // startSession calls close stale devices.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
    }
}
