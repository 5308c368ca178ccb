package train.view;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GridLayout;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

import train.model.ThreadManagedResource;

import util.ui.ColorUtil;

/**
 * Panel to display status information about currently running routes.
 */
class StatusPanel extends JPanel implements KeyListener
{
    /**
     * Represents the visual state of a {@link StatusPanel.Label}.
     */
    private enum LabelState
    {
        /**
         * The route is currently running.
         */
        RUNNING(UI_ACCENT_COLOR, Color.BLACK),

        /**
         * The mouse is hovering over the route and the SHIFT key is
         * being pressed.
         */
        HOVERING(LU_GREEN, Color.BLACK),

        /**
         * The route has terminated.
         */
        TERMINATED(new Color(220, 220, 220), Color.DARK_GRAY),

        /**
         * The route encountered an exception.
         */
        ERROR(Color.RED, Color.WHITE);

        /**
         * Background color of text.
         */
        public final Color background;

        /**
         * Foreground color of text.
         */
        public final Color foreground;

        /**
         * Creates a new {@code LabelState} with the given background
         * and foreground colors.
         *
         * @param background
         *      the background color
         *
         * @param foreground
         *      the foreground color
         */
        private LabelState(Color background, Color foreground)
        {
            this.background = background;
            this.foreground = foreground;
        }
    }

    /**
     * Represents the status of a currently running route.
     */
    public class Label extends JLabel implements Comparable<Label>
    {
        /**
         * The route this label represents.
         */
        private final ThreadManagedResource route;

        /**
         * Load indicator that accompanies this label in the {@link
         * StatusPanel#loadPanel}.
         */
        private final LoadIndicator loadIndicator = new LoadIndicator();

        /**
         * The current state of this label.
         *
         * @see StatusPanel.LabelState
         */
        private LabelState state;

        /**
         * Each label shows a scaled route dot as its icon and starts in the RUNNING state. The
         * load indicator is created with the label, and addChild places both at the same index in
         * their two panels.
         */
        public Label(ViewRoute route)
        {
            super("", JLabel.LEFT);

            setIcon(new Icon() {
                    public void paintIcon(Component c, Graphics g, int x, int y)
                    {
                        // The icon paints on a copy of the graphics, so the translate, scale,
                        // stroke and the hints set by ViewSegment.render do not leak into the
                        // label's own text painting. The copy is disposed at the end.
                        Graphics2D g2 = (Graphics2D)g.create();

                        g2.translate(x + ROUTE_ICON_INDENT, y);
                        g2.scale(ROUTE_ICON_SCALE, ROUTE_ICON_SCALE);

                        // A terminated route passes null, so render draws the grey inactive dot
                        // instead of the route's gradient.
                        ViewSegment.render(g2,
                                           (state == LabelState.TERMINATED
                                            ? null
                                            : route.color));

                        if (state == LabelState.HOVERING) {
                            g2.setStroke(LABEL_CROSSOUT_STROKE);
                            g2.setColor(Color.DARK_GRAY);
                            // These coordinates are in unscaled segment units. TOTAL_SIZE is
                            // 2*(7+3) = 20, so the cross runs from (1,1) to (19,19) before the 0.7
                            // scale.
                            int end = ViewSegment.TOTAL_SIZE - 1;
                            g2.drawLine(1, 1, end, end);
                            g2.drawLine(1, end, end, 1);
                        }

                        g2.dispose();
                    }
                    public int getIconWidth()
                    {
                        // The width includes the indent so the text starts after a gap. With a
                        // draw height of 14 and an indent of 14/3 = 4, the icon is 18 wide and 14
                        // high.
                        return ROUTE_ICON_DRAW_HEIGHT + ROUTE_ICON_INDENT;
                    }
                    public int getIconHeight()
                    {
                        return ROUTE_ICON_DRAW_HEIGHT;
                    }
                });

            this.route = route;
            // Thread load values for this route are fed into the load indicator beside the label.
            route.addSwingListener(route::getThreadLoad, loadIndicator::setLoad);

            addMouseListener(new MouseInputAdapter() {
                    public void mouseClicked(MouseEvent e)
                    {
                        // The owner thread can be null. An interrupt is sent only on a SHIFT-click
                        // while a thread owns the route.
                        Thread ownerThread = route.ownerThread();
                        if (e.isShiftDown() && ownerThread != null) {
                            ownerThread.interrupt();
                        }
                    }

                    public void mouseEntered(MouseEvent e)
                    {
                        // The hovered label is recorded even when SHIFT is not down on entry, so
                        // later key events can still switch the hover on.
                        currentHoveringLabel = Label.this;
                        updateHoverStatus(e);
                    }

                    public void mouseExited(MouseEvent e)
                    {
                        // The field is cleared only if it still points here, because another
                        // label's mouseEntered may already have replaced it.
                        if (currentHoveringLabel == Label.this) {
                            currentHoveringLabel = null;
                        }
                        // This has no effect unless the label is HOVERING, so TERMINATED and ERROR
                        // labels keep their look.
                        setHover(false);
                    }
                });

            // The state field starts as null, so the ERROR guard passes and the load indicator is
            // synced as well.
            setState(LabelState.RUNNING);
            setOpaque(true);
            setFont(LABEL_FONT);
        }

