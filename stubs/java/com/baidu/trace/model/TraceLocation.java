// A plain stand-in for Baidu trace's TraceLocation: one position (status 0) or no fix (non-zero).
package com.baidu.trace.model;

public class TraceLocation {
    private final int status;
    private final double latitude;
    private final double longitude;
    private final double radius;
    private final float speed;

    /** radius: accuracy in metres; speed in km/h. */
    public TraceLocation(int status, double latitude, double longitude, double radius, float speed) {
        this.status = status;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.speed = speed;
    }

    public int getStatus() {
        return status;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getRadius() {
        return radius;
    }

    public float getSpeed() {
        return speed;
    }
}
