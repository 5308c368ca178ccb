package train.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import train.model.DockableSegment.SegmentMap;
import train.model.Route;
import train.model.Segment;
import train.model.ThreadManagedResource;

import util.Location;
import util.SimulationClock;
import util.ui.CachedScalableImage;

/**
 * Visual representation of a {@link Route}: its {@link ViewSegment}s, in
 * travel order, and its color. The route is driven by the first thread
 * that calls {@link #next()}.
 */
class ViewRoute extends ThreadManagedResource implements Route
{
    /**
     * Time, in milliseconds of the simulation, that a train takes through
     * one segment.
     */
    public static final int SEGMENT_DELAY = 100;

    /**
     * Color of this route.
     */
    final Color color;

    /**
     * Image of a segment occupied by this route.
     */
    final CachedScalableImage segmentImage;

    /**
     * The segments of this route, in travel order.
     */
    private final List<ViewSegment> segments = new ArrayList<>();

    /**
     * Index of the segment that {@link #next()} returns next.
     */
    private int nextIndex = 0;

    /**
     * Simulation clock, which sets the pace of the trains.
     */
    private final SimulationClock clock;

    /**
     * Status panel where the route's label is shown.
     */
    private final StatusPanel statusPanel;

    /**
     * Label of this route in the status panel; made once, on the Swing
     * event thread.
     */
    private StatusPanel.Label label = null;

    /**
     * Creates a new {@code ViewRoute}, with a segment at each point.
     *
     * @param points
     *      the points of the route, each {x, y}, in travel order
     *
     * @param color
     *      color of the route
     *
     * @param clock
     *      simulation clock
     *
     * @param statusPanel
     *      status panel where the route's label is shown
     *
     * @param map
     *      map of all segments, where the route's segments are put
     */
    public ViewRoute(int[][] points, Color color, SimulationClock clock,
                     StatusPanel statusPanel, SegmentMap<ViewSegment> map)
    {
        this.color = color;
        this.clock = clock;
        this.statusPanel = statusPanel;
        segmentImage = new CachedScalableImage(ViewSegment.TOTAL_SIZE, ViewSegment.TOTAL_SIZE) {
                /**
                 * Renders a segment in the route's color.
                 */
                protected void render(Graphics2D g2)
                {
                    ViewSegment.render(g2, color);
                }
            };
        for (int[] p : points) {
            segments.add(ViewSegment.create(map, new Location(p[0], p[1])));
        }
    }

    /**
     * {@inheritDoc Route}
     *
     * <p>
     * The first calling thread gets its label in the status panel.
     * </p>
     */
    public Segment next()
    {
        if (claimForCurrentThread()) {
            Thread thread = Thread.currentThread();
            SwingUtilities.invokeLater(() -> statusPanel.updateEntry(this, thread));
        }
        Segment segment = segments.get(nextIndex);
        nextIndex = (nextIndex + 1) % segments.size();
        return segment;
    }

    /**
     * Waits the time a train takes through one segment.
     *
     * @throws InterruptedException
     *      if the calling thread is interrupted while waiting
     */
    void delay() throws InterruptedException
    {
        Thread.sleep(Math.round(SEGMENT_DELAY / clock.getRate()));
    }

    /**
     * Returns the route that the calling thread drives.
     *
     * @return
     *      the route, or null if the calling thread drives none
     */
    static ViewRoute forCurrentThread()
    {
        return (ViewRoute)claimedByCurrentThread();
    }

    /**
     * Returns the label of this route in the status panel, named after its
     * owner thread. Called on the Swing event thread.
     *
     * @return
     *      the label
     */
    StatusPanel.Label getLabel()
    {
        if (label == null) {
            label = statusPanel.new Label(this);
            label.setText(ownerThread().getName());
        }
        return label;
    }

    /**
     * Returns the segment at a point of the track.
     *
     * @param x
     *      horizontal coordinate
     *
     * @param y
     *      vertical coordinate
     *
     * @param panel
     *      the panel whose segments are searched
     *
     * @return
     *      the segment at (x, y), or null if there is none
     */
    static ViewSegment segmentFor(int x, int y, TrackPanel panel)
    {
        return panel.map.get(new Location(x, y));
    }
}
