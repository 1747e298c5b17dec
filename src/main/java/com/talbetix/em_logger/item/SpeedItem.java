/*
 * Holds display strings for speed and distance in two parallel sets, one suffixed FP and one WH,
 * each set with its own dimension label. Values are kept as finished text. Nothing here parses,
 * converts or checks them, so callers must format numbers and units before setting them.
 */
package com.talbetix.em_logger.item;

public class SpeedItem {
    /**
     * Each FP field has a WH counterpart. The two sets are read and written independently, and no
     * setter touches both.
     */
    private String mDimensionFP;
    private String mDimensionWH;
    private String mValueSpeedFP;
    private String mValueSpeedWH;
    private String mValueDistanceFP;
    private String mValueDistanceWH;

    /**
     * Argument order is dimensions, then speeds, then distances, with FP before WH in each pair.
     * All six are Strings, so swapping two neighbours still compiles.
     */
    public SpeedItem(String dimensionFP, String dimensionWH, String speedFP, String speedWH,
                     String distanceFP, String distanceWH) {
        mDimensionFP = dimensionFP;
        mDimensionWH = dimensionWH;
        mValueSpeedFP = speedFP;
        mValueSpeedWH = speedWH;
        mValueDistanceFP = distanceFP;
        mValueDistanceWH = distanceWH;
    }

    public String getDimensionFP() {
        return mDimensionFP;
    }

    public String getDimensionWH() {
        return mDimensionWH;
    }

    public void setDimensionFP(String newDimension) {
        mDimensionFP = newDimension;
    }

    public void setDimensionWH(String newDimension) {
        mDimensionWH = newDimension;
    }

    public String getSpeedFP() {
        return mValueSpeedFP;
    }

    public String getSpeedWH() {
        return mValueSpeedWH;
    }

    public void setSpeedFP(String value) {
        mValueSpeedFP = value;
    }

    public void setSpeedWH(String value) {
        mValueSpeedWH = value;
    }

    public String getDistanceFP() {
        return mValueDistanceFP;
    }

    public String getDistanceWH() {
        return mValueDistanceWH;
    }

    public void setDistanceFP(String value) {
        mValueDistanceFP = value;
    }

    public void setDistanceWH(String value) {
        mValueDistanceWH = value;
    }
}
