/*
 * Defines the face detector interface and its result type, a label, a score and a box, as built by
 * ClassifierFactory.
 */
package com.pp.emocam;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.List;

/** Finds faces in a square input bitmap. */
public interface Detector {
    List<Recognition> recognizeImage(Bitmap bitmap);

    void setUseNNAPI(boolean isChecked);

    /** One detected face: its label, score and box. */
    class Recognition {
        private final String title;
        private final Float confidence;
        /**
         * Mutable through setLocation, which stores the given RectF itself, while getLocation
         * always returns a copy.
         */
        private RectF location;

        public Recognition(final String title, final Float confidence, final RectF location) {
            this.title = title;
            this.confidence = confidence;
            this.location = location;
        }

        public String getTitle() {
            return title;
        }

        public Float getConfidence() {
            return confidence;
        }

        public RectF getLocation() {
            return new RectF(location);
        }

        public void setLocation(RectF location) {
            this.location = location;
        }
    }
}
