package train.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import train.model.DockableSegment;
import train.model.ThreadManagedResource;
import train.model.autogen.RouteData;

import util.SimulationClock;
import util.ui.CachedScalableImage;
import util.ui.FrameTimer;

/**
 * {@code JPanel} that graphically displays {@link ViewSegment}s and
 * {@link Shuttle}s to represent segments and shuttles.
 */
class TrackPanel extends JPanel
{
    /**
     * Color of the tracks background.
     */
    private static final Color TRACK_COLOR = new Color(0xf7, 0xf6, 0xf5);

    /**
     * Stroke for the tracks background.
     */
    private static final Stroke STROKE =
        new BasicStroke(21,
                        BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

    /**
     * The default width of this panel.
     */
    public static final int SCALED_WIDTH = 1000;

    /**
     * The default height of this panel.
     */
    public static final int SCALED_HEIGHT = 750;

    /**
     * Margin of the cached background image around the drawing area.
     */
    public static final int BACKGROUND_MARGIN = 40;

    /**
     * How many routes have been added to the view via {@link #loadRoute()}.
     *
     * <p>
     * An atomic integer is used so that this number may be queried
     * outside of the &ldquo;Swing event thread.&rdquo;
     * </p>
     *
     * @see #loadRoute()
     */
    private final AtomicInteger nbrRoutesLoaded = new AtomicInteger(0);

    /**
     * Scaling factor, used to keep the simulation components scaled
     * relative to the rest of the panel.
     */
    private double scale = 0.50;

    /**
     * Frame timer.
     */
    final FrameTimer frameTimer;

    /**
     * Map of {@link ViewSegment}s with visual properties.
     */
    final DockableSegment.SegmentMap<ViewSegment> map = new DockableSegment.SegmentMap<>();

    /**
     * Simulation clock.
     *
     * @see #loadRoute()
     */
    final SimulationClock clock;

    /**
     * Status panel.
     *
     * <p>
     * Used to find the currently hovered route.
     * </p>
     *
     * @see #loadRoute()
     */
    private final StatusPanel statusPanel;

    /**
     * Shuttle image drawn on top of the tracks.
     */
    private final Shuttle shuttle;

    /**
     * Cached image background.
     */
    private final CachedScalableImage background =
        new CachedScalableImage(SCALED_WIDTH * 2 - BACKGROUND_MARGIN*2,
                                SCALED_HEIGHT * 2 - BACKGROUND_MARGIN*2,
                                Color.WHITE) {
            /**
             * Renders the static background image for the track.
             *
             * @param g2
             *      graphics to draw on
             */
            protected void render(Graphics2D g2)
            {
                // The cached image is 2*1000-80 by 2*750-80, which is 1920 by 1420. Shifting by
                // -40 keeps model coordinates, and draw places it back at (40,40).
                g2.translate(-BACKGROUND_MARGIN, -BACKGROUND_MARGIN);
                g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
                                    RenderingHints.VALUE_STROKE_PURE);

                g2.setColor(TRACK_COLOR);
                g2.setStroke(STROKE);

                // Only loaded routes get a track shape, and the loop is also bounded by the number
                // of shapes defined.
                for (int i = 0;
                     i < nbrRoutesLoaded.get() && i < RouteData.SHAPES.length;
                     ++i) {
                    Stream.of(RouteData.SHAPES[i]).forEach(g2::draw);
                }

                // Idle outlines are baked into the cached image, so a change here shows only after
                // invalidate.
                ViewSegment.drawAllIdle(map, g2);
            }
        };

