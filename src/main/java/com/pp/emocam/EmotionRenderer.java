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

/**
 * Static state behind an overlay of up to four emotion slices drawn as radial gradients.
 * slices[0..3] are ordered by falling score, and blendedSlice holds their weighted average colour.
 * An emotion index is its position in emotionNames, from 0 to 6.
 */
public class EmotionRenderer {
    public static Paint paintOverlay;
    public static Paint paintLeft;
    public static Paint paintRight;
    public static Paint paintBase;
    public static SliceState[] slices = new SliceState[]{new SliceState(), new SliceState(), new SliceState(), new SliceState()};
    public static SliceState blendedSlice = new SliceState();
    /**
     * Rows line up by index with emotionNames, so reordering one list means reordering the other.
     */
    static int[][] colorTable = new int[][]{{255, 0, 0}, {127, 0, 255}, {255, 255, 0}, {0, 255, 0}, {255, 255, 255}, {0, 127, 255}, {255, 127, 0}};
    static List<String> emotionNames = Arrays.asList(new String[]{"anger", "disgust", "fear", "happy", "neutral", "sadness", "surprised"});
    /**
     * Each frame is a 7-element array of per-emotion scores. accumulateFrame caps each value at 1.
     */
    static List<float[]> frames = new ArrayList();
    public static String summaryText = "";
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
    public static int canvasSize = 500;
    public static int radius = 250;
    public static int margin = 60;
    static List<EmotionScore> recentScores = new ArrayList();
    static List<EmotionScore> windowScores = new ArrayList();
    static int windowSize = 70;

    /**
     * Running total for one emotion index. The average is sum / count, and count starts at 1 for
     * the first sample.
     */
    static class EmotionScore {
        float sum = 0.0f;
        int index = 0;
        public int count = 1;

        public EmotionScore(int i, float f) {
            this.index = i;
            this.sum = f;
        }
    }

    // Orders scores from highest to lowest sum
    static class ScoreComparator implements Comparator<EmotionScore> {
        ScoreComparator() {
        }

        @Override
        public int compare(EmotionScore emotionScore, EmotionScore emotionScore2) {
            if (emotionScore.sum > emotionScore2.sum) {
                return -1;
            }
            // Equal sums return 0. Collections.sort is stable, so ties keep their insertion order.
            return emotionScore.sum < emotionScore2.sum ? 1 : 0;
        }
    }

    /**
     * Channels run from 0 to 255. argbColor is cached, so toArgb must be called again after alpha
     * or the colour channels change.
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
     * Out-of-range indexes are ignored. Only frame 0, with smoothing on and rendering enabled,
     * goes through the sliding window. Every other case maps scores straight to slices.
     */
    public static void showFrame(int i) {
        if (i < frames.size() && frames.size() != 0) {
            if (i != 0 || !CameraSettings.smoothingEnabled || !enabled.booleanValue()) {
                updateFromScores(frames.get(i));
            } else {
                updateFromStream(frames.get(i));
            }
        }
    }

