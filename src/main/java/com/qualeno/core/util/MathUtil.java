/*
 * Float helpers for angle conversion, clamping and wrapping values into a range, ceiling division
 * and points on a circle.
 */
package com.qualeno.core.util;

public class MathUtil
{
    public static final float PI = 3.14159265F;
    public static final float HALF_PI = 1.57079632679489661923F;
    public static final float TWO_PI = 6.28318530F;


    private MathUtil()
    {
    }


    public static float clamp(float value, float minimum, float maximum)
    {
        // Equal bounds are accepted despite the message: clamp(5, 2, 2) returns 2.
        if (minimum > maximum)
        {
            throw new IllegalArgumentException("Minimum must be less than maximum");
        }
        else if (value < minimum)
        {
            return minimum;
        }
        else if (value > maximum)
        {
            return maximum;
        }

        return value;
    }


    /**
     * Shifts value by whole ranges into [minimum, maximum]: loop(370, 0, 360) gives 10 and
     * loop(-30, 0, 360) gives 330; both ends are kept, so 360 stays 360.
     */
    public static float loop(float value, float minimum, float maximum)
    {
        float range = maximum - minimum;
        float output = value;
        while (output < minimum)
        {
            output += range;
        }
        while (output > maximum)
        {
            output -= range;
        }

        return output;
    }


    public static float toDegrees(float radians)
    {
        return radians * 180 / PI;
    }


    public static float toRadians(float degrees)
    {
        return PI * degrees / 180;
    }

    /**
     * Rounds the quotient toward positive infinity: divideRoundUp(7, 2) gives 4, divideRoundUp(-7,
     * 2) gives -3.
     */
    public static int divideRoundUp(int value, int divisor) {
        double answer = Math.ceil(((double) value) / divisor);
        return Double.valueOf(answer).intValue();
    }

    /**
     * Y grows with the sine of the angle: 90 degrees, radius 10 and centreY 50 give 60.
     */
    public static int calculateYPointOnArc(int canvasHeight, int centreY, int radius, float degree) {
        double radians = degree * (Math.PI / 180);
        return ((int)Math.round(Math.sin(radians) * radius + centreY));
    }

    /**
     * 0 degrees, radius 10 and centreX 50 give 60; 180 degrees gives 40.
     */
    public static int calculateXPointOnArc(int canvasWidth, int centreX, int radius, float degree) {
        double radians = degree * (Math.PI / 180);
        return ((int)Math.round(Math.cos(radians) * radius + centreX));
    }

}
