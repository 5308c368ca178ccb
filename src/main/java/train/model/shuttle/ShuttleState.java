package train.model.shuttle;

import java.awt.Color;

/**
 * A shuttle docked at a segment, waiting for a train to load it.
 */
public interface ShuttleState
{
    /**
     * Called by the train entering the segment: loads the shuttle with
     * cargo of the train's color, and waits until the loading ends.
     *
     * @param color
     *      color of the train
     *
     * @throws InterruptedException
     *      if the train's thread is interrupted while waiting
     */
    void dockTrainAndLoadShuttle(Color color) throws InterruptedException;
}
