package se.pelrabex.mt.ui.colors;

import java.awt.Color;

/** Colour helpers. */
public class UIColorTool {

    private UIColorTool() {
    }

    /** The colour's RGB as 6 lower-case hexadecimal digits, without '#'. */
    public static String hex(Color c) {
        return String.format("%06x", c.getRGB() & 0xFFFFFF);
    }
}
