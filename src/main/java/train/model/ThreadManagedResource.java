package train.model;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

import util.ui.SwingListenable;

/**
 * A resource driven by one thread, its owner: the first thread that
 * claims it. The owner's CPU load can be followed.
 */
public abstract class ThreadManagedResource implements SwingListenable
{
    /**
     * Measures the CPU time of threads.
     */
    private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();

    /**
     * The resource each thread has claimed.
     */
    private static final ThreadLocal<ThreadManagedResource> CLAIMED = new ThreadLocal<>();

    /**
     * The thread that drives this resource, or null before one has.
     */
    private volatile Thread owner = null;

    /**
     * Whether the owner's load is measured; false after it failed.
     */
    private volatile boolean measuring = true;

    /**
     * CPU time of the owner, in nanoseconds, at the previous measurement.
     */
    private long lastCpuTime;

    /**
     * Time of the previous measurement, from {@link System#nanoTime()}.
     */
    private long lastTime;

    /**
     * Returns the thread that drives this resource.
     *
     * @return
     *      the owner thread, or null before one has claimed it
     */
    public Thread ownerThread()
    {
        return owner;
    }

    /**
     * Makes the calling thread the owner, unless the resource already has
     * one.
     *
     * @return
     *      true if the calling thread became the owner just now
     */
    protected synchronized boolean claimForCurrentThread()
    {
        if (owner != null) {
            return false;
        }
        lastCpuTime = THREADS.getCurrentThreadCpuTime();
        lastTime = System.nanoTime();
        owner = Thread.currentThread();
        CLAIMED.set(this);
        return true;
    }

    /**
     * Returns the resource the calling thread has claimed.
     *
     * @return
     *      the resource, or null if the calling thread has claimed none
     */
    protected static ThreadManagedResource claimedByCurrentThread()
    {
        return CLAIMED.get();
    }

    /**
     * Returns the CPU load of the owner thread since the previous call.
     *
     * @return
     *      the load, from 0 to 1; 0 if there is no live owner, or after it
     *      failed
     */
    public synchronized double getThreadLoad()
    {
        Thread thread = owner;
        long cpuTime = thread == null ? -1 : THREADS.getThreadCpuTime(thread.getId());
        if (!measuring || cpuTime < 0 || !thread.isAlive()) {
            return 0;
        }
        long now = System.nanoTime();
        double load = (double)(cpuTime - lastCpuTime) / Math.max(1, now - lastTime);
        lastCpuTime = cpuTime;
        lastTime = now;
        return Math.min(1, Math.max(0, load));
    }

    /**
     * Called on a thread that throws an uncaught exception: the resource
     * it drives stops measuring its load.
     */
    public static void threadFailed()
    {
        ThreadManagedResource resource = CLAIMED.get();
        if (resource != null) {
            resource.measuring = false;
        }
    }
}
