package se.pelrabex.mt.tools.geom;

public class ShapeTools {

    /** A side of a shape, or the way something points. */
    public enum Direction {
        TOP, BOTTOM, LEFT, RIGHT
    }
}