        /**
         * Sets the state of this label.
         *
         * <p>
         * A {@code LabelState.ERROR} is permanent and cannot be
         * changed; this method will have no effect if the current
         * state is {@code LabelState.ERROR}.
         * </p>
         *
         * @param state
         *      the desired state of this {@code Label}
         *
         * @see StatusPanel.LabelState
         */
        public void setState(LabelState state)
        {
            // ERROR is sticky. The TERMINATED state posted later by the watcher thread is ignored
            // for a failed route, and the indicator keeps its error colors.
            if (this.state != LabelState.ERROR) {
                this.state = state;
                setBackground(state.background);
                setForeground(state.foreground);
                loadIndicator.setState(state);
            }
        }

        /**
         * Transitions this label between the {@code RUNNING} and
         * {@code HOVERING} states.
         *
         * @param hover
         *      whether the label should be shown as hovered
         *
         * @see StatusPanel.LabelState
         */
        public void setHover(boolean hover)
        {
            // Only RUNNING and HOVERING swap, so terminated or failed labels never show the
            // INTERRUPT text or the cross.
            if (state == LabelState.RUNNING && hover) {
                setState(LabelState.HOVERING);
            }
            else if (state == LabelState.HOVERING && !hover) {
                setState(LabelState.RUNNING);
            }
        }

        /**
         * Returns a string describing the current state of this label.
         */
        @Override
        public String getText()
        {
            // The displayed text depends on the state. compareTo uses this text too, so hovered
            // and terminated labels sort as "INTERRUPT" and "TERMINATED".
            if (state == LabelState.HOVERING) {
                return "INTERRUPT";
            }
            else if (state == LabelState.TERMINATED) {
                return "TERMINATED";
            }
            else {
                return super.getText();
            }
        }

        /**
         * Compares this {@code Label} against another {@code Label}
         * with respect to its text but in a more intuitive ordering
         * than the default {@code String} comparator.
         *
         * @param other
         *      the other {@code Label}
         */
        public int compareTo(Label other)
        {
            // For example, "Route 9" against "Route 10" shares the prefix "Route " and leaves "9"
            // and "10". That gives 9 - 10 < 0, so 9 sorts before 10, where plain string order
            // would put "10" first.
            String s = getText();
            String t = other.getText();

            // Find how much of 's' and 't' are the same:
            int samePrefix = 0;
            while (samePrefix < s.length() && samePrefix < t.length()) {
                if (s.charAt(samePrefix) != t.charAt(samePrefix)) {
                    break;
                }
                samePrefix++;
            }

            // Check if the rests of 's' and 't' are numerical:
            String sNum = s.substring(samePrefix);
            String tNum = t.substring(samePrefix);

            // If either remainder is empty or not an int, including digits beyond int range,
            // parseInt throws and the order falls back to text. This happens, for instance, when
            // one text is a prefix of the other.
            try {
                int sInt = Integer.parseInt(sNum);
                int tInt = Integer.parseInt(tNum);
                return sInt - tInt;
            }
            catch (NumberFormatException e) { }

            // The fallback order ignores case, so texts that differ only in case compare as equal.
            return s.compareToIgnoreCase(t);
        }

        /**
         * The SHIFT state is stored panel-wide because currentlyHoveredRoute reads it for the
         * track view.
         */
        private void updateHoverStatus(InputEvent e)
        {
            shiftPressed = e.isShiftDown();
            setHover(shiftPressed);
        }
    }

    /**
     * LU green.
     */
    public static final Color LU_GREEN = new Color(0xad, 0xca, 0xb8);

    /**
     * Accent color of the UI.
     */
    public static final Color UI_ACCENT_COLOR =
        ColorUtil.interpolateColor(0.5, LU_GREEN, Color.WHITE);

    /**
     * Load indicator background.
     */
    public static final Color LOAD_BAR_BACKGROUND =
        ColorUtil.interpolateColor(0.8, LU_GREEN, Color.WHITE);

    /**
     * Shrink factor of route icons.
     */
    private final static double ROUTE_ICON_SCALE = 0.7;

