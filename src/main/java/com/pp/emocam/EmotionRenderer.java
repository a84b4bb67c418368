/*
 * Turns per-face emotion scores into a coloured, layered circle image. accumulateFrame adds
 * detector confidences into a seven-entry score array per face in frames. showFrame then uses
 * either the raw ranking in updateFromScores or, for face 0 with smoothing on, the sliding-window
 * averages in updateFromStream. Both fill the four shared slices, strongest first, and call
 * computeAverage to derive blendedSlice. renderBitmap then builds paints from slices 0 to 2 and
 * blendedSlice and stacks them into one bitmap, so the slices must be updated before rendering.
 */
package com.pp.emocam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;

import com.pp.emocam.detector.EmotionClassifier.Detection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EmotionRenderer {
    /**
     * Rebuilt by updatePaints on every renderBitmap call: paintOverlay comes from slice 0,
     * paintLeft from slice 1, paintRight from slice 2 and paintBase from blendedSlice.
     */
    public static Paint paintOverlay;
    public static Paint paintLeft;
    public static Paint paintRight;
    public static Paint paintBase;
    /**
     * Ranked display slots, with the strongest emotion in slot 0. computeAverage stops at the
     * first inactive slot, so active slots must form an unbroken run from 0; both update methods
     * keep this by filling slots in order from a sorted list.
     */
    public static SliceState[] slices = new SliceState[]{new SliceState(), new SliceState(), new SliceState(), new SliceState()};
    /**
     * Weighted mix of the active slices, written only by computeAverage and drawn as the base
     * circle.
     */
    public static SliceState blendedSlice = new SliceState();
    /**
     * Row i is the RGB colour for emotionNames entry i, so both lists must keep the same order and
     * length.
     */
    static int[][] colorTable = new int[][]{{255, 0, 0}, {127, 0, 255}, {255, 255, 0}, {0, 255, 0}, {255, 255, 255}, {0, 127, 255}, {255, 127, 0}};
    static List<String> emotionNames = Arrays.asList("anger", "disgust", "fear", "happy", "neutral", "sadness", "surprised");
    /**
     * One seven-score array per face, in emotionNames order; the list position is the face number
     * used by showFrame and accumulateFrame.
     */
    static List<float[]> frames = new ArrayList<>();
    /**
     * Rebuilt by each update as name_percent| pieces, with /count after each percent in stream
     * mode, e.g. happy_90.00|.
     */
    public static String summaryText = "";
    /**
     * When false, showFrame uses raw scores even for face 0.
     */
    public static Boolean enabled = true;
    /**
     * While the same emotion stays on top across stream updates, topRepeat grows by 0.01 per
     * update and pushes slice 0 further toward that emotion's own colour. secondRepeat does the
     * same for the runner-up and slice 1.
     */
    static int lastTopIndex = -1;
    static int lastSecondIndex = -1;
    static float topRepeat = 0.0f;
    static float secondRepeat = 0.0f;
    /**
     * Bitmap edge in pixels; radius is half of it, so circles drawn at (radius, radius) fill the
     * bitmap, and margin insets the strips drawn in renderBitmap.
     */
    public static int canvasSize = 500;
    public static int radius = 250;
    public static int margin = 60;
    /**
     * Every positive score added in stream mode, oldest first, kept so that the oldest can be
     * subtracted again when the window overflows.
     */
    static List<EmotionScore> recentScores = new ArrayList<>();
    /**
     * One running sum and count per emotion index over recentScores; sum / count is that emotion's
     * window average.
     */
    static List<EmotionScore> windowScores = new ArrayList<>();
    /**
     * Counted in single scores, not frames: with three positive emotions per frame, 70 entries
     * cover about 23 frames.
     */
    static int windowSize = 70;

    /**
     * Running total for one emotion index; count starts at 1 because a new entry holds one score.
     */
    static class EmotionScore {
        float sum = 0.0f;
        int index = 0;
        public int count = 1;

        public EmotionScore(int index, float sum) {
            this.index = index;
            this.sum = sum;
        }
    }

    // Orders scores from highest to lowest sum
    static class ScoreComparator implements Comparator<EmotionScore> {
        @Override
        public int compare(EmotionScore a, EmotionScore b) {
            if (a.sum > b.sum) {
                return -1;
            }
            // Equal sums return 0, and Collections.sort is stable, so ties keep their existing
            // list order.
            return a.sum < b.sum ? 1 : 0;
        }
    }

    /**
     * One display slot: RGB channels, alpha, a weight that sets gradient spread and the share in
     * computeAverage, and argbColor, a cached toArgb result that must be refreshed after the
     * channels change.
     */
    static class SliceState {
        int argbColor;
        Boolean active = false;
        int alpha = 0;
        int red = 0;
        int green = 0;
        int blue = 0;
        float weight = 0.0f;

    }

    /**
     * A face with no stored scores leaves the slices as they were.
     */
    public static void showFrame(int face) {
        if (face < frames.size() && frames.size() != 0) {
            if (face != 0 || !CameraSettings.smoothingEnabled || !enabled) {
                updateFromScores(frames.get(face));
            } else {
                updateFromStream(frames.get(face));
            }
        }
    }

    public static void updateFromScores(float[] scores) {
        summaryText = "";
        List<EmotionScore> ranked = new ArrayList<>();
        int i = 0;
        // Only positive scores are ranked, so zero-score emotions never take a slice; the array
        // position is kept as the emotion index.
        for (float score : scores) {
            if (score > 0.0f) {
                ranked.add(new EmotionScore(i, score));
            }
            i++;
        }
        Collections.sort(ranked, new ScoreComparator());
        // Slices beyond the number of ranked emotions go inactive; the first three get alpha 127
        // and the fourth a fainter 88.
        for (i = 0; i < 4; i++) {
            if (i < ranked.size()) {
                EmotionScore emotionScore = ranked.get(i);
                if (emotionScore != null) {
                    slices[i].active = true;
                    int[] color = colorFor(emotionScore.index);
                    int alpha = 127;
                    if (i > 2) {
                        alpha = 88;
                    }
                    slices[i].alpha = alpha;
                    slices[i].red = color[0];
                    slices[i].green = color[1];
                    slices[i].blue = color[2];
                    slices[i].weight = emotionScore.sum;
                    slices[i].argbColor = toArgb(slices[i]);
                    summaryText += emotionName(emotionScore.index) + "_" + formatPercent(emotionScore.sum) + "|";
                } else {
                    slices[i].active = false;
                }
            } else {
                slices[i].active = false;
            }
        }
        // Must come after the slice updates, since the blend reads their final colours and
        // weights.
        computeAverage();
        Log.d("LOGEMO1", summaryText);
    }

    // Uses averaged scores over the sliding window; the top two emotions blend their colors
    public static void updateFromStream(float[] scores) {
        if (scores != null) {
            int i = 0;
            // Each positive score becomes one window entry; zero scores do not count toward
            // windowSize.
            for (float score : scores) {
                if (score > 0.0f) {
                    addRecentScore(i, score);
                }
                i++;
            }
            // Sorted by sum, not average, so an emotion seen often outranks a stronger but rarer
            // one: three scores of 0.5 (sum 1.5) beat one of 0.9.
            Collections.sort(windowScores, new ScoreComparator());
            summaryText = "";
            int size = windowScores.size();
            // The pass starts at 1 because slices 0 and 1 are written together in that first pass.
            // With one emotion or none it starts at 0, so slice 0 shows that emotion alone or goes
            // off.
            for (int slice = size > 1 ? 1 : 0; slice < 4; slice++) {
                if (slice >= size) {
                    slices[slice].active = false;
                } else {
                    if (slice != 1) {
                        // Reached for slices 2 and 3, and for slice 0 only when one emotion is in
                        // the window; these show the plain colour with the window average as
                        // weight.
                        EmotionScore emotionScore = windowScores.get(slice);
                        slices[slice].active = true;
                        int[] color = colorFor(emotionScore.index);
                        int alpha = 100;
                        float average = emotionScore.sum / emotionScore.count;
                        if (slice > 2) {
                            alpha = 88;
                        }
                        slices[slice].alpha = alpha;
                        slices[slice].red = color[0];
                        slices[slice].green = color[1];
                        slices[slice].blue = color[2];
                        slices[slice].weight = average;
                        slices[slice].argbColor = toArgb(slices[slice]);
                        summaryText += emotionName(emotionScore.index) + "_" + formatPercent(average) + "/" + emotionScore.count + "|";
                    } else {
                        EmotionScore top = windowScores.get(0);
                        EmotionScore second = windowScores.get(1);
                        slices[0].active = true;
                        slices[1].active = true;
                        int[] topColor = colorFor(top.index);
                        int[] secondColor = colorFor(second.index);
                        float topAverage = top.sum / top.count;
                        float secondAverage = second.sum / second.count;
                        float averageSum = secondAverage + topAverage;
                        // Stops before dividing by zero; slices 2 and 3 and blendedSlice then keep
                        // their earlier values.
                        if (averageSum == 0.0f) {
                            return;
                        }
                        if (top.index == lastTopIndex) {
                            topRepeat += 0.01f;
                        } else {
                            topRepeat = 0.0f;
                        }
                        if (second.index == lastSecondIndex) {
                            secondRepeat += 0.01f;
                        } else {
                            secondRepeat = 0.0f;
                        }
                        // Saved so that the next update can tell whether the same pair stays on
                        // top.
                        lastTopIndex = top.index;
                        lastSecondIndex = second.index;
                        // Each share is 0.5 plus half its fraction of the two averages, then grows
                        // with its repeat counter and is capped at 1. Example: averages 0.6 and
                        // 0.2 give topShare 0.5 + 0.3 / 0.8 = 0.875 and secondShare 0.625.
                        float topShare = (((0.5f * topAverage) / averageSum) + 0.5f) + topRepeat;
                        float secondShare = (((0.5f * secondAverage) / averageSum) + 0.5f) + secondRepeat;
                        if (topShare > 1.0f) {
                            topShare = 1.0f;
                        }
                        if (secondShare > 1.0f) {
                            secondShare = 1.0f;
                        }
                        slices[0].alpha = 127;
                        // Slice 0 is mostly the top colour tinted toward the runner-up. With
                        // (0,255,0) on top, (0,127,255) second and share 0.875: green 127 +
                        // (int)(128 × 0.875) = 239, blue 0 + (int)(255 × 0.125) = 31, giving (0,
                        // 239, 31).
                        slices[0].red = blendChannel(topColor[0], secondColor[0], topShare);
                        slices[0].green = blendChannel(topColor[1], secondColor[1], topShare);
                        slices[0].blue = blendChannel(topColor[2], secondColor[2], topShare);
                        slices[0].weight = topAverage;
                        slices[0].argbColor = toArgb(slices[0]);
                        slices[1].alpha = 127;
                        // Slice 1 mirrors this with secondShare; for the same pair at 0.625, green
                        // 127 + (int)(128 × 0.375) = 175 and blue (int)(255 × 0.625) = 159, giving
                        // (0, 175, 159).
                        slices[1].red = blendChannel(secondColor[0], topColor[0], secondShare);
                        slices[1].green = blendChannel(secondColor[1], topColor[1], secondShare);
                        slices[1].blue = blendChannel(secondColor[2], topColor[2], secondShare);
                        slices[1].weight = secondAverage;
                        slices[1].argbColor = toArgb(slices[1]);
                        summaryText += emotionName(top.index) + "_" + formatPercent(topAverage) + "/" + top.count + "|";
                        summaryText += emotionName(second.index) + "_" + formatPercent(secondAverage) + "/" + second.count + "|";
                    }
                }
            }
            computeAverage();
        }
    }

    public static void clearFrames() {
        // After this, showFrame does nothing until accumulateFrame adds a face again.
        frames.clear();
    }

    public static void addSampleFrame() {
        // Appends fixed scores of happy 0.9, neutral 0.6 and sadness 0.7 as the next face;
        // updateFromScores ranks them happy, sadness, neutral and leaves slice 3 off.
        frames.add(new float[]{0.0f, 0.0f, 0.0f, 0.9f, 0.6f, 0.7f, 0.0f});
    }

    public static Bitmap renderBitmap() {
        // Paints are rebuilt first so that the picture reflects the current slices.
        updatePaints();
        Bitmap bitmap = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888);
        Bitmap secondSliceBitmap = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888);
        Bitmap thirdSliceBitmap = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Slices 1 and 2 are drawn as full circles on their own bitmaps, then scaled into
        // rectangles below, squashing each circle to fit.
        new Canvas(secondSliceBitmap).drawCircle(radius, radius, radius, paintLeft);
        new Canvas(thirdSliceBitmap).drawCircle(radius, radius, radius, paintRight);
        // Draw order sets layering: blended base circle, then the slice 1 strip, then both slice 2
        // strips, then the slice 0 gradient over everything.
        canvas.drawCircle(radius, radius, radius, paintBase);
        // With the default 500, 250 and 60 this strip is (60,60)-(440,190) across the top; the
        // slice 2 strips are (60,60)-(190,440) on the left and (310,60)-(440,440) on the right.
        canvas.drawBitmap(secondSliceBitmap, null, new RectF(margin, margin, canvasSize - margin, radius - margin), null);
        canvas.drawBitmap(thirdSliceBitmap, null, new RectF(margin, margin, radius - margin, canvasSize - margin), null);
        canvas.drawBitmap(thirdSliceBitmap, null, new RectF(radius + margin, margin, canvasSize - margin, canvasSize - margin), null);
        canvas.drawCircle(radius, radius, radius, paintOverlay);
        return bitmap;
    }

    /**
     * Linear mix that yields other at share = 0 and own at share = 1, truncated toward other.
     * Example: own=255, other=0, share=0.875 gives 223.
     */
    public static int blendChannel(int own, int other, float share) {
        if (own == other) {
            return own;
        }
        return other > own ? own + ((int) ((other - own) * (1.0f - share))) : other + ((int) ((own - other) * share));
    }

    static int[] colorFor(int index) {
        // Indexes past the table give black instead of throwing.
        return index < colorTable.length ? colorTable[index] : new int[]{0, 0, 0};
    }

    static int indexOfEmotion(String label) {
        int i = 0;
        for (String name : emotionNames) {
            if (name.equals(label)) {
                return i;
            }
            i++;
        }
        // An unknown label returns emotionNames.size(), which is 7 and one past the last index;
        // accumulateFrame skips it.
        return i;
    }

    static String emotionName(int index) {
        // Out-of-range indexes are reported as neutral.
        return index < emotionNames.size() ? emotionNames.get(index) : "neutral";
    }

    public static void computeAverage() {
        float r = 0f;
        float g = 0f;
        float b = 0f;
        float totalWeight = 0.0f;
        // Each channel is the weighted mean of the active slices. For the sample frame: red 255 ×
        // 0.6 / 2.2 = 69, green (255 × 0.9 + 127 × 0.7 + 255 × 0.6) / 2.2 = 214, blue (255 × 0.7 +
        // 255 × 0.6) / 2.2 = 150.
        for (int i = 0; i < 4; i++) {
            if (!slices[i].active) {
                break;
            }
            r += slices[i].red * slices[i].weight;
            g += slices[i].green * slices[i].weight;
            b += slices[i].blue * slices[i].weight;
            totalWeight += slices[i].weight;
        }
        // With no active slice, totalWeight is 0. 0/0 is NaN, and the int cast turns it into 0;
        // blendedSlice is then inactive. Otherwise it is drawn at slice 0's alpha.
        blendedSlice.red = (int) (r / totalWeight);
        blendedSlice.green = (int) (g / totalWeight);
        blendedSlice.blue = (int) (b / totalWeight);
        blendedSlice.active = totalWeight > 0;
        blendedSlice.alpha = slices[0].alpha;
        blendedSlice.argbColor = toArgb(blendedSlice);
    }

    static int toArgb(SliceState sliceState) {
        return Color.argb(sliceState.alpha, sliceState.red, sliceState.green, sliceState.blue);
    }

    public static Paint createPrimaryPaint(SliceState sliceState) {
        float[] stops;
        int[] colors;
        if (sliceState.active) {
            // The transparent, colour, transparent ring moves outward by weight / 5; weight 0.5
            // gives stops 0.1, 0.7 and 0.9. An inactive slice gets a fixed faint white ring.
            float shift = sliceState.weight / 5.0f;
            stops = new float[]{0.0f + shift, 0.6f + shift, 0.8f + shift};
            colors = new int[]{0, sliceState.argbColor, 0};
        } else {
            stops = new float[]{0.2f, 0.7f, 0.9f};
            colors = new int[]{0, 0x88FFFFFF, 0};
        }
        RadialGradient radialGradient = new RadialGradient(radius, radius, radius, colors, stops, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setShader(radialGradient);
        return paint;
    }

    public static Paint createSecondaryPaint(SliceState sliceState) {
        float[] stops;
        int[] colors;
        if (sliceState.active) {
            // Weight is doubled, capped at 1 and quartered, so the shift stays within 0 to 0.25;
            // weight 0.3 gives 0.15 and stops 0.25, 0.75.
            float shift = sliceState.weight * 2.0f;
            if (shift > 1.0f) {
                shift = 1.0f;
            }
            shift /= 4.0f;
            stops = new float[]{0.1f + shift, shift + 0.6f};
            colors = new int[]{sliceState.argbColor, 0};
        } else {
            stops = new float[]{0.2f, 0.7f};
            // An inactive slice shows a half-transparent dark centre fading out instead.
            colors = new int[]{0x88000000, 0};
        }
        RadialGradient radialGradient = new RadialGradient(radius, radius, radius, colors, stops, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setShader(radialGradient);
        return paint;
    }

    public static Paint createTertiaryPaint(SliceState sliceState) {
        float[] stops;
        int[] colors;
        if (sliceState.active) {
            // Weight times 10, capped at 1, divided by 5: the shift is at most 0.2 and already
            // reaches it at weight 0.1; weight 0.05 gives stops 0.2, 0.7.
            float shift = sliceState.weight * 10.0f;
            if (shift > 1.0f) {
                shift = 1.0f;
            }
            shift /= 5.0f;
            stops = new float[]{0.1f + shift, shift + 0.6f};
            colors = new int[]{sliceState.argbColor, 0};
        } else {
            stops = new float[]{0.2f, 0.7f};
            colors = new int[]{0x88000000, 0};
        }
        RadialGradient radialGradient = new RadialGradient(radius, radius, radius, colors, stops, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setShader(radialGradient);
        return paint;
    }

    public static Paint createFacePaint(SliceState sliceState) {
        // Unlike the other paints, the stops are fixed; only the ring colour follows blendedSlice,
        // or is a faint white when that slice is inactive.
        int[] colors = new int[]{0, sliceState.active ? sliceState.argbColor : 0x88FFFFFF, 0};
        float[] stops = new float[]{0.2f, 0.7f, 0.9f};
        RadialGradient radialGradient = new RadialGradient(radius, radius, radius, colors, stops, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setShader(radialGradient);
        return paint;
    }

    public static String formatPercent(float fraction) {
        // 0.875 gives 87.50; String.format uses the default locale, so the decimal mark can
        // differ.
        return String.format("%.2f", 100.0f * fraction);
    }

    public static void resetSlices() {
        // Fresh inactive slots replace the old array; blendedSlice and the window lists are not
        // touched.
        slices = new SliceState[]{new SliceState(), new SliceState(), new SliceState(), new SliceState()};
    }

    // Adds a score to the sliding window and drops the oldest one once the window is full
    static void addRecentScore(int index, float score) {
        EmotionScore emotionScore = new EmotionScore(index, score);
        recentScores.add(emotionScore);
        accumulateScore(emotionScore);
        // At most one entry is trimmed per call, which is enough because each call adds exactly
        // one.
        if (recentScores.size() > windowSize) {
            // The oldest score is subtracted from its emotion's totals before it leaves
            // recentScores.
            removeScore(recentScores.get(0));
            recentScores.remove(0);
        }
    }

    static void accumulateScore(EmotionScore emotionScore) {
        boolean found = false;
        // Linear search for the entry with the same emotion index; there is at most one per index.
        for (EmotionScore windowScore : windowScores) {
            if (windowScore.index == emotionScore.index) {
                windowScore.sum += emotionScore.sum;
                windowScore.count++;
                found = true;
                break;
            }
        }
        if (!found) {
            // A new object is stored, so later sums never alter the entry kept in recentScores,
            // and removeScore later subtracts the original amount.
            windowScores.add(new EmotionScore(emotionScore.index, emotionScore.sum));
        }
    }

    static void removeScore(EmotionScore emotionScore) {
        for (EmotionScore windowScore : windowScores) {
            if (windowScore.index == emotionScore.index) {
                windowScore.sum -= emotionScore.sum;
                windowScore.count--;
                // An emptied entry leaves windowScores, so no 0/0 average is drawn. The loop
                // ends here, so the removal does not disturb it.
                if (windowScore.count <= 0) {
                    windowScores.remove(windowScore);
                }
                break;
            }
        }
    }

    public static void setEnabled(Boolean value) {
        enabled = value;
    }

    public static void setWindowLevel(int level) {
        // Level 0 turns smoothing off and keeps windowSize; levels 1 to 4 give 35, 70, 140 and 210
        // entries; any other level enables smoothing with the previous size.
        if (level == 0) {
            CameraSettings.smoothingEnabled = false;
        } else {
            CameraSettings.smoothingEnabled = true;
            if (level == 1) {
                windowSize = 35;
            } else if (level == 2) {
                windowSize = 70;
            } else if (level == 3) {
                windowSize = 140;
            } else if (level == 4) {
                windowSize = 210;
            }
        }
        // Both lists are cleared on every call, so averages built under an old window size do not
        // carry over.
        recentScores.clear();
        windowScores.clear();
    }

    public static void updatePaints() {
        paintOverlay = createPrimaryPaint(slices[0]);
        paintLeft = createSecondaryPaint(slices[1]);
        paintRight = createTertiaryPaint(slices[2]);
        paintBase = createFacePaint(blendedSlice);
    }

    public static void accumulateFrame(int face, List<Detection> detections, float weight) {
        float[] scores;
        // A face not yet stored gets a zeroed array appended at the end, so new faces must arrive
        // in order, with face equal to frames.size(), or the array lands at a different position.
        if (face <= frames.size() - 1) {
            scores = frames.get(face);
        } else {
            scores = new float[]{0f, 0f, 0f, 0f, 0f, 0f, 0f};
            frames.add(scores);
        }
        for (Detection detection : detections) {
            int emotion = indexOfEmotion(detection.getLabel());

            if (emotion > 6) continue;

            // weight scales each confidence before it is added. The total per emotion is capped
            // at 1.
            scores[emotion] = scores[emotion] + (detection.getConfidence() * weight);
            if (scores[emotion] > 1.0f) {
                scores[emotion] = 1.0f;
            }
        }
    }
}
