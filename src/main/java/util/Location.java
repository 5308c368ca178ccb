package util;

/**
 * A point of the track, in the coordinates of the simulation (2000 by
 * 1500). Two locations are equal when both coordinates are.
 *
 * @param x
 *      horizontal coordinate
 *
 * @param y
 *      vertical coordinate
 */
public record Location(int x, int y)
{
}
