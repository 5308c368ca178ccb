/*
 * Covers the shuttle that docks at a segment: the dock callback gets the color of the first train
 * to enter and holds that train until it returns, a later train passes without a call, and a late
 * first timer tick does not draw a long smoke trail. The second test reaches the panel's private
 * shuttle, its private fields and its update method through reflection, and calls update on the
 * Swing event thread.
 */
package train.view;

import static org.junit.jupiter.api.Assertions.*;
import static train.view.Trains.*;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import train.model.Segment;
import train.model.autogen.RouteData;

import util.SimulationClock;

/**
 * A shuttle docked at a segment is loaded by the next train that enters it.
 */
class ShuttleDockingTest
{
    @Test
    void theNextTrainToEnterLoadsTheShuttleAndWaitsUntilItIsLoaded() throws Exception
    {
        TrackPanel panel = new TrackPanel(new SimulationClock(), new StatusPanel());
        ViewRoute route0 = panel.loadRoute();
        ViewRoute route1 = panel.loadRoute();
        int[] c = crossing(0, 1);
        int[] p = RouteData.ROUTES[0][c[0]];
        // A thread-safe list, since the callback runs on the train thread while the test thread
        // reads it.
        List<Color> loads = new CopyOnWriteArrayList<>();
        CountDownLatch loaded = new CountDownLatch(1);
        // Where the shuttle, having landed, docks.
        ViewRoute.segmentFor(p[0], p[1], panel).dockShuttle(color -> {
                loads.add(color);
                // Blocks the entering train until the test counts the latch down.
                loaded.await();
            });

        FutureTask<Void> train = train("Train 1", () -> {
                Segment s = advance(route0, c[0]);
                s.enter();
                s.exit();
                return null;
            });
        // Still running after 500 ms shows the train is held inside the callback.
        assertThrows(TimeoutException.class, () -> train.get(500, TimeUnit.MILLISECONDS));
        assertEquals(List.of(route0.color), loads);
        loaded.countDown();
        // Once released, the train must finish its enter and exit within five seconds.
        train.get(5, TimeUnit.SECONDS);

        // Loaded once: the next train passes.
        train("Train 2", () -> {
                // Route 1 reaches the same crossing segment at its own index c[1].
                Segment s = advance(route1, c[1]);
                s.enter();
                return null;
            }).get(5, TimeUnit.SECONDS);
        // The second entry made no call, so the dock was used up by the first.
        assertEquals(1, loads.size());
    }

    @Test
    void theShuttleEntersWithoutTheSmokeOfTheWholeWaitBeforeIt() throws Exception
    {
        TrackPanel panel = new TrackPanel(new SimulationClock(), new StatusPanel());
        for (int i = 0; i < RouteData.ROUTES.length; ++i) {
            panel.loadRoute();
        }
        Field field = TrackPanel.class.getDeclaredField("shuttle");
        field.setAccessible(true);
        Shuttle shuttle = (Shuttle)field.get(panel);
        Field lastUpdate = Shuttle.class.getDeclaredField("lastUpdate");
        lastUpdate.setAccessible(true);
        Field smokeTrail = Shuttle.class.getDeclaredField("smokeTrail");
        smokeTrail.setAccessible(true);
        Method update = Shuttle.class.getDeclaredMethod("update", ActionEvent.class);
        update.setAccessible(true);

        // The timer's first tick, ten seconds after the previous flight.
        SwingUtilities.invokeAndWait(() -> {
                try {
                    // 10_000_000_000 ns is ten seconds, so the tick sees a ten-second gap since
                    // the last update.
                    lastUpdate.setLong(shuttle, System.nanoTime() - 10_000_000_000L);
                    // The cast passes null as the single ActionEvent argument instead of as the
                    // argument array.
                    update.invoke(shuttle, (Object)null);
                }
                catch (ReflectiveOperationException e) {
                    // invokeAndWait rethrows this wrapped in an InvocationTargetException, which
                    // fails the test.
                    throw new AssertionError(e);
                }
            });
        assertTrue(shuttle.isVisible());
        // At most one smoke point, although ten seconds passed.
        assertTrue(((List<?>)smokeTrail.get(shuttle)).size() <= 1);
    }
}
