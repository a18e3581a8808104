/*
 * Serves icon: URLs without reading any resource. The connection parses a pixel size from the URL
 * path and returns a newly encoded, transparent square PNG of that size. createURLStreamHandler
 * answers only the icon protocol and returns null for the others, so the platform falls back to
 * its own handlers for them.
 */
package se.pelrabex.mt.tools;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;

import javax.imageio.ImageIO;

/**
 * Handles the {@code icon:} URLs process-wide (registered in META-INF/services): every icon is a blank
 * transparent PNG of the size the URL names, {@code icon:<set><size>/…} or {@code icon:model/<size>/…}
 * (t24, 24, model/24: 24 px; o16: 16; o48: 48; model/32: 32).
 */
public class IconURLStreamHandlerProvider extends URLStreamHandlerProvider {

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        return "icon".equals(protocol) ? new IconHandler() : null;
    }

    private static class IconHandler extends URLStreamHandler {

        @Override
        protected URLConnection openConnection(URL url) {
            return new URLConnection(url) {

                @Override
                public void connect() {
                    // There is nothing to open, because the bytes are produced in getInputStream.
                    connected = true;
                }

                @Override
                public String getContentType() {
                    return "image/png";
                }

                @Override
                public InputStream getInputStream() throws IOException {
                    // Only the digits of the size segment are kept. A segment with no digits makes
                    // parseInt throw NumberFormatException, a bare icon:model path has no second
                    // part and throws ArrayIndexOutOfBoundsException, and a size of 0 makes the
                    // BufferedImage constructor throw.
                    String[] parts = url.getPath().split("/");
                    String sizePart = parts[0].equals("model") ? parts[1] : parts[0];
                    int size = Integer.parseInt(sizePart.replaceAll("\\D", ""));
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    // A new image is encoded on every call; nothing is cached.
                    ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", png);
                    return new ByteArrayInputStream(png.toByteArray());
                }
            };
        }
    }
}
