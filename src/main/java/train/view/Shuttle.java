/*
 * Animates a shuttle that flies in on a curved path, lands at a randomly chosen spaceport, waits
 * while a train thread loads it, then climbs, accelerates out of the scene and leaves fading
 * smoke. A Swing Timer drives update() every 16 ms; update() advances position, altitude, speed
 * and load for the current phase and adds or expires smoke clouds, and draw() paints the current
 * state. The timer and a train thread share phase, trainPhase and color and hand off through this
 * object's monitor: dockTrainAndLoadShuttle() waits while LANDED, and update() or restart() call
 * notifyAll(). initialize() picks a new spaceport and entry path for each flight.
 */
package train.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javax.swing.Timer;

import train.model.shuttle.ShuttleState;

import util.RandomSet;
import util.ui.CachedScalableImage;
import util.ui.FrameTimer;

/**
 * The Space Shuttle :). Appears from the sky, lands on a spaceport, takes on a load
 * from a train, takes off, accelerates and disappears, leaving a trail of smoke.
 * All good fun.
 */

class Shuttle implements ShuttleState {

    /**
     * Any non-empty value of this system property counts as test mode, which cuts the first entry
     * delay from 30000 to 2000 ms.
     */
    private static final boolean UI_TEST_MODE = System.getProperty("se.lth.cs.trains.uitest", "").length() > 0;
    private static final int SHUTTLE_ENTRY_DELAY = UI_TEST_MODE ? 2000 : 30000; // millisecs
    private static final int SHUTTLE_UPDATE_PERIOD = 16; // millisecs
    /**
     * Above this simulation rate update() abandons the flight via restart() and isVisible()
     * returns false.
     */
    private static final int MAX_SIMULATION_RATE_FOR_SHUTTLES = 4;

    private static final int SHUTTLE_WIDTH = 80;
    private static final int SHUTTLE_HEIGHT = 120;
    private static final int SHUTTLE_FLAME_LENGTH = 25;
    /**
     * The shadow is offset by altitude times (SHADOW_DX, SHADOW_DY): (-40, 80) pixels at full
     * altitude and zero once landed.
     */
    private static final int SHADOW_DX = - SHUTTLE_WIDTH / 2;
    private static final int SHADOW_DY = SHUTTLE_HEIGHT * 2 / 3;
    private static final int LANDING_LENGTH = SHUTTLE_HEIGHT * 5 / 3;
    private static final int SHUTTLE_DIAGONAL;
    static {
        // Extent of the shuttle plus its largest shadow offset: X = 105 + 40 = 145 and Y = 120 +
        // 80 = 200, so SHUTTLE_DIAGONAL = (int) hypot(145, 200) = 247. It serves as the off-screen
        // margin for entry and exit.
        final int X = SHUTTLE_WIDTH * 21 / 16 + Math.abs(SHADOW_DX);
        final int Y = SHUTTLE_HEIGHT + Math.abs(SHADOW_DY);    
        SHUTTLE_DIAGONAL = (int)Math.hypot(X, Y);
    }

    /**
     * Each tick moves rate * v * deltaT pixels, e.g. 0.8 * 16 = 12.8 pixels per 16 ms tick at rate
     * 1.
     */
    private static final double VELOCITY = 0.8; // pixels per millisec, in simulation coordinates
    private static final double ACCELERATION = 0.0004; // pixels per millisec per millisec
    /**
     * A full load takes 1 / 0.0003, about 3333 ms at rate 1.
     */
    private static final double LOADING_RATE = 0.0003; // load fraction per millisec
    private static final double TURNING_RATE = Math.PI / 20000; // radians per millisec
    /**
     * Altitude climbs from 0 to 1 in 2500 ms at rate 1.
     */
    private static final double TAKEOFF_RATE = 0.0004; // altitude fraction per millisec
    /**
     * smokeDispersion grows by deltaT * rate * 7 and emits one cloud per 110 accumulated. At rate
     * 1 that is one cloud about every 15.7 ms, roughly one per tick.
     */
    private static final double SMOKE_DISPERSION_RATE = 7;

    private static final double SMOKE_DISPERSION_THRESHOLD = 110;

    /**
     * 12.8 / tan(π/20000 * 16) ≈ 12.8 / 0.002513 ≈ 5093 pixels. This matches VELOCITY /
     * TURNING_RATE = 0.8 * 20000 / π, so the arc flown at cruise speed and turning rate is the one
     * initialize() plans.
     */
    private static final double TURN_RADIUS = SHUTTLE_WIDTH / 6.25 / Math.tan(TURNING_RATE * SHUTTLE_UPDATE_PERIOD);

    /**
     * A smoke cloud is dropped once its alpha (out of 255) falls to 5 or below.
     */
    private static final double MINIMUM_VISIBLE_OPACITY = 5;

