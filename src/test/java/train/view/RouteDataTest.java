/*
 * Checks the generated route tables against the layout rules: each route is a closed, evenly
 * spaced, non-self-crossing loop on its shape; routes meet only at spaced crossings; route colors
 * are far apart; and every spaceport lies on a route. The routesAt helper maps each point to the
 * indices of the routes through it, and the crossing and spaceport tests share it.
 */
package train.view;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import train.model.autogen.RouteData;

import util.Location;
import util.RandomSet;

/**
 * The rules of the track layout, checked against the shuttle's spaceports.
 */
class RouteDataTest
{
    private static final int[][][] ROUTES = RouteData.ROUTES;

    /**
     * The routes through each point.
     */
    private static Map<Location, Set<Integer>> routesAt()
    {
        Map<Location, Set<Integer>> routes = new HashMap<>();
        for (int i = 0; i < ROUTES.length; ++i) {
            for (int[] p : ROUTES[i]) {
                // Route indices go into a set, so a route that passes a point twice still counts
                // once there, and a size above one means distinct routes.
                routes.computeIfAbsent(new Location(p[0], p[1]), k -> new HashSet<>()).add(i);
            }
        }
        return routes;
    }

    @Test
    void eachRouteIsAClosedLoopOfEvenlySpacedPointsOnItsTrack()
    {
        assertEquals(ROUTES.length, RouteData.SHAPES.length);
        assertEquals(ROUTES.length, RouteData.COLORS.length);
        Set<Location> starts = new HashSet<>();
        for (int i = 0; i < ROUTES.length; ++i) {
            int[][] r = ROUTES[i];
            int n = r.length;
            // Set.add returns false for a duplicate, so two routes may not start at the same
            // point.
            assertTrue(starts.add(new Location(r[0][0], r[0][1])), "start of route " + i);
            for (int k = 0; k < n; ++k) {
                int[] p = r[k];
                int[] q = r[(k + 1) % n];
                String at = "route " + i + " at " + p[0] + "," + p[1];
                // Points keep a margin of 40 units inside the 2000 by 1500 field.
                assertTrue(p[0] >= 40 && p[0] <= 1960 && p[1] >= 40 && p[1] <= 1460, at);
                double d = Math.hypot(q[0] - p[0], q[1] - p[1]);
                // The modulo above also checks the closing step from the last point back to the
                // first.
                assertTrue(d >= 25 && d <= 40, at);
                // A stroke of width 3 is centred on the outline, so the point must lie within 1.5
                // units of one of the route's shapes.
                assertTrue(List.of(RouteData.SHAPES[i]).stream().anyMatch(
                    s -> new BasicStroke(3).createStrokedShape(s).contains(p[0], p[1])), at);
                // Segments that are not neighbours do not meet.
                for (int m = k + 2; m < n && (m + 1) % n != k; ++m) {
                    int[] a = r[m];
                    int[] b = r[(m + 1) % n];
                    // m starts two segments past k, and the loop stops before the segment that
                    // ends at p; for k = 0 and n = 10 it stops after m = 8.
                    assertFalse(Line2D.linesIntersect(p[0], p[1], q[0], q[1], a[0], a[1], b[0], b[1]), at);
                }
            }
        }
    }

    @Test
    void routesMeetOnlyAtCrossingsSpacedApart()
    {
        Map<Location, Set<Integer>> routesAt = routesAt();
        for (int i = 0; i < ROUTES.length; ++i) {
            int[][] r = ROUTES[i];
            int last = -1;
            int first = -1;
            for (int k = 0; k < r.length; ++k) {
                if (routesAt.get(new Location(r[k][0], r[k][1])).size() > 1) {
                    assertTrue(last < 0 || k - last >= 10, "crossings of route " + i + " at " + k);
                    first = first < 0 ? k : first;
                    last = k;
                }
            }
            // This checks the gap that wraps past the end: with 100 points, crossings at 3 and 95
            // are only 8 apart, so the test fails.
            assertTrue(first < 0 || first + r.length - last >= 10, "crossings of route " + i);
        }

        List<Map.Entry<Location, Set<Integer>>> points = List.copyOf(routesAt.entrySet());
        for (var p : points) {
            assertTrue(p.getValue().size() <= 2, p.getKey().toString());
            for (var q : points) {
                Location a = p.getKey();
                Location b = q.getKey();
                // Points with no route in common must be at least 25 apart.
                if (a != b && p.getValue().stream().noneMatch(q.getValue()::contains)) {
                    assertTrue(Math.hypot(a.x() - b.x(), a.y() - b.y()) >= 25, a + " " + b);
                }
            }
        }
    }

    @Test
    void colorsDifferAtAGlance()
    {
        for (int i = 0; i < ROUTES.length; ++i) {
            for (int j = i + 1; j < ROUTES.length; ++j) {
                Color a = new Color(RouteData.COLORS[i]);
                Color b = new Color(RouteData.COLORS[j]);
                // The nested hypot gives the Euclidean distance in RGB space.
                double d = Math.hypot(Math.hypot(a.getRed() - b.getRed(), a.getGreen() - b.getGreen()),
                                      a.getBlue() - b.getBlue());
                assertTrue(d >= 90, i + " " + j);
            }
        }
    }

    @Test
    void everySpaceportLiesOnARoute() throws Exception
    {
        Field spaceports = Shuttle.class.getDeclaredField("SPACEPORTS");
        Field items = RandomSet.class.getDeclaredField("items");
        spaceports.setAccessible(true);
        items.setAccessible(true);
        Map<Location, Set<Integer>> routesAt = routesAt();
        // Reflection reads the array inside Shuttle's private RandomSet of spaceports.
        for (int[] port : (int[][])items.get(spaceports.get(null))) {
            assertTrue(routesAt.containsKey(new Location(port[0], port[1])), port[0] + "," + port[1]);
        }
    }
}
