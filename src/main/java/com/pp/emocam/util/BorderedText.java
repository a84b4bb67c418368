/*
 * Draws a label as white glyphs over a black outline of the same glyphs, on a rectangle painted
 * with a caller-chosen paint. The two text paints share size and typeface, so the fill lands
 * exactly inside the outline.
 */
package com.pp.emocam.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/** Draws white text with a black border on a filled background. */
public class BorderedText {
    private final Paint interiorPaint;
    private final Paint exteriorPaint;

    public BorderedText(float textSize) {
        interiorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        interiorPaint.setTextSize(textSize);
        interiorPaint.setColor(Color.WHITE);
        interiorPaint.setStyle(Paint.Style.FILL);

        exteriorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        exteriorPaint.setTextSize(textSize);
        exteriorPaint.setColor(Color.BLACK);
        exteriorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The outline's stroke is an eighth of the text size, for example 6 px for 48 px text.
        // Half of the stroke lies outside each glyph edge.
        exteriorPaint.setStrokeWidth(textSize / 8);
    }

    public void setTypeface(Typeface typeface) {
        interiorPaint.setTypeface(typeface);
        exteriorPaint.setTypeface(typeface);
    }

    /** Draws text with its top-left corner at (x, y) over a rect filled with backgroundPaint. */
    public void drawText(Canvas canvas, float x, float y, String text, Paint backgroundPaint) {
        // Paint.ascent is negative because it lies above the baseline, so negating it gives the
        // distance from the text's top to its baseline.
        float ascent = -exteriorPaint.ascent();
        float height = ascent + exteriorPaint.descent();
        canvas.drawRect(x, y, x + exteriorPaint.measureText(text), y + height, backgroundPaint);
        // Drawing at baseline y + ascent puts the text's top at y. The outline is drawn first, so
        // the white fill then covers its inner half.
        canvas.drawText(text, x, y + ascent, exteriorPaint);
        canvas.drawText(text, x, y + ascent, interiorPaint);
    }
}
