package util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * A fixed set of items, of which one can be picked at random.
 *
 * @param <T>
 *      type of the items
 */
public class RandomSet<T>
{
    /**
     * The items to pick from.
     */
    private final T[] items;

    /**
     * Creates a new {@code RandomSet} of the given items.
     *
     * @param items
     *      the items to pick from (at least one)
     */
    public RandomSet(T[] items)
    {
        this.items = items;
    }

    /**
     * Picks one of the items at random.
     *
     * @return
     *      a random item of this set
     */
    public T pick()
    {
        return items[ThreadLocalRandom.current().nextInt(items.length)];
    }
}
