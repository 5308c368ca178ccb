package util;

import util.ui.SwingListenable;

/**
 * Clock of the simulation, telling how fast the simulation runs against
 * real time.
 */
public class SimulationClock implements SwingListenable
{
    /**
     * Returns the speed of the simulation against real time; the program
     * runs at rate 1, and nothing changes it.
     *
     * @return
     *      the simulation rate
     */
    public double getRate()
    {
        return 1;
    }
}