    /**
     * Draw height of route icons.
     */
    private final static int ROUTE_ICON_DRAW_HEIGHT =
        (int)Math.ceil(ViewSegment.TOTAL_SIZE * ROUTE_ICON_SCALE);

    /**
     * Draw width of route icon indents (to the right of the icon).
     */
    private final static int ROUTE_ICON_INDENT = ROUTE_ICON_DRAW_HEIGHT/3;

    /**
     * Label font.
     */
    private static final Font LABEL_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 12);

    /**
     * Stroke used to cross out the route icon while hovering.
     *
     * @see StatusPanel.LabelState
     */
    private static final Stroke LABEL_CROSSOUT_STROKE =
        new BasicStroke(2.142857F,
                        BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);

    /**
     * Padding in the load indicator.
     */
    private static final int LOAD_BAR_PADDING = 1;

    /**
     * Panel containing labels.
     */
    private final JPanel labelPanel = new JPanel(new GridLayout(0, 1, 0, 1));

    /**
     * Panel containing load indicators for each label.
     * Components in {@link #labelPanel} correspond directly to the components
     * in this panel.
     */
    private final JPanel loadPanel = new JPanel(new GridLayout(0, 1, 0, 1));

    /**
     * Label currently being hovered over, if any.
     *
     * <p>
     * Hovering over a label with the mouse has no effect on
     * the underlying route unless the SHIFT key is being pressed.
     * </p>
     */
    private Label currentHoveringLabel = null;

    /**
     * This holds the SHIFT state last seen by a hovered label. It is not reset on mouse exit, but
     * currentlyHoveredRoute ignores it while no label is hovered.
     */
    private boolean shiftPressed = false;

    /**
     * Load indicator for route {@link StatusPanel.Label Label}s.
     *
     * <p>
     * The color of this load indicator is decided by the {@link
     * StatusPanel.LabelState label's state}.
     * </p>
     */
    private static class LoadIndicator extends JPanel
    {
        /**
         * The matte border covers the top, bottom and right sides with no left edge, so the
         * indicator joins its label.
         */
        public LoadIndicator()
        {
            setBackground(LOAD_BAR_BACKGROUND);
            setOpaque(true);
            setBorder(BorderFactory.createMatteBorder(1, 0, 1, 1, UI_ACCENT_COLOR));
        }

        /**
         * Moves the load indicator bar to the height corresponding
         * to the given load fraction &lambda;, where 0&le;&lambda;&le;1.
         */
        public void setLoad(double loadFraction)
        {
            // On high-dpi displays, getBounds().height doesn't match
            // the actual painted height; have to use the transform to
            // make this calculation:
            if (screenTransform == null) {
                // The configuration can be null before the indicator is displayed. Load values
                // that arrive then are dropped. Once found, the transform is cached and not read
                // again.
                GraphicsConfiguration gc = getGraphicsConfiguration();
                if (gc != null) {
                    screenTransform = gc.getDefaultTransform();
                }
            }

            if (screenTransform != null) {
                // The bar height is in device pixels. For example, a height of 30, a scale of 2.0
                // and a load of 0.5 give round(0.5*2*(30-2-1)) = 27.
                int newBarHeight =
                    (int)Math.round(loadFraction * screenTransform.getScaleY()
                                    * (getHeight() - 2*LOAD_BAR_PADDING - 1));
                // A repaint is requested only when the pixel height actually changes.
                if (newBarHeight != barHeight) {
                    barHeight = newBarHeight;
                    repaint();
                }
            }
        }

        @Override
        protected void paintComponent(Graphics g)
        {
            super.paintComponent(g);

            if (screenTransform != null) {
                Graphics2D g2 = (Graphics2D)g.create();

                // Antialiasing is off so the bar edges fall on whole pixels.
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);

                int w = getWidth();
                // The origin moves to the bottom inner edge. The negative y scale makes the bar
                // grow upward and converts device pixels back to user units: 27 device pixels at
                // scale 2 become 13.5 units.
                g2.translate(LOAD_BAR_PADDING, getHeight() - 2*LOAD_BAR_PADDING);
                g2.scale(1, -1/screenTransform.getScaleY());

                g2.setPaint(FOREGROUND);
                g2.fillRect(0, 0, w - 2*LOAD_BAR_PADDING - 1, barHeight);
                g2.dispose();
            }
        }

        /**
         * Paint for the load indicator &ldquo;fill&rdquo;.
         */
        private static final Paint FOREGROUND =
            ColorUtil.interpolateColor(0.6, Color.YELLOW, Color.RED);

        /**
         * Transform of the current graphics config, to ensure the
         * load indicator is rendered correctly at high-DPI.
         */
        private AffineTransform screenTransform = null;

        /**
         * Pixel height of the load indicator &ldquo;fill&rdquo;.
         */
        private int barHeight = 0;

        /**
         * Sets the aesthetic state of this load indicator (a
         * {@code LoadIndicator} only has a limited idea of what is
         * happening in the real world, so this state is externally
         * refreshed by the corresponding {@link StatusPanel.Label}).
         */
        private void setState(LabelState state)
        {
            // Only the terminal states change the indicator. It drops its border and takes the
            // label's background, while RUNNING and HOVERING leave it as it is.
            switch (state) {
            case TERMINATED:
            case ERROR:
                setBorder(null);
                setBackground(state.background);
                break;
            default:
                break;
            }
        }
    }

    public StatusPanel()
    {
        // Labels fill the centre and their load indicators form a column on the east side.
        super(new BorderLayout());

        add(labelPanel, BorderLayout.CENTER);
        add(loadPanel, BorderLayout.EAST);

        setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.WHITE));
    }

    /**
     * Adds a route to the entries panel.
     * The given route is placed in sorted order.
     *
     * @param route
     *      the route to add
     */
    private void addChild(ViewRoute route)
    {
        // Both panels are kept index-aligned. An existing entry for the same label is removed
        // first, so calling this again moves the label to its current sorted place.
        Label label = route.getLabel();

        for (int i = 0; i < labelPanel.getComponentCount(); ++i) {
            Component c = labelPanel.getComponent(i);
            if (c instanceof Label) {
                Label thisLabel = (Label)c;
                if (thisLabel == label) {
                    // The same index is removed from both panels, and the index is stepped back to
                    // recheck the shifted component.
                    labelPanel.remove(i);
                    loadPanel.remove(i);
                    --i;
                }
                else if (thisLabel.compareTo(label) > 0) {
                    // The label goes before the first label that sorts after it, so equal labels
                    // keep insertion order.
                    labelPanel.add(label, i);
                    loadPanel.add(label.loadIndicator, i);
                    return;
                }
            }
        }
        // No larger label was found, so the entry goes at the end of both panels.
        labelPanel.add(label);
        loadPanel.add(label.loadIndicator);
    }

    /**
     * Updates the display of the status panel to manage the
     * given {@code Thread}'s sequence of segments.
     *
     * <p>
     * This method kicks off an independent &ldquo;watcher&rdquo;
     * thread, which notifies the Swing event thread when the given
     * thread terminates.
     * </p>
     */
    public void updateEntry(ViewRoute route, Thread thread)
    {
        // A label left TERMINATED by an earlier thread runs again, and sorts by its name.
        if (route.getLabel().state == LabelState.TERMINATED) {
            route.getLabel().setState(LabelState.RUNNING);
        }
        addChild(route);
        revalidate();
        repaint();

        // Kick off a watcher thread that alerts the GUI
        // when this thread terminates:
        new Thread(() -> {
                try {
                    // join blocks only this watcher thread. The state change is posted with
                    // invokeLater because Swing components are updated on the event thread.
                    thread.join();
                    SwingUtilities.invokeLater(() -> {
                            route.getLabel().setState(LabelState.TERMINATED);
                        });
                }
                catch (InterruptedException e) {
                    // An interrupt of the watcher becomes an Error and ends up in the default
                    // uncaught-exception handler.
                    throw new Error(e);
                }
            }, "joiner-" + thread.getName()).start();
    }

    /**
     * Indicates on the panel that the given {@code Thread} has
     * thrown an uncaught exception.
     */
    public void indicateThreadFailed(Thread t)
    {
        // A label is matched by identity of its route's current owner thread. A route without an
        // owner thread never matches.
        for (Component c : labelPanel.getComponents()) {
            if (c instanceof Label) {
                Label l = (Label)c;
                if (l.route.ownerThread() == t) {
                    l.setState(LabelState.ERROR);
                }
            }
        }
    }

    /**
     * If the appropriate keys are pressed, returns the hovered route.
     *
     * @return
     *      the currently queried route, or null if no route should be queried
     */
    public ThreadManagedResource currentlyHoveredRoute()
    {
        // Both a hovered label and a held SHIFT are needed, so plain mouse-over shows nothing on
        // the track.
        return currentHoveringLabel != null && shiftPressed
            ? currentHoveringLabel.route
            : null;
    }

    /**
     * Key events only matter while a label is hovered. They re-read the SHIFT modifier so pressing
     * or releasing it toggles the hover in place.
     */
    public void keyPressed(KeyEvent e)
    {
        if (currentHoveringLabel != null) {
            currentHoveringLabel.updateHoverStatus(e);
        }
    }

    public void keyReleased(KeyEvent e)
    {
        if (currentHoveringLabel != null) {
            currentHoveringLabel.updateHoverStatus(e);
        }
    }

    public void keyTyped(KeyEvent e) { }
}
