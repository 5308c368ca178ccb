/*
 * Paints the track panel into images with paint() and checks pixel colors: routes load in the
 * order of RouteData with their colors until none are left, each loaded route draws its track,
 * segments show an idle outline or a black one at crossings, an entered segment fills with its
 * route's color, and the drawing scales with the window and is centered across its width.
 */
package train.view;

import static org.junit.jupiter.api.Assertions.*;
import static train.view.Trains.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.Test;

import train.model.Segment;
import train.model.autogen.RouteData;

import util.SimulationClock;

/**
 * Loading routes, and drawing the track, its segments and the trains on them.
 */
class TrackPanelTest
{
    /**
     * Color of the drawn track line.
     */
    private static final int TRACK = 0xf7f6f5;
    /**
     * Color of the outline of a segment that nobody holds.
     */
    private static final int IDLE = 0xd2d2d2;

    private final TrackPanel panel = new TrackPanel(new SimulationClock(), new StatusPanel());

    @Test
    void loadsRoutesInOrderEachTrackAppearingThenRefuses() throws Exception
    {
        // Halfway between the first two points of route 1, on its track.
        int[][] route1 = RouteData.ROUTES[1];
        // Integer midpoint: points (100, 200) and (300, 240) give (200, 220).
        int x = (route1[0][0] + route1[1][0]) / 2;
        int y = (route1[0][1] + route1[1][1]) / 2;

        assertEquals(new Color(RouteData.COLORS[0]), panel.loadRoute().color);
        // With only route 0 loaded, the point on route 1 is still background white.
        assertEquals(0xffffff, rgb(paint(panel, 2000, 1500), x, y));
        assertEquals(new Color(RouteData.COLORS[1]), panel.loadRoute().color);
        assertEquals(TRACK, rgb(paint(panel, 2000, 1500), x, y));

        for (int i = 2; i < RouteData.ROUTES.length; ++i) {
            assertEquals(new Color(RouteData.COLORS[i]), panel.loadRoute().color);
        }
        // Each route can be loaded once; one more load fails.
        IllegalStateException e = assertThrows(IllegalStateException.class, panel::loadRoute);
        assertEquals("no more routes available", e.getMessage());
    }

    @Test
    void drawsIdleOutlinesAndCrossingsInBlack() throws Exception
    {
        for (int i = 0; i < RouteData.ROUTES.length; ++i) {
            panel.loadRoute();
        }
        BufferedImage image = paint(panel, 2000, 1500);
        int[] p = RouteData.ROUTES[0][0];
        // On route 0, the first point it shares with route 1.
        int[] c = RouteData.ROUTES[0][crossing(0, 1)[0]];

        // One radius right of a segment center lies on its outline.
        assertEquals(IDLE, rgb(image, p[0] + ViewSegment.RADIUS, p[1]));
        assertEquals(0x000000, rgb(image, c[0] + ViewSegment.RADIUS, c[1]));
        // Fifteen pixels right lies past the outline, on the track.
        assertEquals(TRACK, rgb(image, p[0] + 15, p[1]));
    }

    @Test
    void entersInTheRoutesColorExitsIdleAndRescalesWithTheWindow() throws Exception
    {
        ViewRoute route = panel.loadRoute();
        int[] p = RouteData.ROUTES[0][0];
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch exit = new CountDownLatch(1);
        // Holds the first segment of route 0 until exit is counted down.
        FutureTask<Void> train = train("Train 1", () -> {
                Segment s = route.next();
                s.enter();
                entered.countDown();
                exit.await();
                s.exit();
                return null;
            });
        entered.await();

        // Drops the alpha byte to match what rgb() returns.
        int color = route.color.getRGB() & 0xffffff;
        // Three pixels below the center lies inside the segment.
        assertEquals(color, rgb(paint(panel, 2000, 1500), p[0], p[1] + 3));
        // A window half as large draws the track at half the scale.
        assertEquals(color, rgb(paint(panel, 1000, 750), p[0] / 2, (p[1] + 3) / 2));
        // A wider window centers the track.
        assertEquals(color, rgb(paint(panel, 1200, 750), 100 + p[0] / 2, (p[1] + 3) / 2));

        exit.countDown();
        train.get();
        // After exit, the segment's inside shows the track color again.
        assertEquals(TRACK, rgb(paint(panel, 2000, 1500), p[0], p[1] + 3));
    }
}
