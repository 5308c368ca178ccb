package train.view;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import train.model.Segment;
import train.model.autogen.RouteData;

/**
 * Helpers for the tests: train threads, the Swing event thread, painting.
 */
final class Trains
{
    /**
     * Runs a body on a new thread of the given name.
     */
    static <T> FutureTask<T> train(String name, Callable<T> body)
    {
        FutureTask<T> task = new FutureTask<>(body);
        new Thread(task, name).start();
        return task;
    }

    /**
     * Takes segments of a route, on the calling thread, up to the one at the given index.
     */
    static Segment advance(ViewRoute route, int index)
    {
        Segment s = route.next();
        for (int i = 0; i < index; ++i) {
            s = route.next();
        }
        return s;
    }

    /**
     * Waits until the Swing event thread has handled what was posted to it.
     */
    static void flush() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> { });
    }

    /**
     * Waits, for at most five seconds, until a condition holds on the Swing event thread.
     */
    static boolean await(BooleanSupplier condition) throws Exception
    {
        boolean[] holds = new boolean[1];
        for (int i = 0; i < 100 && !holds[0]; ++i) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> holds[0] = condition.getAsBoolean());
        }
        return holds[0];
    }

    /**
     * Sizes the panel as the window would, and paints it.
     */
    static BufferedImage paint(TrackPanel panel, int width, int height) throws Exception
    {
        panel.setSize(width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        SwingUtilities.invokeAndWait(() -> panel.paint(g));
        g.dispose();
        return image;
    }

    /**
     * The RGB color of a pixel.
     */
    static int rgb(BufferedImage image, int x, int y)
    {
        return image.getRGB(x, y) & 0xffffff;
    }

    /**
     * The first point of route {@code i} that route {@code j} shares, as {index in i, index in
     * j}.
     */
    static int[] crossing(int i, int j)
    {
        for (int a = 0; a < RouteData.ROUTES[i].length; ++a) {
            for (int b = 0; b < RouteData.ROUTES[j].length; ++b) {
                if (RouteData.ROUTES[i][a][0] == RouteData.ROUTES[j][b][0]
                    && RouteData.ROUTES[i][a][1] == RouteData.ROUTES[j][b][1]) {
                    return new int[] { a, b };
                }
            }
        }
        throw new AssertionError("routes " + i + " and " + j + " do not cross");
    }

    /**
     * The labels of the status panel, from top to bottom.
     */
    static List<StatusPanel.Label> labels(StatusPanel status)
    {
        List<StatusPanel.Label> labels = new ArrayList<>();
        for (var c : ((JPanel)status.getComponent(0)).getComponents()) {
            labels.add((StatusPanel.Label)c);
        }
        return labels;
    }
}
