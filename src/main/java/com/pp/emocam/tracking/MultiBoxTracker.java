/*
 * Holds the faces found in the latest camera frame and paints them onto the overlay canvas.
 * trackResults swaps in the new list. draw maps each face box from frame pixels to canvas pixels,
 * draws that face's emotion picture into the box, outlines it, labels it and then stamps the
 * watermark. setFrameConfiguration must supply the frame size and sensor rotation before draw,
 * because the mapping divides by them. Every method that touches the list is synchronized on the
 * tracker, so a draw never sees a list that trackResults has only half replaced.
 */
package com.pp.emocam.tracking;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;

import com.pp.emocam.Detector;
import com.pp.emocam.EmotionRenderer;
import com.pp.emocam.R;
import com.pp.emocam.util.BorderedText;
import com.pp.emocam.util.ImageConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the faces of the latest frame and draws them, with their emotion overlays, onto the
 * overlay canvas. trackResults runs on a background thread and draw on the UI thread.
 */
public class MultiBoxTracker {
    private static final float TEXT_SIZE_DIP = 18;
    private static final int BOX_COLOR = Color.CYAN;

    /** Watermark drawn at the overlay's top-left corner. */
    public static Bitmap watermarkBitmap;
    /** Frame-to-canvas multiplier of the last draw; 0 until the first draw. */
    public static float watermarkScale;

    private final List<Detector.Recognition> results = new ArrayList<>();
    private final Paint boxPaint = new Paint();
    private final Paint labelPaint = new Paint();
    private final BorderedText borderedText;
    /**
     * Label text size in pixels, converted from 18 dp. For example, a screen of density 3 gives 54
     * px. drawDebug also uses it to place its text.
     */
    private final float textSizePx;
    private int frameWidth;
    private int frameHeight;
    private int sensorOrientation;

    public MultiBoxTracker(Context context) {
        textSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_DIP,
                context.getResources().getDisplayMetrics());
        borderedText = new BorderedText(textSizePx);

        boxPaint.setColor(BOX_COLOR);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(6.0f);
        labelPaint.setColor(BOX_COLOR);
        labelPaint.setStyle(Paint.Style.FILL);

        // Decoded once per tracker and held in a static, so a tracker built later replaces the
        // bitmap that every draw uses.
        watermarkBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watermark);
    }

    public synchronized void setFrameConfiguration(int width, int height, int sensorOrientation) {
        frameWidth = width;
        frameHeight = height;
        this.sensorOrientation = sensorOrientation;
    }

    /** Replaces the tracked faces; face i here is EmotionRenderer's face i. */
    public synchronized void trackResults(List<Detector.Recognition> results, long timestamp) {
        // Clearing and refilling the same list keeps the caller's order, and draw's index i
        // follows that order when it calls EmotionRenderer.showFrame.
        this.results.clear();
        this.results.addAll(results);
    }

    /** Prints the number of tracked faces at the canvas's bottom-left. */
    public synchronized void drawDebug(Canvas canvas) {
        // The text's top sits 2 × textSizePx above the bottom edge. The background rect grows
        // downward from there by the font's ascent plus descent.
        borderedText.drawText(canvas, 0, canvas.getHeight() - 2 * textSizePx,
                "Faces: " + results.size(), labelPaint);
    }

    public synchronized void draw(Canvas canvas) {
        // Sensor turns of 90, 270 or -90 swap the frame's axes on screen. Turns of 0 and 180 do
        // not.
        boolean rotated = Math.abs(sensorOrientation) % 180 == 90;
        // Finds the largest scale at which the turned frame still fits the canvas. For a 640x480
        // frame at 90 on a 1080x1920 canvas, min(1920/640, 1080/480) = min(3, 2.25) = 2.25, which
        // gives a 1080x1440 target.
        float multiplier = Math.min(
                canvas.getHeight() / (float) (rotated ? frameWidth : frameHeight),
                canvas.getWidth() / (float) (rotated ? frameHeight : frameWidth));
        // The target is the turned frame times multiplier, and the matrix centres the frame on
        // that target, so the picture lands at the canvas's top-left rather than in its centre.
        // With the numbers above, the bottom 480 px stay empty. Passing false is enough because
        // both axes already share one scale.
        Matrix frameToCanvas = ImageConverter.getTransformationMatrix(
                frameWidth, frameHeight,
                (int) (multiplier * (rotated ? frameHeight : frameWidth)),
                (int) (multiplier * (rotated ? frameWidth : frameHeight)),
                sensorOrientation, false);

        for (int i = 0; i < results.size(); i++) {
            Detector.Recognition recognition = results.get(i);
            RectF box = recognition.getLocation();
            // mapRect changes the RectF in place, so from here on box holds canvas pixels.
            frameToCanvas.mapRect(box);

            // Selects face i before renderBitmap is called. This relies on both lists keeping the
            // same face order.
            EmotionRenderer.showFrame(i);
            // A null source rect stretches the whole emotion bitmap over the box. The outline and
            // label are drawn after it, so they stay on top.
            canvas.drawBitmap(EmotionRenderer.renderBitmap(), null, box, null);
            canvas.drawRect(box, boxPaint);

            // For the title "face" and a confidence of 0.873, this gives "face 87%".
            String label = String.format("%s %.0f%%", recognition.getTitle(),
                    100 * recognition.getConfidence());
            // The label's top-left corner is the box's top-left corner, so the label hangs inside
            // the box.
            borderedText.drawText(canvas, box.left, box.top, label, labelPaint);
        }

        if (watermarkBitmap != null) {
            // Drawn last at (0, 0), so it covers any face box that reaches that corner.
            canvas.drawBitmap(watermarkBitmap, 0, 0, null);
        }
        // Published for other code that needs the frame-to-canvas scale of what is currently on
        // screen.
        watermarkScale = multiplier;
    }
}
