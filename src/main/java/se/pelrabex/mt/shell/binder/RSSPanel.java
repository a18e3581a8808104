/*
 * Shows an RSS feed as a transparent panel of hyperlink labels, one per item. load starts a
 * SwingWorker that downloads and parses the feed in the background into title and link pairs. Then
 * done, on the event dispatch thread, adds a label per pair, revalidates and runs the onLoaded
 * callback. Clicking a label asks the desktop to browse the item's link.
 */
package se.pelrabex.mt.shell.binder;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.jdesktop.swingx.VerticalLayout;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.pelrabex.mt.tools.XmlDocuments;
import se.pelrabex.mt.ui.UIHyperlinkLabel;

/** The item titles of an RSS feed as links that open the item in the browser. */
public class RSSPanel extends JPanel {

    private static final Logger LOG = Logger.getLogger(RSSPanel.class.getName());

    private final Runnable onLoaded;

    /** @param onLoaded runs on the event dispatch thread once the items show */
    public RSSPanel(Runnable onLoaded) {
        // Stacks the links vertically with a 4-pixel gap.
        super(new VerticalLayout(4));
        setOpaque(false);
        this.onLoaded = onLoaded;
    }

    /** Fetches the feed off the event dispatch thread; if that fails the panel stays empty. */
    public void load(URL feed) {
        new SwingWorker<List<String[]>, Void>() {

            @Override
            protected List<String[]> doInBackground() throws Exception {
                List<String[]> items = new ArrayList<>();
                try (InputStream in = feed.openStream()) {
                    // Takes every item element at any depth, in document order.
                    NodeList nodes = XmlDocuments.newDocumentBuilder().parse(in).getElementsByTagName("item");
                    for (int i = 0; i < nodes.getLength(); i++) {
                        Element item = (Element) nodes.item(i);
                        // Each pair is title, then link; a missing tag gives an empty string.
                        items.add(new String[] {text(item, "title"), text(item, "link")});
                    }
                }
                return items;
            }

            @Override
            protected void done() {
                try {
                    // get rethrows a failure of the background work as an ExecutionException, so
                    // no label is added and onLoaded does not run.
                    for (String[] item : get()) {
                        add(new UIHyperlinkLabel(new AbstractAction(item[0]) {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                try {
                                    // A malformed link fails in the URI constructor, or browse
                                    // fails, and either way it is only logged.
                                    Desktop.getDesktop().browse(new URI(item[1]));
                                } catch (Exception ex) {
                                    LOG.log(Level.WARNING, "Could not open " + item[1], ex);
                                }
                            }
                        }, null));
                    }
                    // Needed because the labels are added after the panel may already have been
                    // laid out.
                    revalidate();
                    onLoaded.run();
                } catch (InterruptedException | ExecutionException ex) {
                    // For an ExecutionException the cause is the error from the download or
                    // parsing.
                    LOG.info("Could not load the feed " + feed + ": " + ex.getCause());
                }
            }
        }.execute();
    }

    /**
     * The trimmed text of the first descendant with this tag, or an empty string when there is
     * none.
     */
    private static String text(Element item, String tag) {
        NodeList nodes = item.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }
}
