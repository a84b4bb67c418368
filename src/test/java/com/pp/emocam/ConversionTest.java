/*
 * Checks ImageConverter against Launcher.toNv21. An RGB picture sent through NV21 and back must
 * keep its colours, the strided-plane converter must agree with the NV21 one, and
 * getTransformationMatrix must put the corners where expected. A last test runs the face detector
 * on a synthetic image and checks its box in input pixels.
 */
package com.pp.emocam;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.pp.emocam.util.ImageConverter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class ConversionTest extends HostedApp {
    private static final int W = 6;
    private static final int H = 4;
    /**
     * Block colours in reading order: the top row of blocks holds entries 0 to 2 and the bottom
     * row holds 3 to 5.
     */
    private static final int[] COLOURS = {Color.WHITE, Color.BLACK, Color.RED, Color.BLUE, Color.GREEN, Color.GRAY};

    /** A 6x4 picture of 2x2 blocks, one colour a block, so chroma subsampling keeps every colour. */
    private static Bitmap blocks() {
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Pixel (5, 3) lies in block row 1, column 2, so it gets COLOURS[1 × 3 + 2], which
                // is gray.
                bitmap.setPixel(x, y, COLOURS[(y / 2) * 3 + x / 2]);
            }
        }
        return bitmap;
    }

    @Test
    public void nv21FrameConvertsBackToItsColours() {
        int[] out = new int[W * H];
        ImageConverter.convertYuv420SpToArgb(Launcher.toNv21(blocks()), W, H, out);

        for (int p = 0; p < W * H; p++) {
            // The same block lookup from a flat index. p = 23 is row 3, column 5, so the index is
            // (3 / 2) × 3 + 5 / 2 = 5.
            int expected = COLOURS[(p / W / 2) * 3 + (p % W) / 2];
            String at = "pixel " + p + ": " + Integer.toHexString(out[p]);
            assertEquals(at, 0xff, Color.alpha(out[p]));
            // A tolerance of 6 per channel absorbs the rounding of the two integer conversions.
            assertEquals(at, Color.red(expected), Color.red(out[p]), 6);
            assertEquals(at, Color.green(expected), Color.green(out[p]), 6);
            assertEquals(at, Color.blue(expected), Color.blue(out[p]), 6);
        }
    }

    @Test
    public void stridedYuv420PlanesGiveTheSamePictureAsNv21() {
        byte[] nv21 = Launcher.toNv21(blocks());
        // Strides wider than the picture add padding bytes that convertYuv420ToArgb must step
        // over.
        int yStride = W + 4;
        int uvStride = W + 2;
        byte[] y = new byte[yStride * H];
        byte[] u = new byte[uvStride * H / 2];
        byte[] v = new byte[uvStride * H / 2];
        for (int j = 0; j < H; j++) {
            System.arraycopy(nv21, j * W, y, j * yStride, W);
        }
        for (int j = 0; j < H / 2; j++) {
            for (int i = 0; i < W / 2; i++) {
                // NV21 stores V before U in each pair. Each byte goes into its own plane at pixel
                // stride 2, and the odd bytes stay unused.
                v[j * uvStride + i * 2] = nv21[W * H + j * W + i * 2];
                u[j * uvStride + i * 2] = nv21[W * H + j * W + i * 2 + 1];
            }
        }
        int[] fromNv21 = new int[W * H];
        int[] fromPlanes = new int[W * H];

        ImageConverter.convertYuv420SpToArgb(nv21, W, H, fromNv21);
        ImageConverter.convertYuv420ToArgb(y, u, v, W, H, yStride, uvStride, 2, fromPlanes);

        // Both paths read identical Y, U and V samples, so their pixels must match exactly.
        assertArrayEquals(fromNv21, fromPlanes);
    }

    private static float[] corners(Matrix matrix, int width, int height) {
        // Lists the corners as x,y pairs in the order top-left, top-right, bottom-right,
        // bottom-left.
        float[] points = {0, 0, width, 0, width, height, 0, height};
        matrix.mapPoints(points);
        return points;
    }

    @Test
    public void transformationMatrixRotatesAndScalesOntoDestination() {
        Matrix quarter = ImageConverter.getTransformationMatrix(640, 480, 300, 300, 90, false);
        // Turned clockwise: top-left lands top-right, top-right bottom-right, and so on.
        assertArrayEquals(new float[] {300, 0, 300, 300, 0, 300, 0, 0}, corners(quarter, 640, 480), 0.01f);

        // -90 normalises to 270, so the two matrices must map the corners the same way.
        assertArrayEquals(corners(ImageConverter.getTransformationMatrix(640, 480, 300, 300, 270, false), 640, 480),
                corners(ImageConverter.getTransformationMatrix(640, 480, 300, 300, -90, false), 640, 480), 0.01f);

        // Keeping the aspect fills the square with a 400x300 image centred on it.
        Matrix aspect = ImageConverter.getTransformationMatrix(640, 480, 300, 300, 0, true);
        // The larger scale, 300/480 = 0.625, makes the image 400x300. Centred on x = 150, it spans
        // -50 to 350.
        assertArrayEquals(new float[] {-50, 0, 350, 0, 350, 300, -50, 300}, corners(aspect, 640, 480), 0.01f);
    }

    @Test
    public void faceDetectorBoxesTheBrightAreaInInputPixels() throws Exception {
        Detector detector = ClassifierFactory.create(RuntimeEnvironment.getApplication().getAssets(),
                "face.tflite", "file:///android_asset/labelface.txt", 300, true);
        Bitmap image = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.rgb(40, 40, 40));
        // A flat dark grey image must yield no detection.
        assertTrue(detector.recognizeImage(image).isEmpty());

        Canvas canvas = new Canvas(image);
        // The clip limits the fill to a 100x120 bright patch whose top-left corner is at (60, 90).
        canvas.clipRect(60, 90, 160, 210);
        canvas.drawColor(Color.rgb(220, 210, 200));
        List<Detector.Recognition> found = detector.recognizeImage(image);

        assertEquals(1, found.size());
        assertEquals("face", found.get(0).getTitle());
        RectF box = found.get(0).getLocation();
        // The box must match the patch in the 300x300 input's own pixels.
        assertArrayEquals(new float[] {60, 90, 160, 210}, new float[] {box.left, box.top, box.right, box.bottom}, 0.01f);
    }
}
