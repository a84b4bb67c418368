/*
 * Turns camera YUV frames into opaque ARGB ints, one per pixel, and builds the Matrix that maps a
 * frame onto a rotated and scaled target. Both converters share yuvToArgb and differ only in how
 * they find a pixel's two chroma samples. Callers must pass an out array of at least width ×
 * height ints.
 */
package com.pp.emocam.util;

import android.graphics.Matrix;

/** Converts camera YUV frames to ARGB pixels and builds frame transformation matrices. */
public final class ImageConverter {
    private ImageConverter() {
    }

    /** Converts one BT.601 YUV sample to an opaque ARGB pixel, each channel clamped to 0..255. */
    private static int yuvToArgb(int y, int u, int v) {
        // Uses fixed-point math scaled by 1024, hence the >> 10, with +512 to round to nearest.
        // Luma below 16 counts as black. Example: y = 235 with u = v = 128 gives (219 × 1192 +
        // 512) >> 10 = 255 on every channel, which is white.
        y = Math.max(y - 16, 0) * 1192;
        u -= 128;
        v -= 128;
        int r = clamp((y + 1634 * v + 512) >> 10);
        int g = clamp((y - 833 * v - 400 * u + 512) >> 10);
        int b = clamp((y + 2066 * u + 512) >> 10);
        // clamp keeps each channel within 8 bits, so the shifts cannot spill into a neighbouring
        // channel or the alpha byte.
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : (c > 255 ? 255 : c);
    }

    /** NV21: a full-size Y plane followed by interleaved V,U samples at half resolution. */
    public static void convertYuv420SpToArgb(byte[] nv21, int width, int height, int[] out) {
        int frameSize = width * height;
        for (int j = 0; j < height; j++) {
            // Each chroma row is width bytes long and serves two luma rows, so rows j and j + 1
            // (with j even) read the same chroma row.
            int uvRow = frameSize + (j >> 1) * width;
            for (int i = 0; i < width; i++) {
                // i & ~1 rounds i down to even, so pixels i and i + 1 share one V,U pair. Example
                // with width 6, j = 3 and i = 5: uvRow = 24 + 6 = 30 and uv = 34, so V is read at
                // 34 and U at 35.
                int uv = uvRow + (i & ~1);
                out[j * width + i] = yuvToArgb(nv21[j * width + i] & 0xff, nv21[uv + 1] & 0xff, nv21[uv] & 0xff);
            }
        }
    }

    /** YUV_420_888: separate planes, chroma at half resolution with its own row and pixel strides. */
    public static void convertYuv420ToArgb(byte[] y, byte[] u, byte[] v, int width, int height,
                                           int yRowStride, int uvRowStride, int uvPixelStride, int[] out) {
        // The output is packed with no padding, even though the inputs are strided.
        int p = 0;
        for (int j = 0; j < height; j++) {
            // Row strides may be larger than width. The padding bytes after each row are never
            // read.
            int yRow = yRowStride * j;
            int uvRow = uvRowStride * (j >> 1);
            for (int i = 0; i < width; i++) {
                // uvPixelStride is 1 for packed planes and 2 when U and V bytes interleave. i >> 1
                // gives one chroma sample per two pixels.
                int uv = uvRow + (i >> 1) * uvPixelStride;
                out[p++] = yuvToArgb(y[yRow + i] & 0xff, u[uv] & 0xff, v[uv] & 0xff);
            }
        }
    }

    /**
     * Rotates the source by applyRotation (a multiple of 90, may be negative) about its centre,
     * scales it onto the destination and maps the centre to the destination centre. With
     * maintainAspectRatio the larger scale factor is used on both axes, so the destination is
     * filled.
     */
    public static Matrix getTransformationMatrix(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
                                                 int applyRotation, boolean maintainAspectRatio) {
        // Normalises the rotation to 0..359, so -90 becomes 270 and 450 becomes 90.
        int rotation = ((applyRotation % 360) + 360) % 360;
        boolean transpose = rotation % 180 == 90;
        int inWidth = transpose ? srcHeight : srcWidth;
        // After a quarter turn the source's width and height trade places, so the scales are taken
        // against the turned size.
        int inHeight = transpose ? srcWidth : srcHeight;
        float scaleX = dstWidth / (float) inWidth;
        float scaleY = dstHeight / (float) inHeight;
        if (maintainAspectRatio) {
            scaleX = scaleY = Math.max(scaleX, scaleY);
        }

        Matrix matrix = new Matrix();
        // post* calls apply in order: centre the source on the origin, turn it, scale it, then
        // move it to the destination centre. Scaling after the turn keeps scaleX on the
        // destination's horizontal axis.
        matrix.postTranslate(-srcWidth / 2f, -srcHeight / 2f);
        matrix.postRotate(rotation);
        matrix.postScale(scaleX, scaleY);
        matrix.postTranslate(dstWidth / 2f, dstHeight / 2f);
        return matrix;
    }
}
