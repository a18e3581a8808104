package se.pelrabex.mt.ui;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.CompletableFuture;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class UISwingUtils {

    public static GraphicsDevice defaultScreen() {
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
    }

    /** The screen the component is on, else the default one. */
    public static GraphicsDevice getScreen(Component c) {
        GraphicsConfiguration configuration = c == null ? null : c.getGraphicsConfiguration();
        return configuration == null ? defaultScreen() : configuration.getDevice();
    }

    /** Centers the window on the screen; the future is complete once it is placed. */
    public static CompletableFuture<Void> centerOnScreen(Window w, GraphicsDevice screen) {
        Rectangle bounds = screen.getDefaultConfiguration().getBounds();
        w.setLocation(bounds.x + (bounds.width - w.getWidth()) / 2, bounds.y + (bounds.height - w.getHeight()) / 2);
        return CompletableFuture.completedFuture(null);
    }

    public static boolean isMaximized(Frame f) {
        return (f.getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH;
    }

    public static void setMaximized(Frame f, boolean maximized) {
        int state = f.getExtendedState();
        f.setExtendedState(maximized ? state | Frame.MAXIMIZED_BOTH : state & ~Frame.MAXIMIZED_BOTH);
    }

    /**
     * Lets the user choose a file or folder in an open dialog.
     *
     * @param fileSelectionMode JFileChooser.FILES_ONLY, DIRECTORIES_ONLY or FILES_AND_DIRECTORIES
     * @param startDir the folder shown first; null for the default
     * @return the chosen file, null if cancelled
     */
    public static File selectFile(Component parent, int fileSelectionMode, File startDir, String title, String approveButtonText,
            String filterDescription, String[] extensions) {
        JFileChooser chooser = new JFileChooser(startDir);
        chooser.setFileSelectionMode(fileSelectionMode);
        chooser.setDialogTitle(title);
        chooser.setFileFilter(new FileNameExtensionFilter(filterDescription, extensions));
        return chooser.showDialog(parent, approveButtonText) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }
}
