/*
 * Detects faces with a TensorFlow Lite model that takes quantized RGB bytes and gives boxes,
 * classes, scores and a count. create loads the model and labels and allocates an input buffer and
 * pixel array that every recognizeImage call reuses. recognizeImage packs the bitmap's pixels,
 * runs the model and turns up to ten outputs into Recognitions with boxes in pixel coordinates.
 * The static helpers loadModel, loadLabels and putPixels are also used by AnalysisResult.
 */
package com.pp.emocam;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.RectF;

import org.tensorflow.lite.Interpreter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Face detector backed by a TensorFlow Lite detection model with a quantized (one byte a channel)
 * RGB input of inputSize x inputSize.
 */
public class ClassifierFactory implements Detector {
    /** Most detections the model reports per image. */
    private static final int NUM_DETECTIONS = 10;

    /**
     * Kept after create so setUseNNAPI can build a new interpreter from the same model bytes.
     */
    private ByteBuffer model;
    private List<String> labels;
    private int inputSize;
    /**
     * inputSize * inputSize * 3 bytes, e.g. 270000 for an inputSize of 300.
     */
    private ByteBuffer imgData;
    private int[] intValues;
    private Interpreter interpreter;

    /**
     * Loads the model and labels from the assets. labelFilename may carry the
     * "file:///android_asset/" prefix. Only quantized models are handled; isQuantized is true at
     * the only caller.
     */
    public static Detector create(
            AssetManager assetManager,
            String modelFilename,
            String labelFilename,
            int inputSize,
            boolean isQuantized)
            throws IOException {
        ClassifierFactory d = new ClassifierFactory();
        d.model = loadModel(assetManager, modelFilename);
        // A name without the prefix passes through unchanged.
        d.labels = loadLabels(assetManager, labelFilename.replace("file:///android_asset/", ""));
        d.inputSize = inputSize;
        d.imgData = ByteBuffer.allocateDirect(inputSize * inputSize * 3).order(ByteOrder.nativeOrder());
        d.intValues = new int[inputSize * inputSize];
        // Default options, so NNAPI is off until setUseNNAPI is called.
        d.interpreter = new Interpreter(d.model, new Interpreter.Options());
        return d;
    }

    /** Reads an asset into a direct ByteBuffer in native order. */
    static ByteBuffer loadModel(AssetManager assetManager, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = assetManager.open(filename)) {
            // The whole asset is gathered in memory first, then copied once more into the direct
            // buffer.
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) != -1; ) {
                bytes.write(chunk, 0, n);
            }
        }
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.size()).order(ByteOrder.nativeOrder());
        buffer.put(bytes.toByteArray());
        // Rewound so the interpreter reads the model from its first byte.
        buffer.rewind();
        return buffer;
    }

    /** Reads an asset's lines, one label a line. */
    static List<String> loadLabels(AssetManager assetManager, String filename) throws IOException {
        List<String> labels = new ArrayList<>();
        // Lines are read with the platform's default charset and kept as read, so a blank line
        // becomes an empty label.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(assetManager.open(filename)))) {
            for (String line; (line = reader.readLine()) != null; ) {
                labels.add(line);
            }
        }
        return labels;
    }

    /** Writes the R, G, B bytes of each pixel, row by row, into buffer. */
    static void putPixels(int[] pixels, ByteBuffer buffer) {
        // Rewinding makes each call overwrite the buffer from the start; the buffer must hold 3 *
        // pixels.length bytes or put overflows.
        buffer.rewind();
        for (int pixel : pixels) {
            // Pixels are ARGB ints and alpha is dropped, so 0xFF336699 writes 0x33, 0x66, 0x99.
            buffer.put((byte) ((pixel >> 16) & 0xFF));
            buffer.put((byte) ((pixel >> 8) & 0xFF));
            buffer.put((byte) (pixel & 0xFF));
        }
    }

    /** The bitmap must be inputSize x inputSize; boxes come back in its pixel coordinates. */
    @Override
    public List<Recognition> recognizeImage(Bitmap bitmap) {
        // getPixels throws if the bitmap is smaller than inputSize in either direction.
        bitmap.getPixels(intValues, 0, inputSize, 0, 0, inputSize, inputSize);
        putPixels(intValues, imgData);

        float[][][] outputLocations = new float[1][NUM_DETECTIONS][4];
        float[][] outputClasses = new float[1][NUM_DETECTIONS];
        float[][] outputScores = new float[1][NUM_DETECTIONS];
        float[] numDetections = new float[1];
        // Output indices 0 to 3 are locations, classes, scores and count, in that order.
        Map<Integer, Object> outputMap = new HashMap<>();
        outputMap.put(0, outputLocations);
        outputMap.put(1, outputClasses);
        outputMap.put(2, outputScores);
        outputMap.put(3, numDetections);
        interpreter.runForMultipleInputsOutputs(new Object[]{imgData}, outputMap);

        // The count is truncated to an int and capped, so 12.0 gives 10.
        int count = Math.min(NUM_DETECTIONS, (int) numDetections[0]);
        List<Recognition> recognitions = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Boxes are top, left, bottom, right in 0..1.
            float[] box = outputLocations[0][i];
            // RectF takes left, top, right, bottom, so box[1] is used first; with inputSize 300,
            // box {0.1, 0.2, 0.5, 0.6} becomes RectF(60, 30, 180, 150).
            RectF location = new RectF(
                    box[1] * inputSize, box[0] * inputSize, box[3] * inputSize, box[2] * inputSize);
            recognitions.add(new Recognition(
                    labels.get((int) outputClasses[0][i]), outputScores[0][i], location));
        }
        return recognitions;
    }

    /** Replaces the interpreter with one that has NNAPI turned on or off. */
    @Override
    public void setUseNNAPI(boolean isChecked) {
        // The old interpreter is closed before its replacement is built on the same model buffer.
        interpreter.close();
        interpreter = new Interpreter(model, new Interpreter.Options().setUseNNAPI(isChecked));
    }
}