    /**
     * Each entry is {segmentX, segmentY, spaceportX, spaceportY}: a point used to look up the
     * track segment, then the landing pad centre. initialize() picks one entry per flight.
     */
    private static final RandomSet<int[]> SPACEPORTS = new RandomSet<>(new int[][] {
        {1950, 570, 1875, 600},
        {650, 1050, 575, 1070},
        {750, 810, 825, 765},
        {1150, 310, 1225, 300},
        {430, 350, 400, 430},
        {210, 1150, 250, 1075},
        {1048, 432, 1050, 275},
        {1650, 390, 1575, 415},
        {1750, 1050, 1775, 1165},
        {994, 1234, 1025, 1150},
        {1642, 912, 1675, 825},
        {788, 1142, 875, 1170},
        {1788, 358, 1875, 320},
    });

    private final TrackPanel panel;
    /**
     * Fires update() on the Swing event thread every 16 ms once the initial delay has passed.
     * restart() reschedules it with the current initial delay.
     */
    private final Timer shuttleTimer = new Timer(SHUTTLE_UPDATE_PERIOD, this::update);
    /**
     * Advanced by update() and read under this object's lock by dockTrainAndLoadShuttle(). LANDED
     * is the state the train thread waits on.
     */
    private ShuttlePhase phase = ShuttlePhase.INITIAL;
    /**
     * Set to DOCKED by the train thread and read in the LANDED branch of update() under the same
     * lock.
     */
    private TrainDockingPhase trainPhase = TrainDockingPhase.INITIAL;
    private final List<SmokeCloud> smokeTrail = new ArrayList<>();

    private double x;
    private double y;
    private double v = 0;
    /**
     * Heading in radians. Movement subtracts the sine part from y, so π/2 points up the screen.
     */
    private double direction = Math.PI / 2;
    /**
     * Heading reached at the end of takeoff, aimed at a random point on the line y = 0.
     */
    private double exitDirection;
    private int spaceportX;
    private int spaceportY;
    /**
     * Lookup point for the track segment, resolved in the INITIAL branch of update().
     */
    private int segmentX;
    private int segmentY;
    private ViewSegment segment;
    private double load = 0;
    private Color color = null;

    /**
     * Equals plus or minus TURNING_RATE. Its sign picks the turn side of the entry arc and decides
     * from which side the arc's end at π/2 is detected.
     */
    private double entryTurn;
    /**
     * 1 means full height and 0 means on the pad. It scales the drawn body and the shadow offset.
     */
    private double altitude = 1;
    /**
     * Carried between ticks so fractional smoke amounts aren't lost.
     */
    private double smokeDispersion = 0;
    /**
     * Starts at 0 and is reset in the INITIAL branch, so the first flight tick measures time from
     * there.
     */
    private long lastUpdate;

    private static final Paint ROCKET_FLAME_PAINT = new RadialGradientPaint(0, 0, SHUTTLE_FLAME_LENGTH,
            new float[] {0, 0.9f, 1}, new Color[] {Color.YELLOW, Color.ORANGE, Color.RED.brighter() });

    private static final Color CANOPY_COLOR = new Color(0.5f, 0.95f, 1.0f);
    private static final Color WING_COLOR = new Color(0.7f, 0.7f, 0.7f);
    private static final Color FIN_COLOR = new Color(0.5f, 0.5f, 0.5f);
    private static final Color OUTLINE_COLOR = WING_COLOR;

