package util.ui;

import java.awt.Color;

/**
 * Helpers for colors.
 */
public class ColorUtil
{
    /**
     * Returns the color a fraction {@code t} of the way from {@code a} to
     * {@code b}, component by component (alpha included).
     *
     * @param t
     *      the fraction, 0 giving {@code a} and 1 giving {@code b}
     *
     * @param a
     *      the color at 0
     *
     * @param b
     *      the color at 1
     *
     * @return
     *      the interpolated color
     */
    public static Color interpolateColor(double t, Color a, Color b)
    {
        return new Color(interpolate(t, a.getRed(),   b.getRed()),
                         interpolate(t, a.getGreen(), b.getGreen()),
                         interpolate(t, a.getBlue(),  b.getBlue()),
                         interpolate(t, a.getAlpha(), b.getAlpha()));
    }

    /**
     * Interpolates one color component.
     */
    private static int interpolate(double t, int a, int b)
    {
        return (int)Math.round(a + t * (b - a));
    }
}
