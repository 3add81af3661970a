/*
 * Stand-in for Google Play services' vision CameraSource (not served by the registries here): only the
 * members the program calls. It answers as a camera with nothing in view: it starts and stops, and its
 * detector never sees a code.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource {
    private boolean running;

    private CameraSource() {
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        running = true;
        return this;
    }

    public void stop() {
        running = false;
    }

    public void release() {
        stop();
    }

    public static class Builder {
        public Builder(Context context, Detector<?> detector) {
        }

        public Builder setAutoFocusEnabled(boolean enabled) {
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource();
        }
    }
}
