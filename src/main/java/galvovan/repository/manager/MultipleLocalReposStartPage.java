/*
 * Start page for managing local and server repositories. It shows the shared header, then a
 * two-column area inside a scroll pane: the left column holds a list of recently opened
 * repositories above a help-and-support column, and the right column receives the RSS feeds once
 * they load. The inner panel listens to the store for opened repositories, keeps at most three
 * entries with the newest first, and reads its initial list from application properties in the
 * background. Rename, removal and dispose calls on the page are forwarded to it; dispose
 * unregisters its store listener and writes the list back to the properties.
 */
package galvovan.repository.manager;

import galvovan.AppDocuments;
import galvovan.ApplicationProperties;
import galvovan.ShortcutsDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.mt.gui.SupportDialog;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIColumnPanel;
import se.pelrabex.mt.ui.UIUtil;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class MultipleLocalReposStartPage extends AbstractStartPage {

    private final RepositoryManager manager;
    private RecentRepositoriesPanel recentRepositories;

    public MultipleLocalReposStartPage(RepositoryManager manager) {
        this.manager = manager;
        
        setLayout(new BorderLayout());
        JPanel pnl = new JPanel(new BorderLayout());
        pnl.setBackground(Color.WHITE);
        pnl.setLayout(new BorderLayout());

        pnl.add(createTopPanel("/images/modeling-tool-logo.png"), BorderLayout.NORTH);
        pnl.add(createCenterPanel(), BorderLayout.CENTER);

        // Both scroll bars move 20 px per unit, so each wheel or arrow step scrolls a visible
        // distance instead of one pixel.
        JScrollPane sp = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        sp.setBorder(null);

        sp.getVerticalScrollBar().setUnitIncrement(20);
        sp.getHorizontalScrollBar().setUnitIncrement(20);

        sp.setViewportView(pnl);
        add(sp, BorderLayout.CENTER);

    }

    @Override
    public String getTitle() {
        // An empty title; the page is identified by its icon alone.
        return "";
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/home.png"));
    }

    /**
     * This must be called for the recent list to be saved and its store listener removed.
     * recentRepositories is always set by the constructor, through createCenterPanel.
     */
    @Override
    public void dispose() {
        recentRepositories.dispose();
    }

    @Override
    public void repositoryRemoved(Server source, String name) {
        recentRepositories.repositoryRemoved(source, name);
    }

    @Override
    public void repositoryRenamed(Server source, String oldName, String newName) {
        recentRepositories.repositoryRenamed(source, oldName, newName);
    }

    /**
     * GridLayout(1, 2) makes two equal columns. The left column is added now and the RSS grid
     * fills the second cell later, when loadRSSPanels finishes.
     */
    private JComponent createCenterPanel() {
        JPanel panel = new JPanel(new GridLayout(1, 2));
        panel.setOpaque(false);

        // A preferred width of 1 leaves the width to the viewport instead of the contents; the
        // height is 400 px.
        panel.setPreferredSize(new Dimension(1, 400));

        JPanel left = new JPanel(new BorderLayout());
        left.setOpaque(false);

        left.add(recentRepositories = new RecentRepositoriesPanel(), BorderLayout.CENTER);

        JComponent helpPanel = createHelpPanel();
        // The help column gets 300 px at the bottom of the left column, and the recent list in
        // CENTER takes whatever height remains.
        helpPanel.setPreferredSize(new Dimension(1, 300));
        left.add(helpPanel, BorderLayout.SOUTH);

        panel.add(left);
        loadRSSPanels(panel);

        panel.setBorder(BorderFactory.createEmptyBorder(0, LEFT_RIGHT_INSET, 0, LEFT_RIGHT_INSET));

        return panel;
    }

    /**
     * Builds a column of six actions. The user guide reuses the application's document action;
     * movies, courses and FAQ open bundle-supplied URLs in the desktop browser; shortcuts and
     * support open dialogs centered on the manager window. A bad URI or browser I/O error is
     * logged as a warning and nothing else happens.
     */
    private JComponent createHelpPanel() {
        UIColumnPanel panel = new UIColumnPanel(
                langBundle.getString("StartPage.helpAndSupport"));

        final Action openAction = AppDocuments.getOpenDocAction(AppDocuments.AppDocType.USER_GUIDE);

        panel.addAction(new AbstractAction(
                langBundle.getString("StartPage.usersGuide")) {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Delegates to the shared user-guide action with a new event whose source
                        // is this action, not the original click.
                        openAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                    }
                }, getIcon("book2.png"));

        panel.addAction(new AbstractAction(
                langBundle.getString("StartPage.movies")) {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        try {
                            // The address comes from the language bundle, so each language can
                            // point to its own page.
                            Desktop.getDesktop().browse(new URI(langBundle.getString("StartPage.movieURL")));
                        } catch (URISyntaxException | IOException t) {
                            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, t);
                        }
                    }
                }, getIcon("movie.png"));

        panel.addAction(new AbstractAction(
                langBundle.getString("StartPage.courses")) {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        try {
                            Desktop.getDesktop().browse(new URI(langBundle.getString("StartPage.coursesURL")));
                        } catch (URISyntaxException | IOException t) {
                            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, t);
                        }
                    }
                }, new HiDpiIcon(URLS.createURL("icon:24/academy.png")));

        panel.addAction(new AbstractAction(
                langBundle.getString("StartPage.FAQ")) {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        try {
                            Desktop.getDesktop().browse(new URI(langBundle.getString("StartPage.FAQURL")));
                        } catch (URISyntaxException | IOException t) {
                            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, t);
                        }
                    }
                }, getIcon("question.png"));

        panel.addAction(new AbstractAction(
                langBundle.getString("StartPage.shortcuts")) {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The dialog is owned by the manager window and positioned over it before
                        // it is shown.
                        ShortcutsDialog dialog = new ShortcutsDialog(manager, true);
                        dialog.setLocationRelativeTo(manager);
                        dialog.setVisible(true);
                    }
                }, getIcon("keyboard_key_a.png"));

        panel.addAction(new AbstractAction(
                langBundle.getString("StartPage.support")) {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // pack() runs before setLocationRelativeTo so that the centering uses the
                        // dialog's final size.
                        SupportDialog support = new SupportDialog(manager, false, langBundle);
                        support.pack();
                        support.setLocationRelativeTo(manager);
                        support.setVisible(true);
                    }
                }, getIcon("user_message.png"));

        return panel;
    }

    /**
     * Keeps three structures in step. sources and names are parallel lists with the newest entry
     * at index 0, and uniqueNames holds each source+name concatenation for membership checks.
     * Every method that changes one updates the other two and then calls rebuildContent, so the
     * visible list always matches the lists.
     */
    private class RecentRepositoriesPanel extends UIColumnPanel implements MTRepositoryStateListener {

        /**
         * The cap is applied both when repositories are opened and when the saved list is read
         * back.
         */
        private final int MAX_COUNT = 3;
        private final MTStore store;
        private final List<String> sources = new ArrayList<>();
        private final List<String> names = new ArrayList<>();
        private final Set<String> uniqueNames = new HashSet<>();

        public RecentRepositoriesPanel() {
            super(langBundle.getString("StartPage.recentRepositories"));
            store = ExtensionFramework.getStore();
            store.addRepositoryStateListener(this);
            rebuildFromProperties();
        }

        /**
         * Clearing empties only the in-memory list; the saved property is overwritten with the
         * empty list at the next dispose.
         */
        protected List<Action> getSettingsActions() {
            return List.of(new AbstractAction(langBundle.getString("StartPage.clearList"),
                    new HiDpiIcon(URLS.createURL("icon:t24/trash.png"))) {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            sources.clear();
                            names.clear();
                            uniqueNames.clear();
                            rebuildContent();
                            repaint();
                        }
                    });
        }

        /**
         * Draft repositories are never recorded. For a server connection the source is that
         * server, otherwise it is null and recorded as "[local]", so a local "Sales" has the key
         * "[local]Sales". Reopening an entry removes it first, so it is then reinserted at the
         * front. With [A, B, C] listed, opening D gives [D, A, B, C], and C is then evicted to
         * leave [D, A, B].
         */
        public void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
            
            if(repository.isDraft()) {
                return;
            }
            
            Server source = null;
            MTRepositoryConnection conn = store.getRepositoryConnection();
            if (conn instanceof MTServerRepositoryConnection) {
                source = ((MTServerRepositoryConnection) conn).getServerConnection().getServer();
            }

            String sourceName = sourceString(source);
            String uniqueName = sourceName + repository.getTitle();
            
            if (uniqueNames.contains(uniqueName)) { // moves to the front
                repositoryRemoved(source, repository.getTitle());
            }
            // After that removal this test passes again, so new and reopened repositories take the
            // same insertion path.
            if (!uniqueNames.contains(uniqueName)) {
                uniqueNames.add(uniqueName);
                sources.add(0, sourceName);
                names.add(0, repository.getTitle());
                // At most one entry is over the cap here, because each call inserts only one
                // entry; so dropping just the last one restores the limit of three.
                if (names.size() > MAX_COUNT) {
                    sourceName = sources.remove(sources.size() - 1);
                    String name = names.remove(names.size() - 1);
                    uniqueNames.remove(sourceName + name);
                }
                rebuildContent();
            }
        }

        public void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace
        ) {
        }

        /**
         * Only the first entry matching both the source and the name is removed, and the loop
         * stops there.
         */
        public void repositoryRemoved(Server source, String name
        ) {
            for (int i = 0; i < sources.size(); i++) {
                String sourceName = sourceString(source);
                if (sourceName.equals(sources.get(i))
                        && name.equals(names.get(i))) {
                    sources.remove(i);
                    names.remove(i);
                    uniqueNames.remove(sourceName + name);
                    rebuildContent();
                    break;
                }
            }
        }

        /**
         * The name is replaced in place, so a renamed repository keeps its position in the list;
         * its key is moved from the old name to the new one.
         */
        public void repositoryRenamed(Server source, String oldName, String newName
        ) {
            for (int i = 0; i < sources.size(); i++) {
                String sourceName = sourceString(source);
                if (sourceName.equals(sources.get(i))
                        && oldName.equals(names.get(i))) {
                    names.set(i, newName);
                    uniqueNames.remove(sourceName + oldName);
                    uniqueNames.add(sourceName + newName);
                    rebuildContent();
                    break;
                }
            }
        }

        /**
         * Each entry is saved as source;encodedName# with the name URL-encoded in UTF-8, so a
         * local "My Repo" becomes "[local];My+Repo#". Encoding the name keeps any ';' or '#' in it
         * from being read as a separator.
         */
        public void dispose() {
            store.removeRepositoryStateListener(this);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < names.size(); i++) {
                sb.append(sources.get(i))
                  .append(";")
                  .append(URLEncoder.encode(names.get(i), StandardCharsets.UTF_8))
                  .append("#");
            }
            
            ApplicationProperties.setProperty("recentRepositories", sb.toString());
            ApplicationProperties.storeProperties();
        }

        private String sourceString(Server server) {
            // The "[local]" marker is what rebuildContent checks to leave the " @ source" suffix
            // off local entries.
            return (server == null) ? "[local]" : server.getName();
        }

        /**
         * The saved property is parsed on a background thread and the lists are replaced in done()
         * on the event thread. Empty segments between '#' separators are skipped, and parsing
         * stops after MAX_COUNT entries.
         */
        private void rebuildFromProperties() {
            new SwingWorker<List<? extends List<String>>, Void>() {
                @Override
                protected List<? extends List<String>> doInBackground() {
                    List<? extends List<String>> result
                            = Arrays.asList(new ArrayList<String>(), new ArrayList<String>());

                    String recent = ApplicationProperties.getProperty("recentRepositories");
                    if (recent != null) {
                        for (String entry : recent.split("#")) {
                            if (!entry.isEmpty()) {
                                if (result.get(0).size() < MAX_COUNT) {
                                    // The limit 2 splits only at the first ';', so everything
                                    // after it is the encoded name. A segment without ';' has no
                                    // parts[1], and the resulting exception reaches done() through
                                    // get().
                                    String[] parts = entry.split(";", 2);
                                    result.get(0).add(parts[0]);
                                    result.get(1).add(URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                    return result;
                }

                @Override
                protected void done() {
                    try {
                        // The lists are cleared before get(), so a failed parse leaves them empty.
                        // The finally block rebuilds the view in both the success and the failure
                        // case.
                        sources.clear();
                        names.clear();
                        uniqueNames.clear();

                        List<? extends List<String>> result = get();
                        sources.addAll(result.get(0));
                        names.addAll(result.get(1));
                        
                        // The keys are rebuilt from the parallel lists, so "[local]" and "Sales"
                        // give "[local]Sales", as in repositoryOpened.
                        for (int i = 0; i < sources.size(); i++) {
                            uniqueNames.add(sources.get(i) + names.get(i));
                        }
                    } catch (InterruptedException | ExecutionException ex) {
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    } finally {
                        rebuildContent();
                    }
                }
            }.execute();
        }

        /**
         * Rebuilds the whole column from scratch: a create-repository action, a separator, then
         * one open action per entry in list order. Server entries are titled "name @ server", and
         * local ones show only the name.
         */
        private void rebuildContent() {
            removeAllContent();
            
            addAction(new AbstractAction(langBundle.getString("StartPage.createRepository")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The clicked component is passed on so that the choice menu can be placed
                    // near it when the mouse position is unknown.
                    createNewRepository((JComponent) e.getSource());
                }
            }, getIcon("object_cube_add.png"));
            
            
            addContent(new JSeparator(SwingConstants.HORIZONTAL));

            for (int i = 0; i < names.size(); i++) {
                final String source = sources.get(i);
                final String name = names.get(i);

                String actionTitle = name;
                if (!"[local]".equals(source)) {
                    actionTitle += " @ " + source;
                }

                Action action = new AbstractAction(actionTitle) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The source and name captured for this row are passed to the manager to
                        // open that repository.
                        manager.openRepository(source, name);
                    }
                };

                action.putValue(Action.SMALL_ICON, getIcon("object_cube.png"));
                addAction(action);
            }

            revalidate();
            
        }

        /**
         * With one view, the repository is created in it directly; with several, a menu of view
         * titles is offered; with none, nothing happens. The menu opens at the mouse position
         * within this panel, or at the clicked component's top-left corner converted into this
         * panel's coordinates.
         */
        private void createNewRepository(JComponent source) {
            List<RepositorySourceView> views = manager.getViews();
            if (views.size() == 1) {
                manager.createRepository(views.get(0));
            } else if (views.size() > 1) {
                JPopupMenu menu = new JPopupMenu();
                for (final RepositorySourceView view : views) {
                    menu.add(new AbstractAction(view.getTitle()) {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            manager.createRepository(view);
                        }
                    });
                }

                Point p = UIUtil.getMousePosition(this);
                if (p == null) {
                    p = SwingUtilities.convertPoint(source, 0, 0, this);
                }
                menu.show(this, p.x, p.y);
            }
        }
    }
}
