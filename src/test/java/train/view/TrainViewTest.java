/*
 * Starts the whole program through Main.main and checks the window it shows: the status panel is a
 * key listener of the frame, one label per route reads Train 1 to Train n, and a second later
 * every train holds a segment and ownership has moved. It only runs with a display. The finally
 * block interrupts all threads named "Train ", disposes the frame and restores stderr, and the
 * test fails if anything was printed to stderr.
 */
package train.view;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static train.view.Trains.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

import train.Main;
import train.model.autogen.RouteData;

/**
 * The start: the window, with a moving train on every route. Needs a display.
 */
class TrainViewTest
{
    /**
     * The first component of the given class in a container.
     */
    private static <T> T find(Container c, Class<T> type)
    {
        // Looks only at direct children, not nested ones; fails naming the class if none matches.
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    /**
     * The segments held by trains, with their owners.
     */
    private static Set<String> held(TrackPanel track)
    {
        Set<String> held = new HashSet<>();
        for (ViewSegment s : track.map) {
            // Only held segments name an owner in their text, and the text includes the owner's
            // name.
            if (s.toString().contains("owner=")) {
                held.add(s.toString());
            }
        }
        return held;
    }

    @Test
    void startOpensTheWindowWithAMovingTrainOnEveryRoute() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(err, true));
        JFrame frame = null;
        try {
            Main.main(new String[0]);
            // The first JFrame that is showing; orElseThrow fails if there is none.
            frame = (JFrame)List.of(Frame.getFrames()).stream()
                .filter(f -> f.isShowing() && f instanceof JFrame).findFirst().orElseThrow();
            StatusPanel status = find(frame.getContentPane(), StatusPanel.class);
            TrackPanel track = find(frame.getContentPane(), TrackPanel.class);
            // The status panel listens to the frame's key events.
            assertTrue(List.of(frame.getKeyListeners()).contains(status));

            int n = RouteData.ROUTES.length;
            assertTrue(await(() -> labels(status).size() == n));
            // For n = 3 the expected texts are Train 1, Train 2 and Train 3, in that order.
            assertEquals(IntStream.rangeClosed(1, n).mapToObj(i -> "Train " + i).toList(),
                         labels(status).stream().map(StatusPanel.Label::getText).toList());

            Thread.sleep(500);
            // Two snapshots of the held segments, one second apart.
            Set<String> before = held(track);
            Thread.sleep(1000);
            Set<String> after = held(track);
            for (int i = 1; i <= n; ++i) {
                String owner = "owner=Train " + i + ")";
                // Each train must hold some segment at the second snapshot.
                assertTrue(after.stream().anyMatch(s -> s.endsWith(owner)), owner);
            }
            // Different sets show that at least one train moved.
            assertNotEquals(before, after);
        }
        finally {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().startsWith("Train ")) {
                    // Stops the train threads so they do not run on into other tests.
                    t.interrupt();
                }
            }
            if (frame != null) {
                frame.dispose();
            }
            System.setErr(stderr);
        }
        // Any error printed during the run fails the test.
        assertEquals("", err.toString());
    }
}
