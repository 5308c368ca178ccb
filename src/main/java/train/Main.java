package train;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import train.model.Route;
import train.model.Segment;
import train.model.autogen.RouteData;
import train.view.TrainView;

/**
 * Starts the simulator with a train on every route. Each train is a few
 * segments long, and is driven by a thread of its own; a monitor keeps two
 * trains from entering the same segment.
 */
public class Main
{
    /**
     * Number of segments a train occupies.
     */
    private static final int TRAIN_LENGTH = 3;

    /**
     * Monitor of the segments that trains occupy.
     */
    private static class SegmentMonitor
    {
        /**
         * Segments that a train occupies, or is entering.
         */
        private final Set<Segment> busy = new HashSet<>();

        /**
         * Waits until no other train occupies a segment, and then books it.
         *
         * @param segment
         *      the segment to book
         *
         * @throws InterruptedException
         *      if the calling thread is interrupted while waiting
         */
        public synchronized void book(Segment segment) throws InterruptedException
        {
            while (busy.contains(segment)) {
                wait();
            }
            busy.add(segment);
        }

        /**
         * Frees a segment that a train has left.
         *
         * @param segment
         *      the segment to free
         */
        public synchronized void free(Segment segment)
        {
            busy.remove(segment);
            notifyAll();
        }
    }

    /**
     * Opens the simulator and starts a train on every route.
     *
     * @param args
     *      not used
     */
    public static void main(String[] args)
    {
        TrainView view = new TrainView();
        SegmentMonitor monitor = new SegmentMonitor();

        for (int i = 1; i <= RouteData.ROUTES.length; ++i) {
            Route route = view.loadRoute();
            new Thread(() -> {
                    Deque<Segment> train = new ArrayDeque<>();
                    try {
                        while (true) {
                            Segment segment = route.next();
                            monitor.book(segment);
                            // Entering takes time, so it happens outside the monitor.
                            segment.enter();
                            train.addFirst(segment);
                            if (train.size() > TRAIN_LENGTH) {
                                Segment last = train.removeLast();
                                last.exit();
                                monitor.free(last);
                            }
                        }
                    }
                    catch (InterruptedException e) {
                        // Interrupted from the status list: the train stops where it is.
                    }
                }, "Train " + i).start();
        }
    }
}
