/*
 * Face-detection contract: report a version, load a model from a Bundle, and start or stop
 * detection with a listener.
 */
package com.dorvovan.oaf.apiv3.facedetect;

import android.os.Bundle;

public interface FaceDevice {
    String getVersion();
    void initModel(Bundle bundle, OnFaceDetectListener listener);
    int startFaceDetect(OnFaceDetectListener listener);
    void stopFaceDetect();
}
