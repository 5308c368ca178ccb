package train.model;

/**
 * A closed route of segments, driven by one train thread.
 */
public interface Route
{
    /**
     * Returns the next segment of this route, starting over after the last
     * one. The first thread that calls this method drives the route.
     *
     * @return
     *      the next segment
     */
    Segment next();
}
