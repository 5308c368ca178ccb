package util.ui;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The quality rule: minimum quality while paints are too slow for the frame rate.
 */
class FrameTimerTest
{
    private final FrameTimer timer = new FrameTimer("test", () -> { });

    private void paint(int frames, long millis) throws InterruptedException
    {
        for (int i = 0; i < frames; ++i) {
            timer.beginFrame();
            Thread.sleep(millis);
            timer.endFrame();
        }
    }

    @Test
    void slowPaintsDropToMinimumUntilTheTrackShrinks() throws Exception
    {
        // One slow paint among fast ones, such as the first rendering of the background.
        paint(1, FrameTimer.FRAME_PERIOD + 30);
        paint(FrameTimer.FRAMES_MEASURED - 1, 0);
        assertEquals(FrameTimer.Quality.NORMAL, timer.currentQuality());

        paint(FrameTimer.FRAMES_MEASURED, FrameTimer.FRAME_PERIOD + 2);
        assertEquals(FrameTimer.Quality.MINIMUM, timer.currentQuality());

        timer.resetStatistics(false);
        paint(FrameTimer.FRAMES_MEASURED, 0);
        assertEquals(FrameTimer.Quality.MINIMUM, timer.currentQuality());

        timer.resetStatistics(true);
        assertEquals(FrameTimer.Quality.NORMAL, timer.currentQuality());
    }
}
