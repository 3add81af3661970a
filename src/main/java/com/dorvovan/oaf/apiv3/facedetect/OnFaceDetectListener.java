/*
 * Callbacks for the model's initialisation result and for each detection result with its
 * ResultInfo.
 */
package com.dorvovan.oaf.apiv3.facedetect;

import com.dorvovan.face.entity.ResultInfo;

public interface OnFaceDetectListener {
    void onInitResult(int arg0);
    void onDetectResult(int arg0, ResultInfo arg1);
}
