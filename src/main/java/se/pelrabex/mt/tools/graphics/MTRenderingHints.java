package se.pelrabex.mt.tools.graphics;

import java.awt.RenderingHints;
import java.util.Map;

/** Rendering hints for painting on the desktop. */
public class MTRenderingHints {

    private MTRenderingHints() {
    }

    /** Antialiasing on for shapes and text. */
    public static Map<RenderingHints.Key, Object> getDesktopRenderingHints() {
        return Map.of(
            RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON,
            RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }
}
