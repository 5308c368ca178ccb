package train.view;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JFrame;

import train.model.Route;

import util.SimulationClock;

/**
 * The simulator's window: the track, and the status of the trains beside
 * it. A train program creates a {@code TrainView}, takes its routes with
 * {@link #loadRoute()}, and drives each route with a thread of its own.
 */
public class TrainView
{
    /**
     * Width of the status list, which fits a label reading INTERRUPT.
     */
    private static final int STATUS_WIDTH = 130;

    /**
     * The panel showing the track.
     */
    private final TrackPanel trackPanel;

    /**
     * Opens the simulator's window. Closing it ends the program.
     */
    public TrainView()
    {
        SimulationClock clock = new SimulationClock();
        StatusPanel statusPanel = new StatusPanel();
        trackPanel = new TrackPanel(clock, statusPanel);
        statusPanel.setPreferredSize(new Dimension(STATUS_WIDTH, TrackPanel.SCALED_HEIGHT));

        JFrame frame = new JFrame("Trains");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(trackPanel, BorderLayout.CENTER);
        frame.add(statusPanel, BorderLayout.EAST);
        // The status panel follows SHIFT while the mouse is over one of its labels.
        frame.addKeyListener(statusPanel);
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * Loads the next route of the track, which then appears in the window.
     *
     * @return
     *      a new route
     *
     * @throws IllegalStateException
     *      if no more routes are available
     */
    public Route loadRoute()
    {
        return trackPanel.loadRoute();
    }
}
