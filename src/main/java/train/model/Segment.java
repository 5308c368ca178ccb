package train.model;

/**
 * A segment of a route, which one train at a time may occupy.
 */
public interface Segment
{
    /**
     * Enters this segment: the train moves onto it, which takes some time.
     *
     * @throws InterruptedException
     *      if the calling thread is interrupted while moving
     */
    void enter() throws InterruptedException;

    /**
     * Exits this segment: the train leaves it, and it is free again.
     */
    void exit();
}
