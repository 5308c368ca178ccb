package util.ui;

import java.awt.Color;

/**
 * Stops of a gradient (such as a {@link java.awt.RadialGradientPaint})
 * that goes from one color to another along a rounded curve, which makes
 * a dot look lit.
 */
public class RoundedGradientParams
{
    /**
     * Fractions of the stops, increasing from the start to the end.
     */
    public final float[] fractions;

    /**
     * Colors of the stops.
     */
    public final Color[] colors;

    /**
     * Computes the stops of a gradient from {@code from} at fraction
     * {@code start} to {@code to} at fraction {@code end}.
     *
     * @param from
     *      the color at {@code start}
     *
     * @param to
     *      the color at {@code end}
     *
     * @param steps
     *      the number of stops (at least 2)
     *
     * @param start
     *      fraction of the first stop
     *
     * @param end
     *      fraction of the last stop, greater than {@code start}
     */
    public RoundedGradientParams(Color from, Color to, int steps, float start, float end)
    {
        fractions = new float[steps];
        colors = new Color[steps];
        for (int i = 0; i < steps; ++i) {
            double t = (double)i / (steps - 1);
            fractions[i] = start + (float)t * (end - start);
            // A quarter circle: the color leaves 'from' slowly and reaches 'to' fast.
            colors[i] = ColorUtil.interpolateColor(1 - Math.sqrt(1 - t * t), from, to);
        }
    }
}
