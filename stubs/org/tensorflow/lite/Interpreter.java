/*
 * No state is kept: the constructor reads neither buffer nor options and close releases nothing,
 * so calls still work after close, where TensorFlow Lite throws IllegalStateException.
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Stand-in for TensorFlow Lite's Interpreter: runs no network and uses no model; outputs come
 * from the input by one plain rule.
 */
public class Interpreter {

    public Interpreter(ByteBuffer model, Options options) {
    }

    /** Settings the stand-in accepts and ignores. */
    public static class Options {
        public Options setUseNNAPI(boolean useNNAPI) {
            return this;
        }

        public Options setNumThreads(int numThreads) {
            return this;
        }
    }

    /**
     * Classifier rule: input is a ByteBuffer, output a float[1][n]. Output k is the mean of the
     * k-th of n equal slices of the input bytes (unsigned), divided by 255.
     */
    public void run(Object input, Object output) {
        // Inputs of the wrong type fail as ClassCastException here, while TensorFlow Lite checks
        // tensor types and shapes and throws IllegalArgumentException.
        ByteBuffer in = (ByteBuffer) input;
        float[] out = ((float[][]) output)[0];
        in.rewind();
        int length = in.remaining();
        for (int k = 0; k < out.length; k++) {
            int from = k * length / out.length;
            int to = (k + 1) * length / out.length;
            long sum = 0;
            for (int i = from; i < to; i++) {
                sum += in.get() & 0xFF;
            }
            out[k] = sum / 255f / (to - from);
        }
    }

    /**
     * Detector rule: inputs[0] is a square RGB image, one byte a channel. Reports one detection,
     * class 0 with score 1, boxing the pixels whose mean of R, G, B is above the image's mean, as
     * top, left, bottom, right in 0..1 (bottom and right are exclusive edges). The count is 0 when
     * no pixel is above the mean. Outputs: 0 boxes float[1][N][4], 1 classes float[1][N],
     * 2 scores float[1][N], 3 count float[1].
     */
    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        ByteBuffer in = (ByteBuffer) inputs[0];
        in.rewind();
        int side = (int) Math.sqrt(in.remaining() / 3);
        int[] brightness = new int[side * side];
        long total = 0;
        for (int p = 0; p < brightness.length; p++) {
            brightness[p] = (in.get() & 0xFF) + (in.get() & 0xFF) + (in.get() & 0xFF);
            total += brightness[p];
        }
        int top = side;
        int left = side;
        int bottom = -1;
        int right = -1;
        for (int p = 0; p < brightness.length; p++) {
            // Same as comparing the pixel's mean with the image's mean, without rounding.
            if ((long) brightness[p] * brightness.length > total) {
                top = Math.min(top, p / side);
                left = Math.min(left, p % side);
                bottom = Math.max(bottom, p / side);
                right = Math.max(right, p % side);
            }
        }
        float[] count = (float[]) outputs.get(3);
        if (bottom < 0) {
            count[0] = 0;
            return;
        }
        ((float[][][]) outputs.get(0))[0][0] = new float[]{
                (float) top / side, (float) left / side, (float) (bottom + 1) / side, (float) (right + 1) / side};
        ((float[][]) outputs.get(1))[0][0] = 0;
        ((float[][]) outputs.get(2))[0][0] = 1;
        count[0] = 1;
    }

    public void close() {
    }
}
