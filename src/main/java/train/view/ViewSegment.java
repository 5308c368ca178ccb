package train.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.concurrent.atomic.AtomicReference;

import train.model.DockableSegment;
import train.model.Segment;
import train.model.ThreadManagedResource;
import train.model.shuttle.ShuttleState;

import util.Location;
import util.ui.RoundedGradientParams;

/**
 * Visual representation of a {@link Segment}.
 * {@code ViewSegment}s are rendered by the {@link TrackPanel}.
 */
class ViewSegment extends DockableSegment implements Segment
{
    /**
     * Radius of the circle drawn to represent the segment on the
     * GUI.
     */
    public static final int RADIUS = 7;

    /**
     * Width of the outline stroke drawn around circle that represents
     * the segment on the GUI. See {@link #RADIUS}.
     */
    public static final int OUTLINE_WIDTH = 3;

    /**
     * Total size of the segment on the GUI: twice the sum of
     * {@link #RADIUS} and {@link #OUTLINE_WIDTH}.
     */
    public static final int TOTAL_SIZE = 2*(RADIUS + OUTLINE_WIDTH);

    /**
     * Color used to represent the segment when it isn't owned.
     */
    private static final Color IDLE_COLOR = new Color(210, 210, 210);

    /**
     * Color used behind all {@code ViewSegment}s of a hovered-over route.
     *
     * @see StatusPanel#currentlyHoveredRoute()
     */
    private static final Color HOVERING_HIGHLIGHT_COLOR = Color.RED;

    /**
     * Stroke used to draw the segment outline.
     */
    private static final Stroke STROKE = new BasicStroke(OUTLINE_WIDTH);

    /**
     * The route that currently owns this {@code ViewSegment} (null if
     * the {@code ViewSegment} is not owned). This field is set by
     * {@link #enter()} and {@link #exit()}.
     */
    private final AtomicReference<ViewRoute> ownerRoute;

    private ViewSegment(Location loc)
    {
        super(loc);
        ownerRoute = new AtomicReference<ViewRoute>(null);
    }

    /**
     * Factory method to create a new {@code ViewSegment}.
     * The segment is inserted into the given map unless one is
     * already present.
     *
     * @param map
     *      the map to insert the segment into
     *
     * @param loc
     *      the location of the segment
     *
     * @return
     *      the {@code ViewSegment} in the map
     */
    public static ViewSegment create(SegmentMap<ViewSegment> map, Location loc)
    {
        // If a segment already exists at this location, the existing one is returned and the new
        // one is discarded.
        return putIfAbsent(map, new ViewSegment(loc));
    }

    /**
     * Renders a {@code ViewSegment} on the given graphics context.
     *
     * <p>
     * Antialiasing and pure stroke control are enabled so that
     * circular dots are produced.
     * </p>
     *
     * @param g2
     *      the graphics context
     *
     * @param color
     *      the color to draw the segment, or null for an inactive segment
     */
    public static void render(Graphics2D g2, Color color)
    {
        // These hints, the paint and the stroke stay set on g2, so callers pass a graphics copy.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,     RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,   RenderingHints.VALUE_STROKE_PURE);

        if (color == null) {
            g2.setColor(Color.LIGHT_GRAY);
        }
        else {
            RoundedGradientParams p = new RoundedGradientParams(color, Color.WHITE,
                                                                5, 0.4f, 0.6f);
            // The circle spans 3 to 17 and the outline stroke reaches 1.5 to 18.5, inside the
            // 20-unit TOTAL_SIZE.
            g2.setPaint(new RadialGradientPaint(10, 17, 12.5f,
                                                p.fractions, p.colors));
        }

        g2.fillOval(OUTLINE_WIDTH, OUTLINE_WIDTH,
                    2*RADIUS, 2*RADIUS);

        g2.setStroke(STROKE);
        g2.setColor(color == null ? Color.GRAY : Color.BLACK);
        g2.drawOval(OUTLINE_WIDTH, OUTLINE_WIDTH,
                    2*RADIUS, 2*RADIUS);
    }

    /**
     * Renders all "active" (currently owned by a {@link ViewRoute})
     * {@code ViewSegment}s in a map.
     *
     * @param map
     *      the {@code ViewSegment} map
     *
     * @param g2
     *      graphics object to draw on
     *
     * @param scale
     *      scaling factor of Swing UI
     */
    public static void drawAllActive(SegmentMap<ViewSegment> map,
                                     Graphics2D g2,
                                     double scale)
    {
        for (ViewSegment s : map) {
            ViewRoute owner = s.ownerRoute.get();
            if (owner != null) {
                // Offsetting by -10 centres the 20-unit segment image on the location.
                owner.segmentImage.draw(g2,
                                        s.loc.x() + (-RADIUS - OUTLINE_WIDTH),
                                        s.loc.y() + (-RADIUS - OUTLINE_WIDTH),
                                        scale);
            }
        }
    }

