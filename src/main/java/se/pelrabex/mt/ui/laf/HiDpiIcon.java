/*
 * Reads an image from a URL once, at construction, and paints it at its natural size. A null URL,
 * or a failed read (logged), leaves the image null, so the icon is 0×0 and paints nothing.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.Icon;

/** An icon read from a URL; with no URL, or an unreadable one, it is empty (0×0). */
public class HiDpiIcon implements Icon {

    private static final Logger LOG = Logger.getLogger(HiDpiIcon.class.getName());

    private final BufferedImage image;

    public HiDpiIcon(URL url) {
        image = url == null ? null : read(url);
    }

    private static BufferedImage read(URL url) {
        try {
            // ImageIO.read also returns null when no reader handles the format, which likewise
            // gives an empty icon.
            return ImageIO.read(url);
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Could not read the icon " + url, ex);
            return null;
        }
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (image != null) {
            g.drawImage(image, x, y, c);
        }
    }

    @Override
    public int getIconWidth() {
        return image == null ? 0 : image.getWidth();
    }

    @Override
    public int getIconHeight() {
        return image == null ? 0 : image.getHeight();
    }
}
