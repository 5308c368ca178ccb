/*
 * Checks the segment rules through real train threads: a route hands out its segments in order and
 * wraps around, entering takes at least the segment delay and records the owner, and misuse fails
 * with IllegalStateException. Each test body runs on a named thread from train(), and its failures
 * reach the test thread wrapped in the ExecutionException that get() throws. Routes 0 and 1 share
 * the segment at their first common point, found by crossing(0, 1).
 */
package train.view;

import static org.junit.jupiter.api.Assertions.*;
import static train.view.Trains.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.Test;

import train.model.Segment;
import train.model.autogen.RouteData;

import util.Location;
import util.SimulationClock;

/**
 * The routes' segments, and the rules that the trains must follow.
 */
class SegmentRulesTest
{
    /**
     * JUnit builds a new instance for every test, so each test starts from a fresh panel with no
     * segment held.
     */
    private final TrackPanel panel = new TrackPanel(new SimulationClock(), new StatusPanel());
    /**
     * The first two loads yield routes 0 and 1 in that order, which is what the indexes in c refer
     * to.
     */
    private final ViewRoute route0 = panel.loadRoute();
    private final ViewRoute route1 = panel.loadRoute();
    /**
     * Holds {index on route 0, index on route 1} of their first shared point; construction fails
     * with AssertionError if they never cross.
     */
    private final int[] c = crossing(0, 1);

    @Test
    void nextCyclesThroughTheSegmentsAndEnterTakesTheDelay() throws Exception
    {
        int[][] points = RouteData.ROUTES[0];
        train("Train 1", () -> {
                Segment first = route0.next();
                // A segment's text starts with "(" and its location, so the first one must match
                // the route's first point.
                assertTrue(first.toString().startsWith("(" + new Location(points[0][0], points[0][1])));
                for (int i = 1; i < points.length; ++i) {
                    Location loc = new Location(points[i][0], points[i][1]);
                    assertTrue(route0.next().toString().startsWith("(" + loc), loc::toString);
                }
                // After the last point, next() wraps around to the very same first object.
                assertSame(first, route0.next());

                long start = System.nanoTime();
                first.enter();
                // Each unit of SEGMENT_DELAY counts here as 900,000 ns, nine tenths of a
                // millisecond: a delay of 50 asks for at least 45,000,000 ns.
                assertTrue(System.nanoTime() - start >= ViewRoute.SEGMENT_DELAY * 900_000L);
                assertTrue(first.toString().endsWith("; owner=Train 1)"));
                first.exit();
                // After exit, the owner part is gone from the text.
                assertFalse(first.toString().contains("owner"));
                return null;
            }).get();
    }

    @Test
    void enterOnAThreadWithoutARoutePrintsTheErrorAndThrows() throws Exception
    {
        // Train 1 takes the segment from the route and ends without entering it.
        Segment s = train("Train 1", route0::next).get();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // Captures stderr, with autoflush, to check the printed error; the finally block restores
        // it so later tests print normally.
        System.setErr(new PrintStream(err, true));
        try {
            // "Other" never called next() on any route, so its enter is refused.
            ExecutionException e = assertThrows(ExecutionException.class,
                                                () -> train("Other", () -> { s.enter(); return null; }).get());
            assertInstanceOf(IllegalStateException.class, e.getCause());
        }
        finally {
            System.setErr(stderr);
        }
        assertTrue(err.toString().contains("** ERROR"));
        assertTrue(err.toString().contains("Route.next() and Segment.enter() were called from different threads."));
    }

    /**
     * Has Train 1 enter the first crossing of routes 0 and 1.
     */
    private Segment enterCrossing() throws Exception
    {
        // advance calls next() index + 1 times, so with c[0] = 3 it takes four segments and
        // returns the one at index 3; the thread then ends without exit, leaving the segment owned
        // by Train 1.
        return train("Train 1", () -> {
                Segment s = advance(route0, c[0]);
                s.enter();
                return s;
            }).get();
    }

    @Test
    void crossingIsOneSegmentThatOnlyOneTrainMayOccupy() throws Exception
    {
        Segment taken = enterCrossing();

        ExecutionException e = assertThrows(ExecutionException.class, () -> train("Train 2", () -> {
                Segment s = advance(route1, c[1]);
                // Route 1 reaches the very same object at its own index c[1].
                assertSame(taken, s);
                s.enter();
                return null;
            }).get());
        assertInstanceOf(IllegalStateException.class, e.getCause());
        assertTrue(e.getCause().getMessage().startsWith("Entered busy segment: "));
    }

    @Test
    void exitOfASegmentThatAnotherTrainOccupiesNamesItsThread() throws Exception
    {
        Segment taken = enterCrossing();

        FutureTask<Void> other = train("Train 2", () -> {
                // Train 2 first takes a segment of its own route, then tries to exit the one Train
                // 1 holds.
                advance(route1, 0);
                taken.exit();
                return null;
            });
        ExecutionException e = assertThrows(ExecutionException.class, other::get);
        assertInstanceOf(IllegalStateException.class, e.getCause());
        // The message names the thread that owns the segment.
        assertTrue(e.getCause().getMessage().endsWith("owned by thread 'Train 1'"));
    }
}
