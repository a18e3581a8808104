/*
 * Base class for start-page components: it paints a white background, and subclasses supply a
 * title and an icon. Subclasses can override empty hooks for repository renames, repository
 * removals and disposal. Shared helpers build a header with the logo, the major.minor version and
 * the logged-in user's name. Another helper fills a container with RSS feed columns, which are
 * built on a SwingWorker and attached on the event thread once it finishes. The language bundle is
 * loaded once for the class and shared by every subclass for its display strings.
 */
package galvovan.repository.manager;

import galvovan.Application;
import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.mt.auth.MTAuth;
import se.pelrabex.mt.shell.binder.RSSPanel;
import se.pelrabex.mt.tools.Version;
import se.pelrabex.mt.ui.UIColumnPanel;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

abstract public class AbstractStartPage extends JComponent {

    protected static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * Horizontal padding in pixels; createTopPanel uses it for its right edge, and subclasses
     * reuse it so their edges line up with the header.
     */
    protected static final int LEFT_RIGHT_INSET = 40;

    abstract String getTitle();
    
    abstract Icon getIcon();

    /**
     * Empty by default, so only pages that show repository names need to override this and the
     * following two hooks.
     */
    void repositoryRenamed(Server source, String oldName, String newName) {
    }

    void repositoryRemoved(Server source, String name) {
    }

    void dispose() {
    }
    
    /**
     * Fills the whole bounds white before the children paint, so the children that call
     * setOpaque(false) show this white through.
     */
    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    /**
     * Resolves a 24-pixel icon through the "icon:" URL scheme, for example "icon:t24/book2.png". A
     * MalformedURLException, which includes an unregistered protocol, returns null, so callers
     * must accept an icon-less result.
     */
    protected static Icon getIcon(String name) {
        try {
            return new HiDpiIcon(new URL("icon:t24/" + name));
        } catch (MalformedURLException ex) {
            return null;
        }
    }

    /**
     * Lays the logo out on top, with the version and user labels stacked beneath it. The whole
     * panel is transparent, so the white painted by paintComponent shows behind it.
     */
    protected JPanel createTopPanel(String logoName) {
        JPanel logoPanel = new JPanel(new BorderLayout());
        Icon logo = new HiDpiIcon(getClass().getResource(logoName));

        logoPanel.setOpaque(false);
        JLabel logoLabel = new JLabel(logo);

        logoLabel.setHorizontalAlignment(JLabel.LEFT);
        logoPanel.add(logoLabel, BorderLayout.CENTER);

        JPanel versionUserPanel = new JPanel(new VerticalLayout());
        versionUserPanel.setOpaque(false);
        Version v = Application.getVersion();
        // Only the major and minor parts are shown, so major 3 and minor 7 give the label "Version
        // 3.7", whatever the other parts are.
        String version = v.getMajor() + "." + v.getMinor();

        JLabel versionLabel = new JLabel("Version "+version);
        versionLabel.setFont(versionLabel.getFont().deriveFont(16f));
        versionLabel.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));

        // The name is read once, when the panel is built, so the label does not follow later
        // changes to the identity.
        UserIdentity user = MTAuth.getUserIdentity();
        String loggedInString = user.getFirstName() + " " + user.getLastName();
        JLabel userLabel = new JLabel(loggedInString);
        userLabel.setFont(userLabel.getFont().deriveFont(16f));
        versionUserPanel.add(versionLabel);
        versionUserPanel.add(userLabel);

        JPanel panel = new JPanel(new BorderLayout());
        // The border is 16 px at the top, 56 px on the left, none at the bottom and
        // LEFT_RIGHT_INSET (40 px) on the right.
        panel.setBorder(BorderFactory.createEmptyBorder(16, 56, 0, LEFT_RIGHT_INSET));
        panel.add(logoPanel, BorderLayout.NORTH);
        panel.add(versionUserPanel, BorderLayout.CENTER);
        panel.setOpaque(false);
        return panel;
    }

    /**
     * Builds the list of feeds in the background, then creates the panels in done(), which runs on
     * the event thread. The container gets exactly one grid panel holding every feed; revalidate()
     * is needed because that panel arrives after the container has been laid out.
     */
    protected void loadRSSPanels(final JPanel container) {

        new SwingWorker<List<Entry<String, String>>, Void>() {

            @Override
            protected List<Map.Entry<String, String>> doInBackground() throws Exception {
                List<Entry<String, String>> feeds = new ArrayList<>();
                // Each entry pairs a column title (the key) with a feed URL (the value), both
                // looked up in the language bundle, so there is currently one feed.
                feeds.add(new AbstractMap.SimpleEntry(langBundle.getString("StartPage.news"), langBundle.getString("StartPage.rss")));
                return feeds;
            }

            @Override
            protected void done() {
                try {
                    // The grid has one row per feed, so one entry gives GridLayout(1, 1). get()
                    // does not block here because done() runs only after doInBackground has
                    // finished.
                    JPanel feedsPanel = new JPanel(new GridLayout(get().size(), 1));
                    feedsPanel.setOpaque(false);
                    for (Entry<String, String> entry : get()) {
                        feedsPanel.add(new RSSUIColumnPanel(entry.getKey(), entry.getValue()));
                    }
                    container.add(feedsPanel);
                    container.revalidate();
                } catch (InterruptedException | ExecutionException ex) {
                    // When the background step fails, the warning is logged and nothing is added
                    // to the container.
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                }
            }
        }.execute();
    }

    /**
     * A titled column whose content is a single RSS panel that fills it through BorderLayout.
     */
    protected static class RSSUIColumnPanel extends UIColumnPanel {

        public RSSUIColumnPanel(String title, String feed) {
            super(title);

            content.setLayout(new BorderLayout());
            // The callback given to the RSS panel moves this column's vertical scroll bar back to
            // the top.
            RSSPanel rss = new RSSPanel(() -> getScrollPane().getVerticalScrollBar().setValue(0));
            addContent(rss);
            try {
                // A malformed feed URL is ignored, which leaves the column with an unloaded RSS
                // panel and no error shown.
                rss.load(new URL(feed));
            } catch (MalformedURLException ex) {
            }
        }

    }
}
