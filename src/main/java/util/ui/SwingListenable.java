package util.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.Timer;

/**
 * Something whose values the Swing event thread follows, such as the rate
 * of a clock or the load of a thread.
 */
public interface SwingListenable
{
    /**
     * How often, in milliseconds, a listened value is read again.
     */
    int LISTENER_INTERVAL = 200;

    /**
     * Hands the value of {@code supplier} to {@code consumer} on the Swing
     * event thread: at once, and again whenever it has changed. The value
     * is read again every {@link #LISTENER_INTERVAL} milliseconds.
     *
     * @param <T>
     *      type of the value
     *
     * @param supplier
     *      reads the value; called on the Swing event thread
     *
     * @param consumer
     *      receives the value on the Swing event thread
     */
    default <T> void addSwingListener(Supplier<T> supplier, Consumer<T> consumer)
    {
        Timer timer = new Timer(LISTENER_INTERVAL, new ActionListener() {
                /**
                 * Whether a value has been handed on yet.
                 */
                private boolean delivered = false;

                /**
                 * The value last handed on.
                 */
                private T last;

                /**
                 * Reads the value and hands it on if it is the first or
                 * has changed.
                 */
                public void actionPerformed(ActionEvent e)
                {
                    T value = supplier.get();
                    if (!delivered || !Objects.equals(value, last)) {
                        delivered = true;
                        last = value;
                        consumer.accept(value);
                    }
                }
            });
        timer.setInitialDelay(0);
        timer.start();
    }
}
