package util.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * An image drawn by {@link #render(Graphics2D)} in unscaled units, kept as
 * a bitmap rendered at the scale it is drawn at, so that it stays sharp.
 * The bitmap is rendered again when the scale changes or after
 * {@link #invalidate()}.
 */
public abstract class CachedScalableImage
{
    /**
     * Width, in unscaled units.
     */
    private final int width;

    /**
     * Height, in unscaled units.
     */
    private final int height;

    /**
     * Background the bitmap is filled with, or null for a transparent one.
     */
    private final Color background;

    /**
     * The rendered bitmap, or null before the first draw.
     */
    private BufferedImage image;

    /**
     * The scale {@link #image} was rendered at.
     */
    private double imageScale;

    /**
     * False after {@link #invalidate()}, until the next rendering.
     */
    private volatile boolean valid;

    /**
     * Creates a new transparent {@code CachedScalableImage}.
     *
     * @param width
     *      width, in unscaled units
     *
     * @param height
     *      height, in unscaled units
     */
    public CachedScalableImage(int width, int height)
    {
        this(width, height, null);
    }

    /**
     * Creates a new {@code CachedScalableImage} on a background color.
     *
     * @param width
     *      width, in unscaled units
     *
     * @param height
     *      height, in unscaled units
     *
     * @param background
     *      color the image is filled with before rendering
     */
    public CachedScalableImage(int width, int height, Color background)
    {
        this.width = width;
        this.height = height;
        this.background = background;
    }

    /**
     * Draws the image, in unscaled units from (0, 0) to (width, height).
     *
     * @param g2
     *      graphics to draw on
     */
    protected abstract void render(Graphics2D g2);

    /**
     * Makes the next draw render the image again. May be called on any
     * thread.
     */
    public void invalidate()
    {
        valid = false;
    }

    /**
     * Draws the image with its top left corner at (x, y).
     *
     * @param g2
     *      graphics to draw on, already scaled by {@code scale}
     *
     * @param x
     *      horizontal position, in unscaled units
     *
     * @param y
     *      vertical position, in unscaled units
     *
     * @param scale
     *      the scale of {@code g2}
     */
    public void draw(Graphics2D g2, int x, int y, double scale)
    {
        draw(g2.getDeviceConfiguration(), g2, x, y, scale);
    }

    /**
     * Draws the image with its top left corner at (x, y), rendering the
     * bitmap compatible with the given graphics configuration.
     *
     * @param gc
     *      graphics configuration of the device drawn on
     *
     * @param g2
     *      graphics to draw on, already scaled by {@code scale}
     *
     * @param x
     *      horizontal position, in unscaled units
     *
     * @param y
     *      vertical position, in unscaled units
     *
     * @param scale
     *      the scale of {@code g2}
     */
    public void draw(GraphicsConfiguration gc, Graphics2D g2, int x, int y, double scale)
    {
        if (!valid || image == null || scale != imageScale) {
            // Marked valid before rendering, so an invalidate() during rendering is not lost.
            valid = true;
            int w = Math.max(1, (int)Math.ceil(width * scale));
            int h = Math.max(1, (int)Math.ceil(height * scale));
            BufferedImage img = gc.createCompatibleImage(w, h, background == null
                                                         ? Transparency.TRANSLUCENT
                                                         : Transparency.OPAQUE);
            Graphics2D ig = img.createGraphics();
            if (background != null) {
                ig.setColor(background);
                ig.fillRect(0, 0, w, h);
            }
            ig.scale(scale, scale);
            render(ig);
            ig.dispose();
            image = img;
            imageScale = scale;
        }

        // The bitmap is already at this scale, so it is drawn one pixel to one pixel.
        AffineTransform saved = g2.getTransform();
        g2.translate(x, y);
        g2.scale(1 / scale, 1 / scale);
        g2.drawImage(image, 0, 0, null);
        g2.setTransform(saved);
    }
}
