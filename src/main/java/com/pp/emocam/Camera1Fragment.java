/*
 * Shows the legacy camera's preview for as long as both the TextureView's surface exists and the
 * fragment is resumed. The camera opens from whichever comes second, the surface listener or
 * onResume, and closes on pause, on surface destruction or before a switch. openCamera picks the
 * first camera with the facing from CameraSettings, writes every supported preview size into
 * CameraSettings and starts a buffered callback on the size nearest desiredSize. The camera field
 * is the only open state, and its null check makes open and close safe to call twice.
 */
package com.pp.emocam;

import android.app.Fragment;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.pp.emocam.util.Logger;

import java.io.IOException;
import java.util.List;

/**
 * Shows the preview of the legacy android.hardware.Camera on a TextureView and passes each
 * preview frame to the callback, using one callback buffer that the callback hands back.
 */
public class Camera1Fragment extends Fragment {
    private static final Logger LOGGER = new Logger();

    /**
     * Only one buffer is ever queued, so frames that arrive before the callback returns it are
     * dropped by the camera.
     */
    private final Camera.PreviewCallback callback;
    private final int layoutId;
    private final Size desiredSize;

    private TextureView textureView;
    /** The surface handed to the TextureView's listener; null until then. */
    private SurfaceTexture surface;
    private Camera camera;

    public Camera1Fragment(Camera.PreviewCallback callback, int layoutId, Size desiredSize) {
        this.callback = callback;
        this.layoutId = layoutId;
        this.desiredSize = desiredSize;
    }

    private final TextureView.SurfaceTextureListener surfaceTextureListener =
            new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                    // Kept so that onResume and switchCamera can reopen on it later without the
                    // listener firing again.
                    surface = texture;
                    openCamera();
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                    // Stops the preview before its target goes away; returning true lets the
                    // TextureView release the SurfaceTexture itself.
                    closeCamera();
                    surface = null;
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture texture) {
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
        // When the fragment resumes with a surface that already exists, the listener will not fire
        // again, so the camera has to be opened here.
        if (textureView.isAvailable()) {
            surface = textureView.getSurfaceTexture();
        }
        if (surface != null) {
            openCamera();
        }
    }

    @Override
    public void onPause() {
        // Releases the camera before the fragment pauses, so no frames reach the callback while
        // paused.
        closeCamera();
        super.onPause();
    }

    /** Reopens on the same surface; CameraSettings.isFrontCamera has already been flipped. */
    public void switchCamera() {
        closeCamera();
        if (surface != null) {
            openCamera();
        }
    }

    /** Opens the camera facing as CameraSettings.isFrontCamera says and starts the preview. */
    private void openCamera() {
        // The listener and onResume can both call this; the second call does nothing.
        if (camera != null) {
            return;
        }

        int facing = CameraSettings.isFrontCamera
                ? Camera.CameraInfo.CAMERA_FACING_FRONT
                : Camera.CameraInfo.CAMERA_FACING_BACK;
        // If no camera has the requested facing, camera 0 is used.
        int cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
                break;
            }
        }

        try {
            camera = Camera.open(cameraId);

            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            // Both lists are cleared together and filled in the same loop, so index i of one
            // always matches index i of the other after each open.
            CameraSettings.resolutionNames.clear();
            CameraSettings.resolutionSizes.clear();
            Camera.Size best = sizes.get(0);
            for (Camera.Size size : sizes) {
                CameraSettings.resolutionNames.add(size.width + "x" + size.height);
                CameraSettings.resolutionSizes.add(new int[] {size.width, size.height});
                // Strict less-than keeps the earliest size on ties. Example with desiredSize
                // 640x480: 1280x720 scores 640 + 240 = 880 and 640x480 scores 0, so 640x480 wins.
                if (distance(size) < distance(best)) {
                    best = size;
                }
            }
            parameters.setPreviewSize(best.width, best.height);
            camera.setParameters(parameters);
            // Always 90 degrees, whatever the screen's rotation.
            camera.setDisplayOrientation(90);
            camera.setPreviewTexture(surface);

            camera.setPreviewCallbackWithBuffer(callback);
            // NV21 uses 12 bits a pixel, so 640x480 gives 640 * 480 * 12 / 8 = 460800 bytes.
            camera.addCallbackBuffer(
                    new byte[best.width * best.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8]);
            camera.startPreview();
            LOGGER.info("Camera %d previewing at %dx%d", cameraId, best.width, best.height);
        } catch (IOException | RuntimeException e) {
            LOGGER.error(e, "Could not open camera %d", cameraId);
            // Releases a camera that opened but failed later; if Camera.open itself failed, camera
            // is still null and this does nothing.
            closeCamera();
        }
    }

    /**
     * Sum of the width and height differences; smaller means closer to the desired size.
     */
    private int distance(Camera.Size size) {
        return Math.abs(size.width - desiredSize.getWidth())
                + Math.abs(size.height - desiredSize.getHeight());
    }

    private void closeCamera() {
        if (camera != null) {
            camera.stopPreview();
            // The callback is detached before release so no frame is delivered during teardown.
            camera.setPreviewCallbackWithBuffer(null);
            camera.release();
            camera = null;
        }
    }
}
