/*
 * Drives the status panel through train threads on a track panel that reports to it: a thread that
 * takes a segment gets a label, labels sort by train name, read TERMINATED when the thread ends
 * and turn red when it throws, and each route reports its thread's CPU load. Mouse and key events
 * are dispatched on the Swing event thread, and label checks poll it through await, every 50 ms
 * for up to five seconds. SHIFT over a label marks its route, shows INTERRUPT and paints its
 * segments red, and a SHIFT click interrupts the thread.
 */
package train.view;

import static org.junit.jupiter.api.Assertions.*;
import static train.view.Trains.*;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import train.model.Segment;
import train.model.autogen.RouteData;

import util.SimulationClock;

/**
 * The status list: a label per train thread, its state and its load, and SHIFT over a label.
 */
class StatusPanelTest
{
    private final StatusPanel status = new StatusPanel();
    /**
     * The track panel is given this status panel, so its routes' threads show up here.
     */
    private final TrackPanel panel = new TrackPanel(new SimulationClock(), status);

    @Test
    void labelsSortByNameAndReadTerminatedWhenTheirThreadsEnd() throws Exception
    {
        CountDownLatch end = new CountDownLatch(1);
        ViewRoute route = null;
        for (String name : new String[] { "Train 10", "Train 2", "Train 1" }) {
            route = panel.loadRoute();
            // An effectively final copy for the lambda, since route changes on each pass.
            ViewRoute taken = route;
            train(name, () -> {
                    taken.next();
                    // Each thread holds its route by taking a segment, then blocks until end is
                    // counted down.
                    end.await();
                    return null;
                });
        }
        // A label appears once its thread has called next().
        assertTrue(await(() -> labels(status).size() == 3));
        // Numeric order: as plain text, "Train 10" would sort before "Train 2".
        assertEquals(List.of("Train 1", "Train 2", "Train 10"),
                     labels(status).stream().map(StatusPanel.Label::getText).toList());

        end.countDown();
        // Releasing the latch ends all three threads.
        assertTrue(await(() -> labels(status).stream().allMatch(l -> l.getText().equals("TERMINATED"))));

        // A new thread on the route of "Train 1" runs again.
        ViewRoute again = route;
        CountDownLatch stop = new CountDownLatch(1);
        // A thread with a default name, not made by train(), that blocks until stop is counted
        // down.
        Thread thread = new Thread(() -> {
                try {
                    stop.await();
                }
                catch (InterruptedException e) { }
            });
        thread.start();
        // Attaches the new thread to the last route loaded, the one Train 1 used.
        SwingUtilities.invokeAndWait(() -> status.updateEntry(again, thread));
        // That route's label reads "Train 1" again, no longer TERMINATED, and now sorts after the
        // two TERMINATED labels.
        assertEquals(List.of("TERMINATED", "TERMINATED", "Train 1"),
                     labels(status).stream().map(StatusPanel.Label::getText).toList());
        // Lets the thread end.
        stop.countDown();
    }