    /**
     * Renders the &ldquo;halos&rdquo; around any {@code ViewSegment}
     * currently owned by the given {@code Resource}.
     *
     * @param map
     *      the {@code ViewSegment} map
     *
     * @param owner
     *      the resource whose segments should be highlighted
     *
     * @param g2
     *      graphics object to draw on
     */
    public static void drawHovering(SegmentMap<ViewSegment> map,
                                    ThreadManagedResource owner,
                                    Graphics2D g2)
    {

        g2.setColor(HOVERING_HIGHLIGHT_COLOR);
        for (ViewSegment s : map) {
            if (s.ownerRoute.get() == owner) {
                // The halo has a diameter of 4*RADIUS = 28, centred on the location and twice the
                // dot's diameter.
                g2.fillOval(s.loc.x() - 2*RADIUS,
                            s.loc.y() - 2*RADIUS,
                            4*RADIUS,
                            4*RADIUS);
            }
        }
    }

    /**
     * Renders the outlines of all {@code ViewSegment}s in a segment map;
     * crossings are drawn in black.
     *
     * @param map
     *      the {@code ViewSegment} map
     *
     * @param g2
     *      graphics object to draw on
     */
    public static void drawAllIdle(SegmentMap<ViewSegment> map, Graphics2D g2)
    {
        g2.setStroke(STROKE);
        for (ViewSegment s : map) {
            g2.setColor(s.isCrossing ? Color.BLACK : IDLE_COLOR);
            g2.drawOval(s.loc.x() - RADIUS, s.loc.y() - RADIUS,
                        2*RADIUS, 2*RADIUS);
        }
    }

    /**
     * {@inheritDoc Segment}
     *
     * <p>
     * This method must be called by the thread of a {@link ViewRoute}.
     * </p>
     *
     * <p>
     * If a shuttle is docked at this segment, it is loaded and undocked.
     * If a route already owns this {@code Segment}, this method
     * throws an instance of {@link IllegalStateException}.
     * </p>
     */
    public void enter() throws InterruptedException
    {
        // Find the route of the current thread:
        ViewRoute route = ViewRoute.forCurrentThread();

        // This is null when the calling thread is not a route's thread.
        if (route == null) {
            System.err.println("** ERROR:\n");
            System.err.println("   Route.next() and Segment.enter() were called from different threads.");
            System.err.println("   They should be used by the same thread: the thread that retrieves a Segment");
            System.err.println("   (using Route.next()) should also be the one to use it (using Segment.enter()).\n");

            throw new IllegalStateException("Route.next() and Segment.enter() called from different threads");
        }

        // Load cargo:
        ShuttleState cargo = dockedShuttle();
        // Cargo is loaded and undocked before the delay and before ownership is checked.
        if (cargo != null) {
            cargo.dockTrainAndLoadShuttle(route.color);
            unDock();
        }

        // The segment stays unowned during the delay. A busy segment is detected only afterwards,
        // once cargo has already been taken.
        route.delay();

        // Take ownership of the segment:
        if (!ownerRoute.compareAndSet(null, route)) {
            // compareAndSet makes the claim atomic, so at most one route can own the segment.
            throw new IllegalStateException("Entered busy segment: " + this);
        }
    }

    /**
     * Exits the {@code ViewSegment}.
     *
     * <p>
     * If this segment is owned by a route other than the current
     * thread's, this method throws an instance of
     * {@link IllegalStateException}.
     * </p>
     */
    public void exit()
    {
        // Release ownership of the segment:
        ViewRoute previousRoute = ownerRoute.getAndSet(null);

        // Ownership is released before the check, so an exit from the wrong thread still clears
        // the owner before throwing. Exiting an unowned segment is silent.
        if (previousRoute != null && previousRoute != ViewRoute.forCurrentThread()) {
            Thread thread = previousRoute.ownerThread();
            throw new IllegalStateException("Exited segment " + this +
                                            ", but it was owned by thread '" +
                                            thread.getName() + "'");
        }
    }

    /**
     * Returns a string description of the state of this {@code ViewSegment}.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append('(').append(loc);

        Thread ownerThread;
        ViewRoute route = ownerRoute.get();

        // The owner thread can be null, and then no owner is printed.
        if (route != null && (ownerThread = route.ownerThread()) != null) {
            sb.append("; owner=").append(ownerThread.getName());
        }

        sb.append(')');
        return sb.toString();
    }
}
