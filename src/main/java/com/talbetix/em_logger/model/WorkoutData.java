/*
 * Plain mutable holder of stride, speed, distance and auto-start values, with no logic of its own.
 */
package com.talbetix.em_logger.model;

public class WorkoutData {
    public int autoStartDistance;
    public boolean autoStartTimeDist;

    public int strideRate;
    public double speed;
    public double strideLength;
    public int distance;
    public boolean firstTimeDist;

    public int countReceiverData;
    public int diffDist;
}