    @Test
    void aThreadThatThrowsTurnsItsLabelRedForGoodAndItsLoadToZero() throws Exception
    {
        ViewRoute route = panel.loadRoute();
        CountDownLatch end = new CountDownLatch(1);
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(err, true));
        double load;
        try {
            FutureTask<Void> train = train("Train 1", () -> {
                    route.next();
                    // What the JVM does with an exception that the thread does not catch.
                    Thread.getDefaultUncaughtExceptionHandler()
                        .uncaughtException(Thread.currentThread(), new IllegalStateException("derailed"));
                    // Keeps the thread alive and using CPU after the error, so a zero load comes
                    // from the error and not from an idle thread.
                    while (end.getCount() > 0) {
                        // Busy-waits.
                    }
                    return null;
                });
            // The handler's report turns the only label red.
            assertTrue(await(() -> labels(status).size() == 1
                             && labels(status).get(0).getBackground() == Color.RED));
            // Gives the load measurement time to pass over the spinning thread.
            Thread.sleep(300);
            // Read before end is counted down, while the thread still spins.
            load = route.getThreadLoad();
            end.countDown();
            train.get();
            // The watcher's TERMINATED comes after the error, and must not replace it.
            Thread.sleep(200);
            // Makes sure the watcher's update has run on the event thread before the label is
            // checked.
            flush();
        }
        finally {
            System.setErr(stderr);
        }
        // Zero despite the spinning thread.
        assertEquals(0, load);
        StatusPanel.Label label = labels(status).get(0);
        assertEquals(Color.RED, label.getBackground());
        assertEquals("Train 1", label.getText());
        // The report names the thread and carries the stack frames.
        assertTrue(err.toString().startsWith("Exception in thread Train 1 java.lang.IllegalStateException: derailed"));
        assertTrue(err.toString().contains("\tat "));
    }

    @Test
    void loadFollowsTheOwnerThreadsCpuUse() throws Exception
    {
        ViewRoute busy = panel.loadRoute();
        ViewRoute idle = panel.loadRoute();
        CountDownLatch end = new CountDownLatch(1);
        // Spins until end is counted down, keeping a core busy.
        train("Train 1", () -> {
                busy.next();
                while (end.getCount() > 0) {
                    // Busy-waits.
                }
                return null;
            });
        // Blocks on the latch, using almost no CPU.
        train("Train 2", () -> {
                idle.next();
                end.await();
                return null;
            });
        // Time for both loads to be measured.
        Thread.sleep(500);
        double busyLoad = busy.getThreadLoad();
        double idleLoad = idle.getThreadLoad();
        end.countDown();
        // A busy machine gives the spinning thread less than the whole of a core.
        assertTrue(busyLoad > 0.2, () -> "busy " + busyLoad);
        // Load reads as a fraction of a core: above 0.2 for the spinner and below 0.05 for the
        // blocked thread.
        assertTrue(idleLoad < 0.05, () -> "idle " + idleLoad);
    }

    @Test
    void shiftOverALabelShowsItsSegmentsAndShiftClickInterrupts() throws Exception
    {
        ViewRoute route = panel.loadRoute();
        CountDownLatch entered = new CountDownLatch(1);
        train("Train 1", () -> {
                Segment s = route.next();
                s.enter();
                entered.countDown();
                // An interrupt ends this sleep with InterruptedException, which ends the thread.
                Thread.sleep(60_000);
                return null;
            });
        entered.await();
        assertTrue(await(() -> labels(status).size() == 1));
        StatusPanel.Label label = labels(status).get(0);
        // The first point of route 0, the only route loaded, where the entered segment lies.
        int[] p = RouteData.ROUTES[0][0];

        mouse(label, MouseEvent.MOUSE_ENTERED, 0);
        assertEquals("Train 1", label.getText());
        // Hovering without SHIFT changes nothing.
        assertNull(status.currentlyHoveredRoute());

        SwingUtilities.invokeAndWait(() -> status.keyPressed(key(KeyEvent.KEY_PRESSED, InputEvent.SHIFT_DOWN_MASK)));
        assertEquals("INTERRUPT", label.getText());
        assertSame(route, status.currentlyHoveredRoute());
        // At 2000 by 1500 the track is drawn at scale 1, so the pixel 12 to the right of the first
        // point lies on the hovered route and is painted pure red.
        assertEquals(0xff0000, rgb(paint(panel, 2000, 1500), p[0] + 12, p[1]));

        SwingUtilities.invokeAndWait(() -> status.keyReleased(key(KeyEvent.KEY_RELEASED, 0)));
        assertEquals("Train 1", label.getText());
        // Releasing SHIFT restores the label and the drawing.
        assertNotEquals(0xff0000, rgb(paint(panel, 2000, 1500), p[0] + 12, p[1]));

        // SHIFT already held when the mouse enters has the same effect as pressing it while
        // hovering.
        mouse(label, MouseEvent.MOUSE_ENTERED, InputEvent.SHIFT_DOWN_MASK);
        assertEquals("INTERRUPT", label.getText());
        mouse(label, MouseEvent.MOUSE_EXITED, InputEvent.SHIFT_DOWN_MASK);
        assertEquals("Train 1", label.getText());
        assertNull(status.currentlyHoveredRoute());

        // A click without SHIFT leaves the thread running.
        mouse(label, MouseEvent.MOUSE_CLICKED, 0);
        assertTrue(route.ownerThread().isAlive());
        mouse(label, MouseEvent.MOUSE_CLICKED, InputEvent.SHIFT_DOWN_MASK);
        // The interrupted sleep ends the thread.
        assertTrue(await(() -> label.getText().equals("TERMINATED")));
    }

    @Test
    void namesCompareByTheirNumbersElseAsText()
    {
        ViewRoute route = panel.loadRoute();
        // Two labels on the same route; only their texts differ between the comparisons.
        StatusPanel.Label a = status.new Label(route);
        StatusPanel.Label b = status.new Label(route);

        // Numbers compare by value: 9 before 10.
        assertTrue(compare(a, "Train 9", b, "Train 10") < 0);
        // A name without a number sorts before one with it.
        assertTrue(compare(a, "Train", b, "Train 1") < 0);
        // Text compares without regard to case.
        assertEquals(0, compare(a, "Train A", b, "train a"));
        // Beyond the range of int, the text decides.
        assertTrue(compare(a, "Train 10000000000", b, "Train 9") < 0);
    }

    private static int compare(StatusPanel.Label a, String s, StatusPanel.Label b, String t)
    {
        a.setText(s);
        b.setText(t);
        return a.compareTo(b);
    }

    /**
     * Dispatches the event on the Swing event thread at (5, 5) inside the label, with one click
     * and no popup trigger.
     */
    private static void mouse(StatusPanel.Label label, int id, int modifiers) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> label.dispatchEvent(
            new MouseEvent(label, id, System.currentTimeMillis(), modifiers, 5, 5, 1, false)));
    }

    private KeyEvent key(int id, int modifiers)
    {
        // A SHIFT key event with the given modifiers, sent from the status panel.
        return new KeyEvent(status, id, System.currentTimeMillis(), modifiers,
                            KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED);
    }
}
