package com.zalnelix.phone.android.coupon.util;

public class DistanceUtils {

    public static final double KM_TO_MILES = 0.621371192;

    public static final double MILES_TO_KM = 1.609344;

    public static final double RADIUS = 6378.160187;// 地球半径(KM)

    public static final double RADIANS_TO_DEGREES = 180.0 / Math.PI;

    public static final double DEGREES_TO_RADIANS = Math.PI / 180.0;
    
    // Uses the Haversine formula to calculate the distance between two points on the globe.
    //
    // @param x1 The lat for the first point in Radians
    // @param y1 The long for the first point in Radians
    // @param x2 The lat for the second point in Radians
    // @param y2 The long for the second point in Radians
    // @param circleRadius The radius of the Earth in whatever measure you
    // want the output in.
    // @return The distance in the measure of circleRadius.
    //
    public static double haversine(double x1, double y1, double x2, double y2, double circleRadius) {
        double distance = 0.0;

      // Identical points return 0 without any trig. Inputs must be radians, so convert with
      // DEGREES_TO_RADIANS first.
      if (x1 != x2 || y1 != y2) {
        double dX = x1 - x2;
        double dY = y1 - y2;
        double a = Math.sin(dX * 0.5);
        double b = Math.sin(dY * 0.5);
        // atan2 form of the haversine. Example: one degree of latitude (0.017453 rad) with RADIUS
        // gives about 111.32 km.
        distance = 2 * circleRadius *
        Math.atan2(Math.sqrt(a * a + Math.cos(x1) * Math.cos(x2) * b * b), Math.sqrt(1 - (a * a + Math.cos(x1) * Math.cos(x2) * b * b)));
      }
      return distance;
    }
    
}
