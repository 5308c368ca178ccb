package util.ui;

import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

/**
 * Drives the repainting of a view at a steady frame rate, and tells from
 * the time that paints take at which quality the view should be drawn.
 */
public class FrameTimer
{
    /**
     * Quality at which a view is drawn.
     */
    public enum Quality
    {
        /**
         * Paints take too long for the frame rate: draw only what is
         * needed.
         */
        MINIMUM,

        /**
         * Paints keep up with the frame rate: draw everything.
         */
        NORMAL
    }

    /**
     * Time between two frames, in milliseconds.
     */
    static final int FRAME_PERIOD = 20;

    /**
     * Number of paints that are judged together: the quality drops when most are slow.
     */
    static final int FRAMES_MEASURED = 25;

    /**
     * Name of the timer thread.
     */
    private final String name;

    /**
     * Repaints the view.
     */
    private final Runnable repaint;

    /**
     * Start of the current paint, from {@link System#nanoTime()}.
     */
    private long frameStart;

    /**
     * Paints measured since the statistics were last judged or reset.
     */
    private int frames = 0;

    /**
     * How many of the paints measured took longer than the frame period.
     */
    private int slowFrames = 0;

    /**
     * The current quality.
     */
    private volatile Quality quality = Quality.NORMAL;

    /**
     * Creates a new {@code FrameTimer}.
     *
     * @param name
     *      name of the thread that times the frames
     *
     * @param repaint
     *      repaints the view; run on the Swing event thread
     */
    public FrameTimer(String name, Runnable repaint)
    {
        this.name = name;
        this.repaint = repaint;
    }

    /**
     * Starts calling the repaint action, every {@link #FRAME_PERIOD}
     * milliseconds, on the Swing event thread.
     */
    public void start()
    {
        new Timer(name, true).scheduleAtFixedRate(new TimerTask() {
                /**
                 * Posts a repaint to the Swing event thread.
                 */
                public void run()
                {
                    SwingUtilities.invokeLater(repaint);
                }
            }, 0, FRAME_PERIOD);
    }

    /**
     * Marks the beginning of a paint.
     */
    public void beginFrame()
    {
        frameStart = System.nanoTime();
    }

    /**
     * Marks the end of a paint. Once {@link #FRAMES_MEASURED} paints have
     * been timed, the quality drops to {@code MINIMUM} if most of them
     * took longer than the frame period. It stays there until the
     * statistics are reset after the track shrank.
     */
    public void endFrame()
    {
        // Counting slow paints, rather than adding up their times, keeps a single long paint
        // (such as the first rendering of a cached image) from lowering the quality.
        if (System.nanoTime() - frameStart > FRAME_PERIOD * 1_000_000L) {
            ++slowFrames;
        }
        if (++frames >= FRAMES_MEASURED) {
            if (2 * slowFrames > frames) {
                quality = Quality.MINIMUM;
            }
            frames = 0;
            slowFrames = 0;
        }
    }

    /**
     * Returns the quality at which the view should be drawn.
     *
     * @return
     *      the current quality
     */
    public Quality currentQuality()
    {
        return quality;
    }

    /**
     * Forgets the paint times measured so far, as after the view has been
     * resized.
     *
     * @param trackShrank
     *      whether the view got smaller; paints may then be fast enough
     *      again, so the quality is judged anew
     */
    public void resetStatistics(boolean trackShrank)
    {
        frames = 0;
        slowFrames = 0;
        if (trackShrank) {
            quality = Quality.NORMAL;
        }
    }
}