    private static final Stroke SPACEPORT_OUTER_STROKE = new BasicStroke(6, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private static final Stroke SPACEPORT_INNER_STROKE = new BasicStroke(4, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 10, new float[] { 11.9f }, 12.23f);
    private static final Stroke SHUTTLE_STROKE = new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private static final Stroke CANOPY_STROKE = new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

    /**
     * Both radii come from min(200, 247) = 200: the outer one is 200 * 6 / 25 = 48 pixels and the
     * inner one is 200 * 17 / 100 = 34 pixels.
     */
    private static final int SPACEPORT_RADIUS_OUTER = Math.min(LANDING_LENGTH, SHUTTLE_DIAGONAL) * 6 / 25;
    private static final int SPACEPORT_RADIUS_INNER = Math.min(LANDING_LENGTH, SHUTTLE_DIAGONAL) * 17 / 100;
    private static final int SPACEPORT_DY = SHUTTLE_HEIGHT / 12;

    private static final Shape FUSELAGE = createFuselage();
    private static final Shape LEFT_WING = createLeftWing();
    private static final Shape RIGHT_WING = createRightWing();
    private static final Shape LEFT_FIN = createLeftFin();
    private static final Shape RIGHT_FIN = createRightFin();
    private static final Shape CANOPY = createCanopy();
    private static final Shape FLAME = createFlame();

    /**
     * Tail centre and both wing roots, in the shapes' local frame with +x toward the nose, where
     * takeoff smoke appears.
     */
    private final RandomSet<Point2D> takeoffSmokepoints = new RandomSet<>(new Point2D[] {
        new Point2D.Double(- SHUTTLE_HEIGHT / 3, 0),
        new Point2D.Double(0,  SHUTTLE_WIDTH * 0.15 * 1.34),
        new Point2D.Double(0, - SHUTTLE_WIDTH * 0.15 * 1.34),
    });

    private static final int SHUTTLE_SHADOW_MARGIN = 5;
    /**
     * The shadow is always drawn at ground size. Scale 0.65 gives 52 by 78 pixels, inside a 62 by
     * 88 bitmap whose 5-pixel margin gives the blur room to spread.
     */
    private static final double SHADOW_SCALE = altitudeScaleFactor(0);
    private static final int SHUTTLE_SHADOW_WIDTH = (int)Math.round(SHUTTLE_WIDTH * SHADOW_SCALE);
    private static final int SHADOW_HEIGHT = (int)Math.round(SHUTTLE_HEIGHT * SHADOW_SCALE);
    private static final int SHADOW_BITMAP_WIDTH = SHUTTLE_SHADOW_WIDTH + 2 * SHUTTLE_SHADOW_MARGIN;
    private static final int SHADOW_BITMAP_HEIGHT = SHADOW_HEIGHT + 2 * SHUTTLE_SHADOW_MARGIN;

    /**
     * Built once per shuttle: the union of the body shapes is filled with translucent grey and
     * then blurred.
     */
    private final CachedScalableImage shadow = new CachedScalableImage(SHADOW_BITMAP_WIDTH, SHADOW_BITMAP_HEIGHT) {
        private final Color SHADOW_COLOR = new Color(64, 64, 64, 48);
        private final BufferedImage bitmap = new BufferedImage(SHADOW_BITMAP_WIDTH, SHADOW_BITMAP_HEIGHT, BufferedImage.TYPE_INT_ARGB);
        {
            // 5x5 Gaussian blur kernel, normalized by its sum
            final float weight = 273f;
            // Weights sum to 273, so dividing by 273 keeps total alpha unchanged by each pass.
            float[] kernel = {
                1,  4,  7,  4, 1,
                4, 16, 26, 16, 4,
                7, 26, 41, 26, 7,
                4, 16, 26, 16, 4,
                1,  4,  7,  4, 1,
            };
            for (int i = 0; i < kernel.length; i++) {
                kernel[i] /= weight;
            }
            // The union of fuselage, wings and fins (not the canopy) stops overlapping parts from
            // being filled twice and darkening the translucent grey.
            final Area occluder = new Area() {{
                add(new Area(FUSELAGE));
                add(new Area(LEFT_WING));
                add(new Area(RIGHT_WING));
                add(new Area(LEFT_FIN));
                add(new Area(RIGHT_FIN));
            }};
            final RenderingHints hints = new RenderingHints(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
            final BufferedImageOp op = new ConvolveOp(new Kernel(5, 5, kernel), ConvolveOp.EDGE_NO_OP, hints);
            final BufferedImage image = new BufferedImage(SHADOW_BITMAP_WIDTH, SHADOW_BITMAP_HEIGHT, BufferedImage.TYPE_INT_ARGB);
            final Graphics2D g = image.createGraphics();
            // Order matters: offset by the margin first, then scale to ground size, then move the
            // origin so shapes centred on (0, 0) fall inside the bitmap.
            g.translate(SHUTTLE_SHADOW_MARGIN, SHUTTLE_SHADOW_MARGIN);
            g.scale(SHADOW_SCALE, SHADOW_SCALE);
            g.setColor(SHADOW_COLOR);
            g.translate(SHUTTLE_WIDTH / 2.0, SHUTTLE_HEIGHT / 2.0);
            g.fill(occluder);
            g.dispose();
            // Five passes alternate between the two images to widen the blur, and the odd count
            // leaves the result in bitmap, which render() draws. EDGE_NO_OP leaves a 2-pixel
            // border unfiltered, and that border lies in the transparent margin.
            op.filter(image, bitmap);
            op.filter(bitmap, image);
            op.filter(image, bitmap);
            op.filter(bitmap, image);
            op.filter(image, bitmap);
        }
        @Override protected void render(Graphics2D g) {
            g.drawImage(bitmap, 0, 0, null);
        }
    };

    /**
     * initialize() picks positions before the first update(), which runs only after
     * SHUTTLE_ENTRY_DELAY.
     */
    public Shuttle(TrackPanel panel) {
        this.panel = panel;
        initialize();
        shuttleTimer.setInitialDelay(SHUTTLE_ENTRY_DELAY);
        shuttleTimer.start();
    }

    /**
     * The same quality and rate limits make update() restart the flight.
     */
    public boolean isVisible() {
        return phase != ShuttlePhase.INITIAL && phase != ShuttlePhase.DISABLED &&
                panel.frameTimer.currentQuality() != FrameTimer.Quality.MINIMUM &&
                panel.clock.getRate() <= MAX_SIMULATION_RATE_FOR_SHUTTLES;
    }

    /**
     * Runs on each timer tick. Motion and loading use deltaT times the simulation rate, so the
     * animation follows the simulation clock. After the phase branch, existing smoke ages, and in
     * flying phases new smoke is added.
     */
    private void update(ActionEvent event) {
        double rate = panel.clock.getRate();
        if (rate > MAX_SIMULATION_RATE_FOR_SHUTTLES) {
            restart();
            return;
        }
        final long nanoTime = System.nanoTime();
        // Elapsed milliseconds, e.g. a 16 000 000 ns gap gives deltaT = 16.
        final double deltaT = (nanoTime - lastUpdate) * 1e-6;
        lastUpdate = nanoTime;
        // Computed once for the ENTERING, ACCELERATING, EXITING and DISPERSE_SMOKETRAIL branches.
        // Those branches subtract deltaY from y because screen y grows downward.
        final double deltaX = rate * v * deltaT * Math.cos(direction);
        final double deltaY = rate * v * deltaT * Math.sin(direction);
        switch (phase) {
            case INITIAL -> {
                if (rate > MAX_SIMULATION_RATE_FOR_SHUTTLES || panel.frameTimer.currentQuality() == FrameTimer.Quality.MINIMUM) {
                    restart();
                    return;
                }
                // If no segment exists at the chosen point, the flight is abandoned and
                // rescheduled through restart().
                segment = ViewRoute.segmentFor(segmentX, segmentY, panel);
                if (segment == null) {
                    restart();
                    return;
                }
                lastUpdate = System.nanoTime();
                phase = ShuttlePhase.ENTERING;
                // deltaT spans the whole wait before this flight, so nothing moves or smokes on
                // this tick.
                return;
            }
            case ENTERING -> {
                x += deltaX;
                y -= deltaY;
                // At rate 1 this turns about π/20000 * 16 ≈ 0.0025 radians per tick.
                direction += rate * deltaT * entryTurn;
                // The arc ends once direction reaches or passes π/2 from the side entryTurn
                // approaches it from. Snapping to exactly π/2 starts a straight descent.
                if ((entryTurn > 0 && direction >= Math.PI / 2) || (entryTurn < 0 && direction <= Math.PI / 2)) {
                    direction = Math.PI / 2;
                    phase = ShuttlePhase.LANDING;
                }
                // Drifting above the top by half the shuttle's extent abandons the flight.
                if (y < - SHUTTLE_DIAGONAL / 2) {
                    restart();
                }
            }
            case LANDING -> {
                // d is the remaining descent as a fraction of 200 pixels, clamped to 0..1; e.g.
                // 100 pixels above the pad gives d = 0.5.
                double d = Math.max(0, Math.min(1, (y - spaceportY) / LANDING_LENGTH));
                // The atan curve keeps altitude high until close to the pad: d = 1 gives about
                // 0.94, d = 0.1 gives 0.5 and d = 0 gives 0.
                altitude = Math.atan(d * 10) / (Math.PI / 2);
                direction = Math.PI / 2;
                // Speed shrinks with d but never drops below 0.008 px/ms, so the pad is always
                // reached. At d = 0.5 it is 0.38.
                v = Math.max(VELOCITY * 0.01, d * VELOCITY * 0.95);
                final double dy = rate * v * deltaT;
                // Slides sideways toward spaceportX at 0.3 px/ms times rate, clamped so it never
                // overshoots.
                if (x < spaceportX) {
                    x = Math.min(spaceportX, x + rate * deltaT * 0.3);
                } else if (x > spaceportX) {
                    x = Math.max(spaceportX, x - rate * deltaT * 0.3);
                }
                y -= dy;
                // Snaps exactly onto the pad and zeroes altitude and speed before the segment is
                // told, so the docked state carries no residual motion.
                if (y <= spaceportY) {
                    x = spaceportX;
                    y = spaceportY;
                    altitude = 0;
                    v = 0;
                    phase = ShuttlePhase.LANDED;
                    // Hands this shuttle to the segment found at entry. The phase is already
                    // LANDED, so this runs once per flight.
                    segment.dockShuttle(this);
                }
            }
            // Shares the lock with dockTrainAndLoadShuttle(), so the waiting thread sees
            // trainPhase and the switch to TAKEOFF together. While trainPhase is INITIAL the
            // shuttle just waits on the pad.
            case LANDED -> {
                synchronized (this) {
                    switch (trainPhase) {
                        case DOCKED -> {
                            // Load is capped at 1 when full, and only then is the waiting train
                            // released.
                            load += rate * deltaT * LOADING_RATE;
                            if (load < 1) break;
                            load = 1;
                            phase = ShuttlePhase.TAKEOFF;
                            notifyAll(); // wake the train thread waiting in dockTrainAndLoadShuttle()
                        }
                        // A train interrupted on the pad marks itself LEFT, and the shuttle then
                        // leaves with whatever partial load it has.
                        case LEFT -> {
                            phase = ShuttlePhase.TAKEOFF;
                            notifyAll(); // wake the train thread waiting in dockTrainAndLoadShuttle()
                        }
                    }
                }
            }
            case TAKEOFF -> {
                altitude += rate * deltaT * TAKEOFF_RATE;
                // Heading blends linearly from straight up to exitDirection as altitude rises,
                // reaching it exactly at altitude 1.
                direction = Math.PI / 2 + (exitDirection - Math.PI / 2) * altitude;
                if (altitude >= 1) {
                    altitude = 1;
                    phase = ShuttlePhase.ACCELERATING;
                }
            }
            case ACCELERATING -> {
                x += deltaX;
                y -= deltaY;
                // Speed rises by 0.0004 per ms of deltaT, reaching 0.8 from rest after 2000 ms.
                v += deltaT * ACCELERATION;
                if (v >= VELOCITY) {
                    v = VELOCITY;
                    phase = ShuttlePhase.EXITING;
                }
            }
            case EXITING -> {
                x += deltaX;
                y -= deltaY;
                // Past the top by half its extent, the body stops being drawn, but ticks continue
                // until the smoke clears.
                if (y < - SHUTTLE_DIAGONAL / 2) phase = ShuttlePhase.DISPERSE_SMOKETRAIL;
            }
            case DISPERSE_SMOKETRAIL -> {
                x += deltaX;
                y -= deltaY;
                // The next flight is scheduled only once every cloud has faded.
                if (smokeTrail.isEmpty()) restart();
            }
            default -> {}
        }
        // The index advances only when a cloud survives, because removing one shifts the next
        // cloud into slot i.
        for (int i = 0; i < smokeTrail.size(); ) {
            if (smokeTrail.get(i).disperse(deltaT)) ++i;
            else smokeTrail.remove(i);
        }
        // The while loop emits several clouds when one tick accumulates more than 110. E.g. a 40
        // ms tick at rate 1 adds 280, making 2 clouds and carrying 60 over.
        if (phase == ShuttlePhase.ENTERING || phase == ShuttlePhase.TAKEOFF || phase == ShuttlePhase.ACCELERATING || phase == ShuttlePhase.EXITING) {
            smokeDispersion += deltaT * rate * SMOKE_DISPERSION_RATE;
            while (smokeDispersion >= SMOKE_DISPERSION_THRESHOLD) {
                smokeTrail.add(new SmokeCloud());
                smokeDispersion -= SMOKE_DISPERSION_THRESHOLD;
            }
        }
    }

    /**
     * Paints the fading pad circles, the shadow, the flame, the wings, the load-filled fuselage,
     * the fins and the canopy, then all smoke on top. Speed-oriented hints are set on the given
     * context and left in place. t is only passed on to the cached shadow image.
     */
    public void draw(Graphics2D g, GraphicsConfiguration gc, double t) {
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
        g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        // In DISPERSE_SMOKETRAIL and DISABLED only smoke is drawn.
        if (phase != ShuttlePhase.DISPERSE_SMOKETRAIL && phase != ShuttlePhase.DISABLED) {
            // s is the distance to the pad in units of 200 pixels. Circles are drawn within 400
            // pixels with alpha 2 - s clamped to 0..1: opaque within 200 pixels, fading to zero at
            // 400.
            float s = (float)(Math.hypot(x - spaceportX, y - spaceportY) / LANDING_LENGTH);
            if (s < 2) {
                s = Math.max(0, Math.min(2 - s, 1));
                g.setStroke(SPACEPORT_OUTER_STROKE);
                g.setColor(new Color(0.90f, 0.80f, 0.80f, s));
                g.drawOval(spaceportX - SPACEPORT_RADIUS_OUTER,
                        (spaceportY + SPACEPORT_DY) - SPACEPORT_RADIUS_OUTER,
                        SPACEPORT_RADIUS_OUTER * 2, SPACEPORT_RADIUS_OUTER * 2);
                g.setStroke(SPACEPORT_INNER_STROKE);
                g.setColor(new Color(0.92f, 0.92f, 0.92f, s));
                g.drawOval(spaceportX - SPACEPORT_RADIUS_INNER,
                        (spaceportY + SPACEPORT_DY) - SPACEPORT_RADIUS_INNER,
                        SPACEPORT_RADIUS_INNER * 2, SPACEPORT_RADIUS_INNER * 2);
            }
            g.setStroke(SHUTTLE_STROKE);
            var transform = g.getTransform();
            // The shadow is placed at the altitude-dependent offset, which is zero when landed.
            // The body below it is drawn at the true position and scaled by altitude.
            g.translate(x + altitude * SHADOW_DX, y + altitude * SHADOW_DY);
            // The angle is negated because direction counts with y upward while graphics y points
            // down. The shapes point their nose along +x.
            g.rotate(- direction);
            // Offsetting by half the shadow size plus the margin centres the 62 by 88 bitmap on
            // the shuttle.
            shadow.draw(gc, g, - SHUTTLE_SHADOW_WIDTH / 2 - SHUTTLE_SHADOW_MARGIN,
                    - SHADOW_HEIGHT / 2 - SHUTTLE_SHADOW_MARGIN, t);
            g.setTransform(transform);
            g.translate(x, y);
            g.rotate(- direction);
            // Scale runs from 0.65 on the ground to 1.0 at full altitude.
            double scalefactor = altitudeScaleFactor(altitude);
            g.scale(scalefactor, scalefactor);
            // The flame is drawn only in powered flight. A fresh random scale each frame makes it
            // flicker: 60–100% of its length and 15–25% of its width.
            if (phase != ShuttlePhase.LANDED && phase != ShuttlePhase.LANDING && phase != ShuttlePhase.TAKEOFF) {
                var rnd = ThreadLocalRandom.current();
                var flameTransform = g.getTransform();
                g.translate(- SHUTTLE_HEIGHT / 5.0, 0.0);
                g.scale(0.60 + 0.40 * rnd.nextDouble(), 0.15 + 0.10 * rnd.nextDouble());
                g.setPaint(ROCKET_FLAME_PAINT);
                g.fill(FLAME);
                g.setTransform(flameTransform);
            }
            g.setColor(WING_COLOR);
            g.fill(LEFT_WING);
            g.fill(RIGHT_WING);
            // The fuselage spans x from -24 to 40, which is 64 pixels, and w = 64 * load is the
            // coloured share from the tail. E.g. load 0.5 gives w = 32: colour over -24..8 and
            // white over 8..40.
            int w = (int)Math.round(SHUTTLE_WIDTH * 4 * load / 5);
            var clip = g.getClip();
            // Clipping to the fuselage shapes both rectangles, and the earlier clip is restored
            // afterward.
            g.clip(FUSELAGE);
            g.setColor(Color.WHITE);
            g.fillRect(w - SHUTTLE_WIDTH * 3 / 10, - SHUTTLE_WIDTH * 3 / 10, 
                    SHUTTLE_WIDTH * 4 / 5 - w, SHUTTLE_WIDTH * 6 / 10);
            // color stays null until a train docks and then stays set until initialize(), so a
            // loaded shuttle keeps its colour while flying off.
            if (color != null) {
                g.setColor(color);
                g.fillRect(- SHUTTLE_WIDTH * 3 / 10, - SHUTTLE_WIDTH * 3 / 10, w, SHUTTLE_WIDTH * 6 / 10);
            }
            g.setClip(clip);
            g.setColor(OUTLINE_COLOR);
            g.draw(FUSELAGE);
            g.setColor(FIN_COLOR);
            g.fill(LEFT_FIN);
            g.fill(RIGHT_FIN);
            g.setColor(CANOPY_COLOR);
            g.fill(CANOPY);
            g.setColor(Color.GRAY);
            g.setStroke(CANOPY_STROKE);
            g.draw(CANOPY);
            g.setTransform(transform);
        }
        for (var smokeCloud : smokeTrail) {
            smokeCloud.draw(g);
        }
    }

    /**
     * Called on a train's thread. It records the load colour, marks the train docked and blocks
     * while the shuttle is LANDED. notifyAll() in update() at takeoff, or in restart(), releases
     * it. Interruption during the wait ends it with InterruptedException.
     */
    public synchronized void dockTrainAndLoadShuttle(Color color) throws InterruptedException {
        this.color = color;
        trainPhase = TrainDockingPhase.DOCKED;
        try {
            // Rechecked after every wakeup; returns at once if the shuttle isn't LANDED. The
            // finally block marks the train as gone when interrupted on the pad, which lets
            // update() start the takeoff; after a restart() it leaves the next landing alone.
            while (phase == ShuttlePhase.LANDED) {
                wait();
            }
        } finally {
            if (phase == ShuttlePhase.LANDED) {
                trainPhase = TrainDockingPhase.LEFT;
            }
        }
        // DO NOT remove the color yet. Let it look as if the Shuttle carries
        // a Load of that color until the shuttle is re-initialized.
    }

    /**
     * Resets the timer with its current initial delay, clears smoke and prepares a new flight. It
     * then wakes any waiting train, which sees phase INITIAL and returns.
     */
    private void restart() {
        shuttleTimer.restart();
        smokeTrail.clear();
        initialize();
        synchronized (this) {
            notifyAll(); // ensure any Thread waiting in dockTrainAndLoadShuttle() exits
        }
    }

    /**
     * Rate 1 gives a random delay of 30–60 s, and rate 0.5 gives 60–120 s. Zero, negative, NaN or
     * infinite rates keep Integer.MAX_VALUE ms, about 24 days.
     */
    public void simulationRateChanged(double rate) {
        int delay = Integer.MAX_VALUE;
        if (rate > 0 && rate < Double.POSITIVE_INFINITY) {
            rate = Math.min(rate, 1);  // rates above 1 do not shorten the delay further
            delay = (int)(SHUTTLE_ENTRY_DELAY * (1 + Math.random()) / rate);
        }
        shuttleTimer.setInitialDelay(delay);
        // A flight in progress continues. Only an idle shuttle, or an infinite rate, is
        // rescheduled immediately so the new delay takes effect.
        if (phase == ShuttlePhase.DISABLED || phase == ShuttlePhase.INITIAL || rate == Double.POSITIVE_INFINITY) {
            restart();
        }
    }

    /**
     * Resets per-flight state and plans the entry. The shuttle starts SHUTTLE_DIAGONAL / 2 beyond
     * y = 2 * TrackPanel.SCALED_HEIGHT and follows an arc of TURN_RADIUS. The arc ends 200 pixels
     * below the pad, heading straight up over it.
     */
    private void initialize() {
        phase = ShuttlePhase.INITIAL;
        trainPhase = TrainDockingPhase.INITIAL;
        load = 0;
        color = null;
        altitude = 1;
        int[] sp = SPACEPORTS.pick();
        segmentX = sp[0];
        segmentY = sp[1];
        spaceportX = sp[2];
        spaceportY = sp[3];
        v = VELOCITY;
        // H is the vertical length of the arc, down to spaceportY + 200 where the landing run
        // begins.
        double H = 2 * TrackPanel.SCALED_HEIGHT - (spaceportY + LANDING_LENGTH) + SHUTTLE_DIAGONAL / 2;
        // On a circle of radius R, turning through d covers H = R sin d vertically and R (1 - cos
        // d) sideways. asin needs H ≤ TURN_RADIUS (about 5093). E.g. H = 1000 gives d ≈ 0.198 rad
        // and a sideways offset of about 99 pixels.
        double d = Math.asin(H / TURN_RADIUS);
        double gradualEntryDeltaX = TURN_RADIUS * (1 - Math.cos(d));
        // One branch starts left of the pad tilted right (π/2 - d) and turns with positive
        // entryTurn back toward π/2. The other branch mirrors it on the right.
        if (ThreadLocalRandom.current().nextBoolean()) {
            gradualEntryDeltaX = - gradualEntryDeltaX;
            entryTurn = TURNING_RATE;
            direction = Math.PI / 2 - d;
        } else {
            entryTurn = - TURNING_RATE;
            direction = Math.PI / 2 + d;
        }
        // Uniform over [247, 2 * SCALED_WIDTH - 247], keeping the exit point one diagonal in from
        // either end of that width.
        double endX = SHUTTLE_DIAGONAL + (2 * TrackPanel.SCALED_WIDTH - 2 * SHUTTLE_DIAGONAL) * Math.random();
        // Angle from the pad to (endX, 0), with y flipped to match the direction convention.
        exitDirection = Math.atan2(spaceportY, endX - spaceportX);
        x = spaceportX + gradualEntryDeltaX;
        y = spaceportY + LANDING_LENGTH + H;
    }

    // stuff to draw

    private static Shape createFuselage() {
        // Outline points along +x: the nose is at x = 40 and the flat tail runs from y = -12 to 12
        // at x = -24. The curved sides use control points at x = 13.
        var fuselage = new Path2D.Double();
        fuselage.moveTo(0.5 * SHUTTLE_WIDTH, 0);
        fuselage.quadTo(13, SHUTTLE_WIDTH * 0.3, - SHUTTLE_HEIGHT / 5.0, SHUTTLE_WIDTH * 0.15);
        fuselage.lineTo(- SHUTTLE_HEIGHT / 5.0, -SHUTTLE_WIDTH * 0.15);
        fuselage.quadTo(13, -SHUTTLE_WIDTH * 0.30, 0.5 * SHUTTLE_WIDTH, 0);
        return fuselage;
    }

    /**
     * Swept wing from the tail corner out to y = -60 and back to the side at (0, -16.08). fill()
     * and Area close the open path, and the right wing mirrors it in y.
     */
    private static Shape createLeftWing() {
        var leftWing = new Path2D.Double();
        leftWing.moveTo(- SHUTTLE_HEIGHT / 5.0, -SHUTTLE_WIDTH * 0.15);
        leftWing.lineTo(- SHUTTLE_HEIGHT * 0.3, -SHUTTLE_HEIGHT * 0.5);
        leftWing.lineTo(- SHUTTLE_HEIGHT / 5.0 - SHUTTLE_WIDTH / 20.0, -SHUTTLE_HEIGHT * 0.5);
        leftWing.lineTo(0, -SHUTTLE_WIDTH * 0.15 * 1.34);
        return leftWing;
    }

    /**
     * Fin quad in the same local frame. The right fin mirrors it in y.
     */
    private static Shape createLeftFin() {
        var leftFin = new Path2D.Double();
        leftFin.moveTo(-8, -8.4);
        leftFin.lineTo(-37.599999999999994, -30);
        leftFin.lineTo(-41.6, -30);
        leftFin.lineTo(-24, -8.4);
        leftFin.closePath();
        return leftFin;
    }

    private static Shape createRightWing() {
        var rightWing = new Path2D.Double();
        rightWing.moveTo(- SHUTTLE_HEIGHT / 5.0, SHUTTLE_WIDTH * 0.15);
        rightWing.lineTo(- SHUTTLE_HEIGHT * 0.3, SHUTTLE_HEIGHT * 0.5);
        rightWing.lineTo(- SHUTTLE_HEIGHT / 5.0 - SHUTTLE_WIDTH / 20.0, SHUTTLE_HEIGHT * 0.5);
        rightWing.lineTo(0, SHUTTLE_WIDTH * 0.15 * 1.34);
        return rightWing;
    }

    private static Shape createRightFin() {
        var rightFin = new Path2D.Double();
        rightFin.moveTo(-8, 8.4);
        rightFin.lineTo(-37.599999999999994, 30);
        rightFin.lineTo(-41.6, 30);
        rightFin.lineTo(-24, 8.4);
        rightFin.closePath();
        return rightFin;
    }

    /**
     * Canopy near the nose, between x = 16 and 28.
     */
    private static Shape createCanopy() {
        var canopy = new Path2D.Double();
        canopy.moveTo(28, 3.5999999999999996);
        canopy.quadTo(20, 7.800000000000001, 16, 8.4);
        canopy.lineTo(16, -8.4);
        canopy.quadTo(20, -7.800000000000001, 28, -3.5999999999999996);
        canopy.closePath();
        return canopy;
    }

    /**
     * Before draw() moves it to the tail and shrinks it, the lobe spans y ±24 at x = 0 and bulges
     * back to x = -32.5, half of the control point's -65.
     */
    private static Shape createFlame() {
        var flame = new Path2D.Double();
        flame.moveTo(0, - SHUTTLE_HEIGHT / 5.0);
        flame.quadTo(-65, 0, 0, SHUTTLE_HEIGHT / 5.0);
        flame.closePath();
        return flame;
    }

    /**
     * Maps altitude 0..1 linearly to scale 0.65..1.0. Altitude 0 also fixes the shadow's size.
     */
    private static double altitudeScaleFactor(double altitude) {
        return 0.65 + 0.35 * altitude;
    }

    /**
     * One puff in scene coordinates that grows, drifts and fades each tick until its alpha drops
     * to 5.
     */
    private class SmokeCloud {

        private double radiusX = 1;
        private double radiusY = 1;
        private double opacity = 40 + Math.random() * 20;
        private final int w;
        private double x;
        private double y;

        public SmokeCloud() {
            double sx, sy;
            // Takeoff puffs start at one of three local points and get fainter as the shuttle
            // rises: factor 0.9 at altitude 0 down to 0.7 at altitude 1. Other puffs start 77
            // pixels behind the centre along the axis, past the tail.
            if (phase == ShuttlePhase.TAKEOFF) {
                Point2D p = takeoffSmokepoints.pick();
                sx = p.getX();
                sy = p.getY();
                opacity *= 0.9 - 0.2 * altitude;
            } else {
                sx = -77;
                sy = 0;
            }
            // Transform according to orientation
            x = Shuttle.this.x + sx * Math.cos(direction) - sy * Math.sin(direction);
            y = Shuttle.this.y - sx * Math.sin(direction) - sy * Math.cos(direction);
            // Random tint of 0..69 added to every colour channel in draw().
            w = ThreadLocalRandom.current().nextInt(70);
        }

        public boolean disperse(double deltaT) {
            // At rate 1 a 16 ms tick gives delta = 1.12, so a cloud starting at alpha 40–60 lasts
            // about 31–49 ticks. Each radius grows by 0.5–1.5 times delta per tick.
            double delta = deltaT * panel.clock.getRate() * SMOKE_DISPERSION_RATE / 100;
            opacity -= delta;
            radiusX += delta * (Math.random() + 0.5);
            radiusY += delta * (Math.random() + 0.5);
            // cloud starts to move in a random direction
            ThreadLocalRandom rnd = ThreadLocalRandom.current();
            // Drift is per tick, not per millisecond, with a step of standard deviation 3 * rate
            // pixels on each axis.
            x += rnd.nextGaussian() * 3 * panel.clock.getRate();
            y += rnd.nextGaussian() * 3 * panel.clock.getRate();
            return opacity > MINIMUM_VISIBLE_OPACITY;
        }

        public void draw(Graphics2D g) {
            // Channels peak at 0xBA + 69 = 255, inside Color's range. Alpha is truncated to an
            // int.
            g.setColor(new Color(w + 0xB2, w + 0xB2, w + 0xBA, (int)opacity));
            g.fillOval((int)(x - radiusX), (int)(y - radiusY), (int)(radiusX * 2), (int)(radiusY * 2));
        }
    }

    /**
     * update() steps through these in declaration order from INITIAL to DISPERSE_SMOKETRAIL, and
     * restart() returns to INITIAL. DISABLED hides the body and makes isVisible() false.
     */
    private static enum ShuttlePhase {
        INITIAL,
        ENTERING,
        LANDING, LANDED,
        TAKEOFF, ACCELERATING, EXITING,
        DISPERSE_SMOKETRAIL,
        DISABLED,
    }

    /**
     * Train side of the hand-off: DOCKED while loading, LEFT if interrupted on the pad, reset to
     * INITIAL for each flight.
     */
    private static enum TrainDockingPhase { INITIAL, DOCKED, LEFT }
}
