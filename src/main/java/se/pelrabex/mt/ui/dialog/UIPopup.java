package se.pelrabex.mt.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A borderless dialog shown next to a component, its invoker, with an arrow on the preferred side pointing
 * towards it (no arrow until a direction is set). What is added to the popup goes above its OK and Cancel
 * buttons. OK runs {@link #onConfirm()} and hides the popup, unless {@link #isInputValid()} is false;
 * Cancel runs {@link #onCancel()} and hides it; hiding it any other way runs {@link #onHide()}.
 */
public abstract class UIPopup extends JDialog {

    private final JPanel content = new JPanel(new BorderLayout());
    private final JPanel frame = new JPanel(new BorderLayout());
    private final Arrow arrow = new Arrow();
    /** Whether OK or Cancel hid the popup: then onHide() does not run (callers read their input after onConfirm()). */
    private boolean answered;

    /**
     * @param modal whether the popup blocks input to the other windows while it shows
     * @param showButtons whether it shows the OK and Cancel buttons
     */
    public UIPopup(boolean modal, boolean showButtons) {
        // With a null owner, Swing gives the dialog a shared hidden frame as its owner.
        this(null, modal, showButtons, false);
    }

    /**
     * @param modal whether the popup blocks input to the other windows while it shows
     * @param showButtons whether it shows the OK and Cancel buttons
     * @param hideOnClick a message popup: a click anywhere on it cancels it
     */
    public UIPopup(boolean modal, boolean showButtons, boolean hideOnClick) {
        this(null, modal, showButtons, hideOnClick);
    }

    /**
     * @param owner the window the popup belongs to
     * @param modal whether the popup blocks input to the other windows while it shows
     * @param showButtons whether it shows the OK and Cancel buttons
     */
    public UIPopup(Window owner, boolean modal, boolean showButtons) {
        this(owner, modal, showButtons, false);
    }

    private UIPopup(Window owner, boolean modal, boolean showButtons, boolean hideOnClick) {
        // APPLICATION_MODAL blocks every other window of the program, not only the owner.
        super(owner, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
        // Must be set before the dialog is first made displayable; Swing refuses to change it
        // after that.
        setUndecorated(true);

        JPanel body = new JPanel(new BorderLayout());
        // The border goes round the content and the buttons only, so the arrow stays outside it.
        body.setBorder(BorderFactory.createLineBorder(UIColorScheme.PELRABEX_GRAY_DARK));
        body.add(content, BorderLayout.CENTER);
        if (showButtons) {
            // The labels come from the look and feel, so they follow its locale.
            JButton confirm = new JButton(UIManager.getString("OptionPane.okButtonText"));
            confirm.addActionListener(e -> confirm());
            JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
            cancel.addActionListener(e -> cancel());
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttons.add(confirm);
            buttons.add(cancel);
            body.add(buttons, BorderLayout.SOUTH);
        }
        frame.add(body, BorderLayout.CENTER);
        // frame holds the body and the arrow. Because getContentPane() returns content, add() and
        // setLayout() on the popup go into content instead.
        setContentPane(frame);

        if (hideOnClick) {
            // The visible glass pane lies over the whole popup and takes every press, so a click
            // on the content cancels the popup as well.
            getGlassPane().addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    cancel();
                }
            });
            getGlassPane().setVisible(true);
        }
        // hierarchy events come at once, also from dispose()
        addHierarchyListener(e -> {
            // Reacts only when the popup stops showing. Once OK or Cancel has answered, onHide()
            // is left out.
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && !isShowing() && !answered) {
                onHide();
            }
        });
    }

    /** The panel for the popup's content; the buttons and the arrow are outside it. */
    @Override
    public Container getContentPane() {
        // JDialog forwards add() and setLayout() to this method, which is how a subclass's
        // components end up above the buttons.
        return content;
    }

    protected abstract void onConfirm();

    protected abstract void onCancel();

    protected abstract void onHide();

    /** Packs twice: a wrapping text area knows its height only once it is laid out at its width. */
    @Override
    public void pack() {
        super.pack();
        super.pack();
    }

    /** While false, OK does nothing. */
    protected boolean isInputValid() {
        return true;
    }

    private void confirm() {
        // Invalid input keeps the popup open, and answered stays false.
        if (isInputValid()) {
            // Set before dispose(), whose hierarchy event would otherwise run onHide() as well.
            answered = true;
            onConfirm();
            dispose();
        }
    }

    private void cancel() {
        // Set before dispose() for the same reason as in confirm().
        answered = true;
        onCancel();
        dispose();
    }

    /** The side of the popup on which the arrow points towards the invoker; null for no arrow. */
    public void setPreferredArrowDirection(ShapeTools.Direction direction) {
        // Removing a component that is not a child does nothing, so the arrow can safely be moved
        // from one side to another.
        frame.remove(arrow);
        arrow.direction = direction;
        if (direction != null) {
            // This switch compiles only while it covers every Direction.
            frame.add(arrow, switch (direction) {
                case TOP -> BorderLayout.NORTH;
                case BOTTOM -> BorderLayout.SOUTH;
                case LEFT -> BorderLayout.WEST;
                case RIGHT -> BorderLayout.EAST;
            });
        } else if (getShape() != null) { // no longer cut around an arrow
            setShape(null);
        }
    }

    /** Shows the popup with its top left corner at (x, y) in the invoker's coordinates, at its current size. */
    public void show(Component invoker, int x, int y) {
        show(invoker, x, y, false);
    }

    /**
     * Shows the popup with its top left corner at (x, y) in the invoker's coordinates.
     * @param pack whether to size the popup to its content first
     */
    public void show(Component invoker, int x, int y, boolean pack) {
        // Cleared so that hiding this showing in any other way runs onHide() again.
        answered = false;
        if (pack) {
            pack();
        }
        // Lays out first, so the arrow has its real size before its offset is worked out.
        validate();
        // The invoker has to be showing, since getLocationOnScreen fails otherwise.
        Point location = invoker.getLocationOnScreen();
        location.translate(x, y);
        setLocation(location);
        if (arrow.direction != null) {
            Point invokerCenter = invoker.getLocationOnScreen();
            invokerCenter.translate(invoker.getWidth() / 2, invoker.getHeight() / 2);
            // In the arrow's coordinates, the invoker's centre gives the tip's position along the
            // strip.
            SwingUtilities.convertPointFromScreen(invokerCenter, arrow);
            boolean horizontalEdge = arrow.direction == ShapeTools.Direction.TOP || arrow.direction == ShapeTools.Direction.BOTTOM;
            int length = horizontalEdge ? arrow.getWidth() : arrow.getHeight();
            int offset = horizontalEdge ? invokerCenter.x : invokerCenter.y;
            // Keeps the triangle, which is 2 * SIZE wide, inside the strip. With a length of 200,
            // a centre at 5 gives 10 and a centre at 250 gives 190. Below a length of 20 the
            // offset is always SIZE.
            arrow.offset = Math.max(Arrow.SIZE, Math.min(length - Arrow.SIZE, offset));
            // The shape is set before the window shows.
            cutAroundArrow();
        }
        setVisible(true);
    }

    /** Where the window may be shaped, leaves out the arrow's strip but for the arrow itself. */
    private void cutAroundArrow() {
        GraphicsDevice screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        // Without per-pixel transparency the window stays rectangular, and the strip around the
        // triangle shows its background.
        if (screen.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSPARENT)) {
            Point strip = SwingUtilities.convertPoint(arrow, 0, 0, this);
            Polygon triangle = arrow.triangle();
            triangle.translate(strip.x, strip.y);
            // The whole window, minus the arrow's strip, plus the triangle.
            Area shape = new Area(new Rectangle(0, 0, getWidth(), getHeight()));
            shape.subtract(new Area(new Rectangle(strip.x, strip.y, arrow.getWidth(), arrow.getHeight())));
            shape.add(new Area(triangle));
            setShape(shape);
        }
    }

    /** A strip along one side of the popup with a triangle whose tip is at offset along it. */
    private static class Arrow extends JComponent {

        /**
         * This is the thickness of the strip and half the triangle's base.
         */
        static final int SIZE = 10;

        private ShapeTools.Direction direction;
        private int offset = SIZE;

        Arrow() {
            // BorderLayout stretches the strip along its side, so only the thickness matters.
            setPreferredSize(new Dimension(SIZE, SIZE));
        }

        /**
         * Only called while a direction is set. The arrow is in the frame only then, and a switch
         * on null throws.
         */
        Polygon triangle() {
            int[] along = {offset - SIZE, offset, offset + SIZE};
            return switch (direction) {
                // The tip sits on the outer edge and the base on the edge next to the body. For
                // example, TOP has its tip at y 0 and its base at y SIZE.
                case TOP -> new Polygon(along, new int[]{SIZE, 0, SIZE}, 3);
                case BOTTOM -> new Polygon(along, new int[]{0, SIZE, 0}, 3);
                case LEFT -> new Polygon(new int[]{SIZE, 0, SIZE}, along, 3);
                case RIGHT -> new Polygon(new int[]{0, SIZE, 0}, along, 3);
            };
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Uses the border's colour, so the arrow joins the border.
            g.setColor(UIColorScheme.PELRABEX_GRAY_DARK);
            g.fillPolygon(triangle());
        }
    }
}
