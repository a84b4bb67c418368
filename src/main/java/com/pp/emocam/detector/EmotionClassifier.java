/*
 * Holds one classifier result as an immutable label and score pair. Both fields are final and set
 * only by the constructor, so a Detection never changes after it is built.
 */
package com.pp.emocam.detector;

/** Results of the emotion classifiers. */
public class EmotionClassifier {
    /** One emotion label and its score from 0 to 1. */
    public static class Detection {
        private final String label;
        private final float confidence;

        public Detection(String label, float confidence) {
            this.label = label;
            this.confidence = confidence;
        }

        public String getLabel() {
            return label;
        }

        public float getConfidence() {
            return confidence;
        }
    }
}
