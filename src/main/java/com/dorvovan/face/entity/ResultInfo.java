/*
 * Carries one face-recognition result through Android Parcels: a bitmap, feature bytes, a region
 * array, score and biopsy strings, landmark floats and a mask flag. writeToParcel writes the
 * fields in a fixed order, the Parcel constructor reads them back in that order, and CREATOR lets
 * Android call that constructor when unparceling. The other constructors fill only the image and
 * feature fields, leaving the rest null and faceMask false.
 */
package com.dorvovan.face.entity;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Face Recognition Result Information Entity
 */
public class ResultInfo implements Parcelable {

    /***
     * Face Data Photo
     */
    private Bitmap imageData;

    /**
     * Face Feature Data
     */
    private byte[] faceFeature;
    /**
     * Face Recognition Region
     */
    private int[] faceRect;
    /**
     * Face Matching Score
     */
    private String faceScore;

    /***
     * Face MASK information
     */
    private boolean faceMask = false;

    /***
     * Face Biopsy information
     */
    private String biopsyInfo;

    /***
     * Bone Information, Key Points Information
     */
    private float[] landmarks;


    public ResultInfo() {
    }

    /**
     * Reads must follow writeToParcel exactly; reordering or adding a field in only one place
     * shifts every later read.
     */
    public ResultInfo(Parcel in) {
        // The Bitmap class loader is needed to rebuild the parcelled bitmap.
        imageData = in.readParcelable(Bitmap.class.getClassLoader());
        faceFeature = in.createByteArray();
        faceRect = in.createIntArray();
        faceScore = in.readString();
        biopsyInfo = in.readString();
        landmarks = in.createFloatArray();
        // The mask travels as one byte; any nonzero value reads back as true.
        faceMask = in.readByte() != 0;
    }


    public ResultInfo(byte[] faceFeature) {
        this.faceFeature = faceFeature;
    }

    public ResultInfo(Bitmap imageData, byte[] faceFeature) {
        this.imageData = imageData;
        this.faceFeature = faceFeature;
    }

    public Bitmap getImageData() {
        return imageData;
    }

    public void setImageData(Bitmap imageData) {
        this.imageData = imageData;
    }

    /**
     * Returns the stored array itself, so changes by the caller alter this result.
     */
    public byte[] getFaceFeature() {
        return faceFeature;
    }

    public void setFaceFeature(byte[] faceFeature) {
        this.faceFeature = faceFeature;
    }

    public int[] getFaceRect() {
        return faceRect;
    }

    public void setFaceRect(int[] faceRect) {
        this.faceRect = faceRect;
    }

    public String getFaceScore() {
        return faceScore;
    }

    public void setFaceScore(String faceScore) {
        this.faceScore = faceScore;
    }

    public String getBiopsyInfo() {
        return biopsyInfo;
    }

    public void setBiopsyInfo(String biopsyInfo) {
        this.biopsyInfo = biopsyInfo;
    }

    public float[] getLandmarks() {
        return landmarks;
    }

    public void setLandmarks(float[] landmarks) {
        this.landmarks = landmarks;
    }

    public boolean isFaceMask() {
        return faceMask;
    }

    public void setFaceMask(boolean faceMask) {
        this.faceMask = faceMask;
    }

    @Override
    public int describeContents() {
        // Zero declares no special objects such as file descriptors in the parcelled contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // flags are passed on so the bitmap is written with the caller's write flags.
        dest.writeParcelable(imageData, flags);
        // Null arrays and strings written here read back as null in the Parcel constructor.
        dest.writeByteArray(faceFeature);
        dest.writeIntArray(faceRect);
        dest.writeString(faceScore);
        dest.writeString(biopsyInfo);
        dest.writeFloatArray(landmarks);
        dest.writeByte((byte) (faceMask ? 1 : 0));
    }

    /**
     * Android looks up this static field to rebuild instances; newArray returns an array of nulls
     * to be filled.
     */
    public static final Creator<ResultInfo> CREATOR = new Creator<ResultInfo>() {
        @Override
        public ResultInfo createFromParcel(Parcel in) {
            return new ResultInfo(in);
        }

        @Override
        public ResultInfo[] newArray(int size) {
            return new ResultInfo[size];
        }
    };
}