    /**
     * Scores of zero or less are dropped. The top four by score fill slices 0..3 at alpha 127,
     * except the fourth, which gets 88.
     */
    public static void updateFromScores(float[] fArr) {
        summaryText = "";
        List arrayList = new ArrayList();
        int i = 0;
        for (float f : fArr) {
            if (f > 0.0f) {
                arrayList.add(new EmotionScore(i, f));
            }
            i++;
        }
        Collections.sort(arrayList, new ScoreComparator());
        for (i = 0; i < 4; i++) {
            if (i < arrayList.size()) {
                EmotionScore emotionScore = (EmotionScore) arrayList.get(i);
                if (emotionScore != null) {
                    slices[i].active = true;
                    int[] iArr = colorFor(emotionScore.index);
                    int i2 = 127;
                    if (i > 2) {
                        i2 = 88;
                    }
                    slices[i].alpha = i2;
                    slices[i].red = iArr[0];
                    slices[i].green = iArr[1];
                    slices[i].blue = iArr[2];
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
        // Reads the slices just written, so it must run after them.
        computeAverage();
        Log.d("LOGEMO1", summaryText);
    }

    // Uses averaged scores over the sliding window; the top two emotions blend their colors
    public static void updateFromStream(float[] fArr) {
        if (fArr != null) {
            int i = 0;
            for (float f : fArr) {
                if (f > 0.0f) {
                    addRecentScore(i, f);
                }
                i++;
            }
            // The order is by summed score, not by the sum/count average that is drawn and
            // printed.
            Collections.sort(windowScores, new ScoreComparator());
            summaryText = "";
            int size = windowScores.size();
            // The pass starts at 1 because slices 0 and 1 are written together in that first pass.
            // With one emotion or none it starts at 0, so slice 0 shows that emotion alone or goes
            // off.
            for (int i2 = size > 1 ? 1 : 0; i2 < 4; i2++) {
                if (i2 >= size) {
                    slices[i2].active = false;
                } else {
                    float f;
                    float f2;
                    EmotionScore emotionScore;
                    EmotionScore emotionScore2;
                    if (i2 != 1) {
                        emotionScore = windowScores.get(i2);
                        slices[i2].active = true;
                        int[] iArr = colorFor(emotionScore.index);
                        int i3 = 100;
                        f = emotionScore.sum / ((float) emotionScore.count);
                        if (i2 > 2) {
                            i3 = 88;
                        }
                        slices[i2].alpha = i3;
                        slices[i2].red = iArr[0];
                        slices[i2].green = iArr[1];
                        slices[i2].blue = iArr[2];
                        slices[i2].weight = f;
                        slices[i2].argbColor = toArgb(slices[i2]);
                        summaryText += emotionName(emotionScore.index) + "_" + formatPercent(f) + "/" + emotionScore.count + "|";
                    } else {
                        emotionScore = (EmotionScore) windowScores.get(0);
                        emotionScore2 = (EmotionScore) windowScores.get(1);
                        slices[0].active = true;
                        slices[1].active = true;
                        int[] iArr2 = colorFor(emotionScore.index);
                        int[] iArr3 = colorFor(emotionScore2.index);
                        f = emotionScore.sum / ((float) emotionScore.count);
                        float f4 = emotionScore2.sum / ((float) emotionScore2.count);
                        float f5 = f4 + f;
                        // Both averages are zero. The method returns before any slice or
                        // computeAverage update, which leaves summaryText empty.
                        if (((double) f5) == 0.0d) {
                            return;
                        }
                        if (emotionScore.index == lastTopIndex) {
                            topRepeat += 0.01f;
                        } else {
                            topRepeat = 0.0f;
                        }
                        f2 = topRepeat;
                        if (emotionScore2.index == lastSecondIndex) {
                            secondRepeat += 0.01f;
                        } else {
                            secondRepeat = 0.0f;
                        }
                        float f6 = secondRepeat;
                        lastTopIndex = emotionScore.index;
                        lastSecondIndex = emotionScore2.index;
                        // Example: averages 0.6 and 0.2 with no repeat give 0.5*0.6/0.8 + 0.5 =
                        // 0.875. The result is capped at 1, where blendChannel returns the top
                        // colour unchanged.
                        float f7 = (((0.5f * f) / f5) + 0.5f) + f2;
                        float f8 = (((0.5f * f4) / f5) + 0.5f) + f6;
                        if (f7 > 1.0f) {
                            f7 = 1.0f;
                        }
                        if (f8 > 1.0f) {
                            f8 = 1.0f;
                        }
                        slices[0].alpha = 127;
                        slices[0].red = blendChannel(iArr2[0], iArr3[0], f7);
                        slices[0].green = blendChannel(iArr2[1], iArr3[1], f7);
                        slices[0].blue = blendChannel(iArr2[2], iArr3[2], f7);
                        slices[0].weight = f;
                        slices[0].argbColor = toArgb(slices[0]);
                        slices[1].alpha = 127;
                        slices[1].red = blendChannel(iArr3[0], iArr2[0], f8);
                        slices[1].green = blendChannel(iArr3[1], iArr2[1], f8);
                        slices[1].blue = blendChannel(iArr3[2], iArr2[2], f8);
                        slices[1].weight = f4;
                        slices[1].argbColor = toArgb(slices[1]);
                        summaryText += emotionName(emotionScore.index) + "_" + formatPercent(f) + "/" + emotionScore.count + "|";
                        summaryText += emotionName(emotionScore2.index) + "_" + formatPercent(f4) + "/" + emotionScore2.count + "|";
                    }
                }
            }
            computeAverage();
        }
    }

    public static void clearFrames() {
        frames.clear();
    }

    /**
     * Fixed frame with happy 0.9, neutral 0.6 and sadness 0.7, following the emotionNames order.
     */
    public static void addSampleFrame() {
        float[] fArr = new float[]{0.0f, 0.0f, 0.0f, 0.9f, 0.6f, 0.7f, 0.0f};
        frames.add(fArr);
    }

    public static Bitmap renderBitmap() {
        // Paints are built from the current slices, so they must be refreshed before drawing.
        updatePaints();
        Bitmap bitmapTmp = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888);
        Bitmap bitmapTmp0r = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888);
        Bitmap bitmapTmp0l = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapTmp);
        // Circles are centred at (radius, radius). With the defaults (500 canvas, radius 250) each
        // circle fills its bitmap.
        new Canvas(bitmapTmp0r).drawCircle((float) radius, (float) radius, (float) radius, paintLeft);
        new Canvas(bitmapTmp0l).drawCircle((float) radius, (float) radius, (float) radius, paintRight);
        canvas.drawCircle((float) radius, (float) radius, (float) radius, paintBase);
        // Slice 1 is squeezed into a top band. With the defaults the band is (60,60)-(440,190).
        canvas.drawBitmap(bitmapTmp0r, null, new RectF((float) margin, (float) margin, (float) (canvasSize - margin), (float) (radius - margin)), null);
        // Slice 2 is drawn twice, into a left band (60,60)-(190,440) and a right band
        // (310,60)-(440,440).
        canvas.drawBitmap(bitmapTmp0l, null, new RectF((float) margin, (float) margin, (float) (radius - margin), (float) (canvasSize - margin)), null);
        canvas.drawBitmap(bitmapTmp0l, null, new RectF((float) (radius + margin), (float) margin, (float) (canvasSize - margin), (float) (canvasSize - margin)), null);
        // Slice 0 goes last, over the whole circle.
        canvas.drawCircle((float) radius, (float) radius, (float) radius, paintOverlay);
        return bitmapTmp;
    }

