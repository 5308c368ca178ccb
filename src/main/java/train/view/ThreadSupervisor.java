/*
 * Tracks the threads that drive train routes and exposes one label per route as a Swing list
 * model, kept sorted, with hover and click handling. associateRouteWithThread records a route's
 * thread for the blocking check, then, on the Swing event thread, inserts its label and starts a
 * joiner thread that marks the label finished once that thread ends. indicateThreadFailed marks
 * the owning label as errored. The labels list, hoveringIndex and anyThreadFailed are updated
 * inside invokeLater callbacks, while trainThreads and the warning flag use concurrent or volatile
 * storage. allLive folds these into one health flag.
 */
package train.view;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.AbstractListModel;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import train.view.ViewRoute.NameLabel;
import train.view.autogen.RouteData;

import util.Logging;
import util.ThreadUtil;

class ThreadSupervisor extends AbstractListModel<JLabel> {

    private static final long MONITOR_CHECK_INTERVAL_MILLIS = 2000;
    private static final long MAX_ROUTE_DELAY = 2000;

    private final Set<Thread> trainThreads = ConcurrentHashMap.newKeySet();
    /**
     * Starting at Long.MIN_VALUE makes the first call pass the interval test without overflowing,
     * since adding 2000 stays in range.
     */
    private final AtomicLong lastMonitorCheckTime = new AtomicLong(Long.MIN_VALUE);

    private final List<NameLabel> labels = new ArrayList<>();
    private boolean anyThreadFailed = false;
    private int hoveringIndex = -1;

    private volatile boolean haveWarnedAboutExcessiveLocking = false;

    // check that the monitor lock is not held for a large period of time,
    // e.g. while calling Segment.enter(), which includes a delay
    public void checkIfOtherThreadsBlockedByCurrent() {
        long currentTime = System.currentTimeMillis();
        // Checks run at most once per two seconds, and stop for good after the first warning.
        if (currentTime < lastMonitorCheckTime.get() + MONITOR_CHECK_INTERVAL_MILLIS ||
            haveWarnedAboutExcessiveLocking) {
            return;
        }
        // Taking the maximum keeps the newest timestamp even when several threads pass the test at
        // once.
        lastMonitorCheckTime.getAndAccumulate(currentTime, Math::max);

        long maximalDelay = ViewRoute.maximalDelay();
        if (maximalDelay > MAX_ROUTE_DELAY) {
            Logging.log("liveness check indicates delay: %dms", maximalDelay);
        }

        long currentId = Thread.currentThread().getId();
        // Only blocked train threads' ids are passed along with the caller's id; any result prints
        // the warning once and sets the flag that ends all further checks.
        ThreadUtil.findBlockedThread(
            trainThreads.stream()
                .filter(t -> t.getState() == Thread.State.BLOCKED)
                .mapToLong(Thread::getId).toArray(), currentId).ifPresent(info -> {
            System.err.println("** ERROR:\n");
            System.err.println("   Your code calls Segment method enter() while holding the monitor lock.");
            System.err.println("   As enter() includes a delay (see lab instructions), this leads to other");
            System.err.println("   threads being locked out of the monitor for the duration of the delay.\n");
            System.err.println("   You can probably see that only one thread can run at a time, and this is why.");
            haveWarnedAboutExcessiveLocking = true;
        });
    }

    public void associateRouteWithThread(ViewRoute route, Thread thread) {
        // When setOwner returns false, the thread is neither tracked nor given a label.
        if (!route.setOwner(thread)) {
            return;
        }

        trainThreads.add(thread);

        SwingUtilities.invokeLater(() -> {
            NameLabel label = route.createLabel();
            labels.add(label);
            labels.sort(null);

            // For example, with the hover at 2 and the new label sorted into 1, the hover moves to
            // 3.
            int labelIndex = labels.indexOf(label);
            // The hovered label, if at or after the new one, has moved down one place.
            if (hoveringIndex >= labelIndex) {
                hoveringIndex++;
            }

            fireIntervalAdded(ThreadSupervisor.this, labelIndex, labelIndex);

            // One joiner per route thread waits for it to end; the label's index is looked up
            // again because later inserts may have shifted it.
            new Thread(() -> {
                try {
                    thread.join();
                    SwingUtilities.invokeLater(() -> {
                        label.indicateNormalTermination();
                        int labelIdx = labels.indexOf(label);
                        if (labelIdx >= 0) {
                            fireContentsChanged(ThreadSupervisor.this, labelIdx, labelIdx);
                        }
                    });
                } catch (InterruptedException e) {
                    // An interrupted joiner is turned into an Error rather than silently dropping
                    // the label update.
                    throw new Error(e);
                }
            }, "joiner-" + thread.getName()).start();
        });
    }

    public void indicateThreadFailed(Thread thread, Throwable t) {
        System.err.print("Exception in thread " + thread.getName() + " ");
        t.printStackTrace();
        SwingUtilities.invokeLater(() -> {
            // Only the first label owned by the failed thread is marked.
            for (int i = 0; i < labels.size(); i++) {
                NameLabel l = labels.get(i);
                if (l.ownerThread() == thread) {
                    l.indicateError();
                    fireContentsChanged(ThreadSupervisor.this, i, i);
                    anyThreadFailed = true;
                    return;
                }
            }
        });
    }

    public boolean allLive() {
        // Live means every route has a label, no failure, no locking warning, and a delay under
        // 2000ms; exactly 2000ms is neither logged nor live.
        return labels.size() >= RouteData.ROUTES.length &&
            !anyThreadFailed &&
            !haveWarnedAboutExcessiveLocking &&
            ViewRoute.maximalDelay() < MAX_ROUTE_DELAY;
    }

    public void unhover() {
        if (hoveringIndex >= 0 && hoveringIndex < labels.size()) {
            labels.get(hoveringIndex).setHover(false);
            fireContentsChanged(ThreadSupervisor.this, hoveringIndex, hoveringIndex);
            hoveringIndex = -1;
        }
    }

    public void hover(int index) {
        // Out-of-range indices and the already-hovered row are ignored, avoiding a needless
        // repaint.
        if (index < 0 || index >= labels.size() || index == hoveringIndex) {
            return;
        }
        unhover();

        hoveringIndex = index;
        labels.get(hoveringIndex).setHover(true);
        fireContentsChanged(ThreadSupervisor.this, index, index);
    }

    public void clicked() {
        if (hoveringIndex >= 0 && hoveringIndex < labels.size()) {
            // Clicking the hovered row interrupts its route's thread, then clears the hover.
            Thread thread = labels.get(hoveringIndex).ownerThread();
            if (thread != null) {
                thread.interrupt();
            }
            unhover();
        }
    }

    @Override
    public int getSize() {
        return labels.size();
    }

    /**
     * Each list element is the label itself, so the list shows the label's current text and state.
     */
    @Override
    public JLabel getElementAt(int index) {
        return labels.get(index);
    }
}