    /**
     * Creates a new {@code TrackPanel}.
     *
     * @param clock
     *      simulation clock to base the GUI on
     *
     * @param statusPanel
     *      status panel where the state of the routes is displayed
     */
    public TrackPanel(SimulationClock clock, StatusPanel statusPanel)
    {
        this.clock = clock;
        this.statusPanel = statusPanel;

        // The frame timer drives repainting of this panel.
        frameTimer = new FrameTimer(getClass().getSimpleName(), this::repaint);
        shuttle = new Shuttle(this);

        setPreferredSize(new Dimension(SCALED_WIDTH, SCALED_HEIGHT));
        addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent e)
                {
                    // The model area is twice the default size, 2000 by 1500. A 1000x600 panel
                    // gives factors of 0.5 and 0.4, so the scale is 0.4, and it never goes below
                    // 0.1.
                    double oldScale = scale;

                    // Adjust the scaling of the track:
                    double wFactor = (double)getWidth()  / (2 * SCALED_WIDTH);
                    double hFactor = (double)getHeight() / (2 * SCALED_HEIGHT);
                    scale = Math.min(wFactor, hFactor);
                    scale = Math.max(scale, 0.1f);

                    // The timer is told whether the track shrank.
                    frameTimer.resetStatistics(scale < oldScale);
                }
            });

        // Register the status panel to listen to uncaught exceptions:
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                // This handler is JVM-wide and replaces any earlier default. The label update is
                // posted to the Swing event thread.
                System.err.print("Exception in thread " + t.getName() + " ");
                e.printStackTrace();
                ThreadManagedResource.threadFailed();
                SwingUtilities.invokeLater(() -> {
                        statusPanel.indicateThreadFailed(t);
                    });
            });

        clock.addSwingListener(clock::getRate, shuttle::simulationRateChanged);

        frameTimer.start();
    }

    /**
     * Loads the next route defined in {@link RouteData}.
     *
     * @return
     *      a new route
     *
     * @throws IllegalStateException
     *      if no more routes are available
     */
    public ViewRoute loadRoute()
    {
        // The index is claimed atomically so concurrent callers get distinct routes. The counter
        // still grows on the failing call past the last route.
        int idx = nbrRoutesLoaded.getAndIncrement();
        if (idx >= RouteData.ROUTES.length) {
            throw new IllegalStateException("no more routes available");
        }

        ViewRoute route = new ViewRoute(RouteData.ROUTES[idx],
                                        new Color(RouteData.COLORS[idx]),
                                        clock,
                                        statusPanel,
                                        map);
        // The background must be re-rendered so the new route's track shape appears.
        background.invalidate();
        return route;
    }

    /**
     * Renders the tracks, the segments and the shuttle on the given
     * {@code Graphics} object.
     *
     * @param g
     *      graphics to draw on
     */
    @Override
    protected void paintComponent(Graphics g)
    {
        frameTimer.beginFrame();
        super.paintComponent(g);

        // The transforms below act on the Swing-supplied graphics, not a copy. For example, a
        // 1200-wide panel at scale 0.5 is offset by (1200-1000)/2 = 100.
        Graphics2D g2 = (Graphics2D)g;

        // Adjust viewport to center component:
        g2.translate((getWidth() - 2 * SCALED_WIDTH * scale)/2, (getHeight() - 2 * SCALED_HEIGHT * scale)/2);

        g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,    RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
        g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,        RenderingHints.VALUE_COLOR_RENDER_SPEED);
        g2.setRenderingHint(RenderingHints.KEY_DITHERING,              RenderingHints.VALUE_DITHER_DISABLE);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,          RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING,              RenderingHints.VALUE_RENDER_SPEED);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,         RenderingHints.VALUE_STROKE_DEFAULT);

        // The centering offset is applied before scaling, so it is in device pixels.
        g2.scale(scale, scale);
        background.draw(g2, BACKGROUND_MARGIN, BACKGROUND_MARGIN, scale);

        // If the user is hovering over a route, draw their segments:
        ThreadManagedResource routeToViz = statusPanel.currentlyHoveredRoute();
        // The halos are drawn under the active segments so they show as rings around them.
        if (routeToViz != null) {
            ViewSegment.drawHovering(map, routeToViz, g2);
        }

        ViewSegment.drawAllActive(map, g2, scale);

        // At minimum quality the shuttle is skipped. The clip uses model coordinates covering 2000
        // by 1500.
        if (frameTimer.currentQuality() != FrameTimer.Quality.MINIMUM && shuttle.isVisible()) {
            // Clip the drawing area so that the shuttle does not
            // go outside the tracks:
            g2.clipRect(0, 0, 2 * SCALED_WIDTH, 2 * SCALED_HEIGHT);
            shuttle.draw(g2, g2.getDeviceConfiguration(), scale);
        }

        frameTimer.endFrame();
    }
}
