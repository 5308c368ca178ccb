package train.model;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import train.model.shuttle.ShuttleState;

import util.Location;

/**
 * A segment at a location of the track, where a shuttle may dock. A
 * segment shared by several routes is a crossing.
 */
public abstract class DockableSegment
{
    /**
     * Segments by location. Other threads may add segments while the Swing
     * event thread iterates over them.
     *
     * @param <T>
     *      type of the segments
     */
    public static class SegmentMap<T extends DockableSegment> implements Iterable<T>
    {
        /**
         * The segments, by location.
         */
        private final ConcurrentMap<Location, T> segments = new ConcurrentHashMap<>();

        /**
         * Returns the segment at the given location.
         *
         * @param loc
         *      the location
         *
         * @return
         *      the segment at {@code loc}, or null if there is none
         */
        public T get(Location loc)
        {
            return segments.get(loc);
        }

        /**
         * Iterates over the segments; safe while segments are added.
         */
        @Override
        public Iterator<T> iterator()
        {
            return segments.values().iterator();
        }
    }

    /**
     * Location of this segment.
     */
    protected final Location loc;

    /**
     * Whether more than one route passes through this segment.
     */
    protected volatile boolean isCrossing = false;

    /**
     * The shuttle docked at this segment, if any.
     */
    private volatile ShuttleState dockedShuttle = null;

    /**
     * Creates a new {@code DockableSegment}.
     *
     * @param loc
     *      location of the segment
     */
    protected DockableSegment(Location loc)
    {
        this.loc = loc;
    }

    /**
     * Puts a segment into a map, unless there already is one at its
     * location; that one is then shared, and becomes a crossing.
     *
     * @param <T>
     *      type of the segments
     *
     * @param map
     *      the map
     *
     * @param segment
     *      the new segment
     *
     * @return
     *      the segment in the map at the new segment's location
     */
    public static <T extends DockableSegment> T putIfAbsent(SegmentMap<T> map, T segment)
    {
        T existing = map.segments.putIfAbsent(segment.loc, segment);
        if (existing == null) {
            return segment;
        }
        existing.isCrossing = true;
        return existing;
    }

    /**
     * Docks a shuttle at this segment, to be loaded by the next train that
     * enters it.
     *
     * @param shuttle
     *      the shuttle that landed here
     */
    public void dockShuttle(ShuttleState shuttle)
    {
        dockedShuttle = shuttle;
    }

    /**
     * Returns the shuttle docked at this segment.
     *
     * @return
     *      the docked shuttle, or null if there is none
     */
    protected ShuttleState dockedShuttle()
    {
        return dockedShuttle;
    }

    /**
     * Undocks the shuttle docked at this segment, if any.
     */
    protected void unDock()
    {
        dockedShuttle = null;
    }
}
