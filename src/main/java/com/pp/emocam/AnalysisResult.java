/*
 * Runs a TensorFlow Lite emotion model on one face bitmap. create loads the chosen model file and
 * its label file from the assets through ClassifierFactory. recognizeEmotions scales the face to
 * 48x48, packs its RGB bytes into a reused direct buffer and pairs each output score with the
 * label at the same index. The input buffer and pixel array are shared by every call, so two
 * overlapping calls would overwrite each other's input. No call may follow close.
 */
package com.pp.emocam;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.pp.emocam.detector.EmotionClassifier;

import org.tensorflow.lite.Interpreter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/** Emotion classifier: scores a face crop against the labels of its model. */
public class AnalysisResult {
    /** Side of the square RGB input, one byte a channel. */
    private static final int INPUT_SIZE = 48;

    /** The emotion models in the assets, each with its label file. */
    public enum EmotionModel {
        EMO1("emotion1.tflite", "emotionlabels.txt"),
        EMO2("emotion2.tflite", "emotionlabels.txt");

        final String modelFile;
        final String labelFile;

        EmotionModel(String modelFile, String labelFile) {
            this.modelFile = modelFile;
            this.labelFile = labelFile;
        }
    }

    /** Where the model runs. */
    public enum ClassifierDevice {
        CPU
    }

    private final Interpreter interpreter;
    private final List<String> labels;
    /**
     * 48 * 48 * 3 = 6912 bytes, matching the three bytes a pixel that putPixels writes.
     */
    private final ByteBuffer inputBuffer =
            ByteBuffer.allocateDirect(INPUT_SIZE * INPUT_SIZE * 3).order(ByteOrder.nativeOrder());
    /**
     * Holds the ARGB ints from getPixels before putPixels unpacks them.
     */
    private final int[] pixels = new int[INPUT_SIZE * INPUT_SIZE];

    private AnalysisResult(Interpreter interpreter, List<String> labels) {
        this.interpreter = interpreter;
        this.labels = labels;
    }

    /** numThreads goes to the interpreter as given; CPU is the only device. */
    public static AnalysisResult create(Activity activity, EmotionModel model, ClassifierDevice device, int numThreads)
            throws IOException {
        AssetManager assets = activity.getAssets();
        Interpreter interpreter = new Interpreter(
                ClassifierFactory.loadModel(assets, model.modelFile),
                new Interpreter.Options().setNumThreads(numThreads));
        return new AnalysisResult(interpreter, ClassifierFactory.loadLabels(assets, model.labelFile));
    }

    /**
     * Returns one detection per label, in label order. The face is scaled to the input size and
     * not rotated: the caller cuts it from a frame that is already upright, so sensorOrientation
     * is unused.
     */
    public List<EmotionClassifier.Detection> recognizeEmotions(Bitmap face, int sensorOrientation) {
        // Makes a new 48x48 bitmap on every call with bilinear filtering, whatever the face's size
        // or aspect.
        Bitmap scaled = Bitmap.createScaledBitmap(face, INPUT_SIZE, INPUT_SIZE, true);
        scaled.getPixels(pixels, 0, INPUT_SIZE, 0, 0, INPUT_SIZE, INPUT_SIZE);
        ClassifierFactory.putPixels(pixels, inputBuffer);

        // The model's output row must have exactly as many classes as the label file has lines,
        // because its length is taken from labels.
        float[][] scores = new float[1][labels.size()];
        interpreter.run(inputBuffer, scores);

        List<EmotionClassifier.Detection> detections = new ArrayList<>(labels.size());
        for (int i = 0; i < labels.size(); i++) {
            // Score i goes with line i of the label file, so label 3 gets scores[0][3]; nothing is
            // sorted or filtered.
            detections.add(new EmotionClassifier.Detection(labels.get(i), scores[0][i]));
        }
        return detections;
    }

    public void close() {
        interpreter.close();
    }
}
