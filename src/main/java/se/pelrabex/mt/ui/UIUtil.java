package se.pelrabex.mt.ui;

import java.awt.Component;
import java.awt.Point;

public class UIUtil {

    /** The mouse position in the component's coordinates, or null when the mouse is not over it. */
    public static Point getMousePosition(Component c) {
        return c.getMousePosition();
    }
}
