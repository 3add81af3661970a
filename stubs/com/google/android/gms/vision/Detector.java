/*
 * Stand-in for Google Play services' vision Detector (com.google.android.gms.vision, not served by the
 * registries here): only the members the program calls. A detector hands each frame's detections to
 * its processor; with the stand-in camera nothing is ever in view, so no detections arrive.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    private Processor<T> processor;

    /** Receives the items detected in each frame. */
    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }

    /** The items detected in one frame, by tracking id. */
    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Releases the processor; a released detector hands on nothing more. */
    public void release() {
        if (processor != null) {
            processor.release();
            processor = null;
        }
    }

    /** The stand-in needs no downloaded model, so it is always ready. */
    public boolean isOperational() {
        return true;
    }
}
