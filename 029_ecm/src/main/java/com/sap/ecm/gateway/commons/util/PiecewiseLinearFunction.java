package com.sap.ecm.gateway.commons.util;

import java.util.Arrays;
import java.util.Comparator;

/**
 * <p>
 * Represents a continuous piecewise linear function.
 * </p>
 *
 * <p>
 * A piecewise linear function consists of constant functions and lines.
 * In this class, the expression <code>piecewise</code> is meant to denote
 * that there are not more than 
 * a finite number of points, where the function represents a singular point in which
 * it is not differentiable, i.e., which has a different derivative 
 * depending on whether the point is approached from the left or from the right.
 * </p>
 */
public class PiecewiseLinearFunction {
    /**
     * Sorted by x in the constructor; slopes[i] is the slope of the segment ending at points[i].
     */
    private Point[] points;
    private double[] slopes;
    private double  finalSlope;
    
    public static class PointComparator implements Comparator<Point> {
        @Override
        public int compare(Point first, Point second) {
            return first.x < second.x ? -1 : (first.x > second.x ? 1 : 0);
        }
    }
    
    public static class Point {
        public Point(double x, double y) {
            this.x = x;
            this.y = y;
        }
        
        public double x;
        public double y;
    }
    
    /**
     * <p>
     * Constructor for piecewise linear functions.
     * </p>
     * 
     * @param initialSlope
     *            slope used to connect the left side with the left-most point
     *            specified in <code>points</code>
     * 
     * @param points
     *            points to be connected by line segments to define the
     *            function. The points may be in an arbitrary order; they are
     *            sorted by their x-value.
     * 
     * @param finalSlope
     *            slope used to connect the right side with the right-most point
     *            specified in <code>points</code>
     */
    public PiecewiseLinearFunction(double initialSlope, Point[] points, double finalSlope) {
        if (points == null || points.length < 1) {
            throw new IllegalArgumentException("Specify at least one point");
        }

        // The caller's array is sorted in place and kept without a copy, so later changes to it
        // alter this function.
        Arrays.sort(points, new PointComparator());
        
        this.points = points;
        
        slopes = new double[this.points.length];
        // slopes[0] is the slope left of the first point.
        slopes[0] = initialSlope;
        
        for (int i = 1; i < points.length; i++) {
            slopes[i] = slopeOfLineThroughTwoPoints(points[i-1], points[i]);
        }
        
        this.finalSlope = finalSlope;
    }
    
    /**
     * <p>
     * Returns the slope of the line through two points.
     * </p>
     */
    private static double slopeOfLineThroughTwoPoints(Point first, Point second) {
        // Two points with the same x give an infinite or NaN slope.
        return (second.y - first.y) / (second.x - first.x);
    }
    
    /**
     * <p>
     * Evaluates the linear function through the given point with the given slope at a particular x-value.
     * </p>
     */
    private static double evaluateLinearFunction(Point point, double slope, double x) {
        return point.y + slope * (x - point.x);
    }

    /**
     * 
     * <p>
     * Returns the value of the piecewise linear function at a given point. 
     * </p>
     * 
     * @param x
     * @return
     */
    public double valueAt(double x) {
        // With points (0,0) and (2,4), x = 1 uses slope 2 through (2,4): 4 + 2*(1-2) = 2.
        for (int i = 0; i < points.length; i++) {
            if (x <= points[i].x) {
                return evaluateLinearFunction(points[i], slopes[i], x);
            }
        }
        
        // right of the last point the final slope applies
        Point lastPoint = points[points.length - 1];
        return evaluateLinearFunction(lastPoint, finalSlope, x);
    }

}
