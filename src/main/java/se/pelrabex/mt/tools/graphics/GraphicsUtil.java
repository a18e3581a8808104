package se.pelrabex.mt.tools.graphics;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

public class GraphicsUtil {

    /** The image at the URL, fully loaded. */
    public static Image getLoadedImage(URL url) {
        return new ImageIcon(url).getImage();
    }
}