    /**
     * Linear mix that yields i2 at f = 0 and i at f = 1, truncated toward i2. Example: i=255,
     * i2=0, f=0.875 gives 223.
     */
    public static int blendChannel(int i, int i2, float f) {
        if (i == i2) {
            return i;
        }
        return i2 > i ? i + ((int) (((float) (i2 - i)) * (1.0f - f))) : i2 + ((int) (((float) (i - i2)) * f));
    }

    static int[] colorFor(int i) {
        // An index outside the table gives black.
        return i < colorTable.length ? colorTable[i] : new int[]{0, 0, 0};
    }

    /**
     * An unknown label returns emotionNames.size(), which is 7. accumulateFrame skips it with its
     * > 6 check.
     */
    static int indexOfEmotion(String str) {
        int i = 0;
        for (String name : emotionNames) {
            if (name.equals(str)) {
                return i;
            }
            i++;
        }
        return i;
    }

    static String emotionName(int i) {
        return i < emotionNames.size() ? (String) emotionNames.get(i) : "neutral";
    }

    /**
     * Weighted average of the leading active slices. It stops at the first inactive one. Example:
     * red at weight 0.6 plus green at weight 0.2 gives red 191 and green 63.
     */
    public static void computeAverage() {
        float r = 0f;
        float g = 0f;
        float b = 0f;
        float totalWeight = 0.0f;
        for (int i = 0; i < 4; i++) {
            if (!slices[i].active) {
                break;
            }
            r += ((float) slices[i].red) * slices[i].weight;
            g += ((float) slices[i].green) * slices[i].weight;
            b += ((float) slices[i].blue) * slices[i].weight;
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
        float[] fArr;
        float[] fArr2;
        int[] iArr;
        if (sliceState.active) {
            // Stops shift by weight/5. A weight of 1 moves them to 0.2, 0.8 and 1.0. The colour
            // peaks at the middle stop and is transparent at both ends.
            float f = sliceState.weight / 5.0f;
            fArr = new float[]{0.0f + f, 0.6f + f, 0.8f + f};
            int i = sliceState.argbColor;
            iArr = new int[]{0, i, 0};
            fArr2 = fArr;
        } else {
            fArr = new float[]{0.2f, 0.7f, 0.9f};
            fArr2 = fArr;
            iArr = new int[]{0, -1996488705, 0};
        }
        RadialGradient radialGradient = new RadialGradient((float) radius, (float) radius, (float) radius, iArr, fArr2, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setShader(radialGradient);
        return paint;
    }

    public static Paint createSecondaryPaint(SliceState sliceState) {
        float[] fArr;
        float[] fArr2;
        int[] iArr;
        if (sliceState.active) {
            // The shift is weight*2, capped at 1, then divided by 4, so it is at most 0.25.
            // Example: weight 0.3 gives stops 0.25 and 0.75.
            float f = sliceState.weight * 2.0f;
            if (f > 1.0f) {
                f = 1.0f;
            }
            f /= 4.0f;
            fArr = new float[]{0.1f + f, f + 0.6f};
            int i = sliceState.argbColor;
            iArr = new int[]{i, 0};
            fArr2 = fArr;
        } else {
            fArr = new float[]{0.2f, 0.7f};
            iArr = new int[]{-2013265920, 0};
            fArr2 = fArr;
        }
        RadialGradient radialGradient = new RadialGradient((float) radius, (float) radius, (float) radius, iArr, fArr2, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setShader(radialGradient);
        return paint;
    }

    public static Paint createTertiaryPaint(SliceState sliceState) {
        float[] fArr;
        float[] fArr2;
        int[] iArr;
        if (sliceState.active) {
            // Any weight of 0.1 or more reaches the full shift of 0.2, which gives stops 0.3 and
            // 0.8.
            float f = sliceState.weight * 10.0f;
            if (f > 1.0f) {
                f = 1.0f;
            }
            f /= 5.0f;
            fArr = new float[]{0.1f + f, f + 0.6f};
            int i = sliceState.argbColor;
            iArr = new int[]{i, 0};
            fArr2 = fArr;
        } else {
            fArr = new float[]{0.2f, 0.7f};
            iArr = new int[]{-2013265920, 0};
            fArr2 = fArr;
        }
        RadialGradient radialGradient = new RadialGradient((float) radius, (float) radius, (float) radius, iArr, fArr2, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setShader(radialGradient);
        return paint;
    }

    public static Paint createFacePaint(SliceState sliceState) {
        int[] iArr = new int[]{0, sliceState.active ? sliceState.argbColor : -1996488705, 0};
        float[] arrayOfFloat = new float[]{0.2f, 0.7f, 0.9f};
        RadialGradient radialGradient = new RadialGradient((float) radius, (float) radius, (float) radius, iArr, arrayOfFloat, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setShader(radialGradient);
        return paint;
    }

    public static String formatPercent(float f) {
        // Example: 0.875 becomes "87.50". The default locale decides the decimal separator.
        return String.format("%.2f", Float.valueOf(100.0f * f));
    }

    public static void resetSlices() {
        // Only the slice array is replaced. blendedSlice keeps its colour.
        slices = new SliceState[]{new SliceState(), new SliceState(), new SliceState(), new SliceState()};
    }

    // Adds a score to the sliding window and drops the oldest one once the window is full
    static void addRecentScore(int i, float f) {
        EmotionScore emotionScore = new EmotionScore(i, f);
        recentScores.add(emotionScore);
        accumulateScore(emotionScore);
        if (recentScores.size() > windowSize) {
            // The oldest entry's share is subtracted from windowScores before it leaves
            // recentScores.
            removeScore(recentScores.get(0));
            recentScores.remove(0);
        }
    }

    static void accumulateScore(EmotionScore emotionScore) {
        boolean z = false;
        for (EmotionScore emotionScore2 : windowScores) {
            if (emotionScore2.index == emotionScore.index) {
                emotionScore2.sum += emotionScore.sum;
                emotionScore2.count++;
                z = true;
                break;
            }
        }
        if (!z) {
            EmotionScore emotionScore3 = new EmotionScore(emotionScore.index, emotionScore.sum);
            windowScores.add(emotionScore3);
        }
    }

    static void removeScore(EmotionScore emotionScore) {
        for (EmotionScore emotionScore2 : windowScores) {
            if (emotionScore2.index == emotionScore.index) {
                emotionScore2.sum -= emotionScore.sum;
                emotionScore2.count--;
                // An emptied entry leaves windowScores, so no 0/0 average is drawn. The loop
                // ends here, so the removal does not disturb it.
                if (emotionScore2.count <= 0) {
                    windowScores.remove(emotionScore2);
                }
                break;
            }
        }
    }

    public static void setEnabled(Boolean bool) {
        enabled = bool;
    }

    public static void setWindowLevel(int i) {
        // Level 0 turns smoothing off. Levels 1..4 choose a window of 35, 70, 140 or 210 entries.
        // Any other value turns smoothing on and keeps the current size.
        if (i == 0) {
            CameraSettings.smoothingEnabled = false;
        } else {
            CameraSettings.smoothingEnabled = true;
            if (i == 1) {
                windowSize = 35;
            } else if (i == 2) {
                windowSize = 70;
            } else if (i == 3) {
                windowSize = 140;
            } else if (i == 4) {
                windowSize = 210;
            }
        }
        // Both lists are cleared on every call, so averages restart under the new setting.
        recentScores.clear();
        windowScores.clear();
    }

    public static void updatePaints() {
        paintOverlay = createPrimaryPaint(slices[0]);
        paintLeft = createSecondaryPaint(slices[1]);
        paintRight = createTertiaryPaint(slices[2]);
        paintBase = createFacePaint(blendedSlice);
    }

    public static void accumulateFrame(int i, List<Detection> list, float f) {
        float[] fArr;
        // An index past the end does not land at that index. A new zeroed frame is appended at the
        // end instead.
        if (i <= frames.size() - 1) {
            fArr = (float[]) frames.get(i);
        } else {
            fArr = new float[]{0f, 0f, 0f, 0f, 0f, 0f, 0f};
            frames.add(fArr);
        }
        for (Detection detection : list) {
            int indexOfEmotion = indexOfEmotion(detection.getLabel());

            if (indexOfEmotion > 6) continue;

            // f scales each confidence before it is added. The total per emotion is capped at 1.
            fArr[indexOfEmotion] = fArr[indexOfEmotion] + (detection.getConfidence() * f);
            if (fArr[indexOfEmotion] > 1.0f) {
                fArr[indexOfEmotion] = 1.0f;
            }
        }
    }
}
