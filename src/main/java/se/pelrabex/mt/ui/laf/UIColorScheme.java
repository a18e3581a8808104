/*
 * Holds the program's fixed colours as shared constants, each built from a packed RGB int and
 * therefore fully opaque. They come in three groups: the main colour, general colours for
 * backgrounds, selection, text, grays and accents, and dashboard colours.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.Color;

/** The program's colours. */
public class UIColorScheme {

    public static final Color MAIN_COLOR_MEDIUM = new Color(0x2E6DA4);
    public static final Color PELRABEX_TAB_BACKGROUND = new Color(0xEEF1F4);
    public static final Color PELRABEX_BACKGROUND = new Color(0xFFFFFF);
    public static final Color PELRABEX_SELECTION = new Color(0xD6E6F5);
    public static final Color PELRABEX_TEXT_COLOR = new Color(0x333333);
    public static final Color PELRABEX_GRAY_LIGHT = new Color(0xE6E6E6);
    public static final Color PELRABEX_GRAY_MEDIUM = new Color(0xB3B3B3);
    public static final Color PELRABEX_GRAY_DARK = new Color(0x666666);
    public static final Color PELRABEX_ORANGE_LIGHT = new Color(0xFFB74D);
    public static final Color PELRABEX_RED = new Color(0xD32F2F);
    /**
     * The dashboard colours come in border and header pairs for three themes: turquoise, dark
     * turquoise and orange.
     */
    public static final Color DASHBOARD_TURQUOISE_BORDER = new Color(0x4DB6AC);
    public static final Color DASHBOARD_TURQUOISE_HEADER = new Color(0xB2DFDB);
    public static final Color DASHBOARD_DARK_TURQUOISE_BORDER = new Color(0x00796B);
    public static final Color DASHBOARD_DARK_TURQUOISE_HEADER = new Color(0x80CBC4);
    public static final Color DASHBOARD_ORANGE_BORDER = new Color(0xFB8C00);
    public static final Color DASHBOARD_ORANGE_HEADER = new Color(0xFFE0B2);
}
