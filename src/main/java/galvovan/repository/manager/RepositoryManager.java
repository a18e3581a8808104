/*
 * Runs the application's single repository window: a tabbed pane whose tab 0 is a start page,
 * followed by one tab per repository source view. The optional local view comes first, then server
 * views sorted by title. rebuildViews creates the models and views, registers the manager as their
 * listener, and builds a new tab pane. A tab change listener keeps currentView in step with the
 * selected tab by passivating the old view, activating the new one, firing "currentView" and
 * recreating the menu bar. Rename and remove events from the models are forwarded to the start
 * page. A change to the LocalRepository preference triggers a rebuild. open() must run before
 * exit() or the model callbacks, because startPage stays null until the first rebuild.
 */
package galvovan.repository.manager;

import galvovan.ApplicationPreference;
import galvovan.ApplicationProfileDudemeister;
import galvovan.ApplicationProperties;
import galvovan.gui.StatusBar;
import galvovan.gui.objectinfo.StatusAvatarIcon;
import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.auth.ProductTicket;
import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.auth.MTAuth;
import se.pelrabex.mt.releasenotes.ReleaseNotesDialog;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.graphics.GraphicsUtil;
import se.pelrabex.mt.ui.UIBlurFrame;
import se.pelrabex.mt.ui.UIProgressBar;
import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.tabs.nicetabs.DefaultTabComponent;

public class RepositoryManager extends UIBlurFrame implements RepositorySourceModelListener {

	/**
	 * Used when no size is stored, or when the stored value is not of the form "WxH".
	 */
	private static final Dimension MANAGER_SIZE = new Dimension(1100, 785);

	private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

	/**
	 * Fires "currentView" and "views" when those fields change.
	 */
	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	/**
	 * Kept in a field so dispose can unregister it from the profile.
	 */
	private final PropertyChangeListener localListener;

	private final RepositoryActions sharedActions;

	private final UIProgressBar progress;

	private final Shell shell;

	private final JPanel mainPanel;

	private final RepositoryMenu menu;
	/**
	 * Replaced by a new pane on every rebuild, together with its change listener.
	 */
	private JTabbedPane tp;

	/**
	 * Null while the start page tab is selected or before any view has been chosen.
	 */
	private RepositorySourceView currentView;
	private AbstractStartPage startPage;
	/**
	 * Parallel to the tabs: views.get(i) is the view shown in tab i + 1.
	 */
	private List<RepositorySourceView> views;

	private List<Server> servers = new ArrayList<>();

	private StatusBar statusBar = new StatusBar();

	/**
	 * Created eagerly when the class initializes, so the frame, menu and status bar are built on
	 * first access to the class.
	 */
	private static RepositoryManager instance = new RepositoryManager();

	public static RepositoryManager instance() {
		return instance;
	}

	private RepositoryManager() {
		// Safe to pass this early because the actions only call the manager when they fire.
		sharedActions = new RepositoryActions(this);
		progress = new UIProgressBar(this);
		views = new ArrayList<>();
		currentView = null;
		shell = ExtensionFramework.getService(Shell.class);

		getContentPane().setLayout(new BorderLayout());

		mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(BorderFactory.createEmptyBorder());
		getContentPane().add(mainPanel, BorderLayout.CENTER);

		// Closing the window goes through exit(), which saves the window size and terminates the
		// JVM instead of just hiding the frame.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});

		String title = langBundle.getString("galvovan.repository.viewer.viewerTitle");
		if (ApplicationProfileDudemeister.instance().isInternationalFont()) {
			title += " (i18n)";
		}
		setTitle(title);
		setIconImages(getApplicationImages());
		// The menu is created again in setCurrentView so it reflects the view that is currently
		// selected.
		menu = new RepositoryMenu(this, sharedActions);
		setJMenuBar(menu.createMenu());

		ApplicationProfileDudemeister.instance().addPropertyChangeListener(localListener = new LocalListener());

		getContentPane().add(statusBar, BorderLayout.SOUTH);
		StatusAvatarIcon user = new StatusAvatarIcon();
		// Signing out clears the remembered identity, then shuts the application down through
		// exit().
		user.setSignOutAction(new AbstractAction(langBundle.getString("galvovan.repository.viewer.signOut")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				user.getAuth().getUserIdentity().forgetMe();
				exit();
			}
		});

		statusBar.showIcon(user);
		statusBar.showText("current-user", user.getAuth().getUserIdentity().getFirstName() + " " +
				user.getAuth().getUserIdentity().getLastName());
	}

	public void dispose() {
		ApplicationProfileDudemeister.instance().removePropertyChangeListener(localListener);
		menu.dispose();
		super.dispose();
	}

	/**
	 * Restores the saved size. "1280x800" matches the pattern and gives width 1280 and height 800.
	 * "maximized" fails the pattern, so MANAGER_SIZE is used, and the frame is maximized once
	 * centering completes.
	 */
	public void open() {
		String windowSize = ApplicationProperties.getProperty("repoWindowSize",
				null);
		if ((windowSize != null) && windowSize.matches("\\d+x\\d+")) {
			String[] parts = windowSize.split("x");
			int width = Integer.parseInt(parts[0]);
			int height = Integer.parseInt(parts[1]);
			setSize(width, height);
		} else {
			setSize(MANAGER_SIZE);
		}

		UISwingUtils.centerOnScreen(this, UISwingUtils.defaultScreen()).whenComplete((nil, ex) -> {
			if ((windowSize != null) && windowSize.equals("maximized")) {
				UISwingUtils.setMaximized(this, true);
			}
		});
		// true allows the default server tab to be selected and connected right away.
		rebuildViews(true);

		setVisible(true);
		if (currentView != null) {
			currentView.activate();
		}

		// Shown after the frame is visible so the frame can act as the dialog's owner.
		ReleaseNotesDialog.showIfNeeded(this);
	}

	/**
	 * Re-shows the existing frame on the screen of relative, without rebuilding views or restoring
	 * the saved size.
	 */
	public void open(JFrame relative) {
		UISwingUtils.centerOnScreen(this, UISwingUtils.getScreen(relative));
		setVisible(true);
		if (currentView != null) {
			currentView.activate();
		}
	}

	/**
	 * Only hides the frame; views and connections stay as they are.
	 */
	public void close() {
		setVisible(false);
	}

	/**
	 * Disposes the start page and every view, then persists the size as "maximized" or "WxH" and
	 * stores the properties. After that it shuts down auth and the extension framework and exits
	 * the JVM. Requires open() to have run so startPage is set.
	 */
	public void exit() {
		startPage.dispose();
		for (RepositorySourceView view : views) {
			view.dispose();
		}

		if (UISwingUtils.isMaximized(this)) {
			ApplicationProperties.setProperty("repoWindowSize", "maximized");
		} else {
			ApplicationProperties.setProperty("repoWindowSize", getWidth() + "x" + getHeight());
		}
		ApplicationProperties.storeProperties();
		MTAuth.shutdown();
		ExtensionFramework.close();
		dispose();
		System.exit(0);
	}

	public List<RepositorySourceView> getViews() {
		// Wraps the current list object; after a rebuild, setViews swaps in a new list, so an
		// earlier wrapper still shows the old views.
		return Collections.unmodifiableList(views);
	}

	public RepositorySourceView getCurrentView() {
		return currentView;
	}

	public void connectionLost() {
		// Requires a current view; with the start page selected, currentView is null.
		getCurrentView().activate();
	}

	/**
	 * Selects the tab for source: "[local]" means the local view, and any other non-null value is
	 * matched against server names. The loop does not break, so the last match wins. If the chosen
	 * tab is already selected, Swing fires no change event, so the view is not activated again
	 * here.
	 */
	public void openRepository(String source, String title) {
		RepositorySourceView view = null;
		for (RepositorySourceView v : views) {
			if ("[local]".equals(source) && v instanceof LocalRepositorySourceView) {
				view = v;
				continue;
			}
			if (source != null && v instanceof ServerRepositorySourceView &&
					source.equals(((ServerRepositorySourceView) v).getModel().getServer().getName())) {
				view = v;
			}
		}

		if (view != null) {
			int index = tp.indexOfComponent(view);
			if (index != -1) {
				view.setOpenOnActivate(title);
				tp.setSelectedIndex(index);
			}
		}
	}

	/**
	 * server stays null for local models, which tells the start page that the repository is local.
	 */
	public void repositoryRenamed(RepositorySourceModelEvent evt) {
		Server server = null;
		RepositorySourceModel model = (RepositorySourceModel) evt.getSource();
		if (model instanceof ServerRepositorySourceModel) {
			server = ((ServerRepositorySourceModel) model).getServer();
		}
		startPage.repositoryRenamed(server, evt.getOldName(), evt.getNewName());
	}

	public void repositoryRemoved(RepositorySourceModelEvent evt) {
		Server server = null;
		RepositorySourceModel model = (RepositorySourceModel) evt.getSource();
		if (model instanceof ServerRepositorySourceModel) {
			server = ((ServerRepositorySourceModel) model).getServer();
		}
		startPage.repositoryRemoved(server, evt.getRepository().getName());
	}

	public void repositoryConverted(RepositorySourceModelEvent evt) {
		Server server = null;
		RepositorySourceModel model = (RepositorySourceModel) evt.getSource();
		if (model instanceof ServerRepositorySourceModel) {
			server = ((ServerRepositorySourceModel) model).getServer();
		}
	}

	public void repositoryStatusChanged(RepositorySourceModelEvent evt) {
		Server server = null;
		RepositorySourceModel model = (RepositorySourceModel) evt.getSource();
		if (model instanceof ServerRepositorySourceModel) {
			server = ((ServerRepositorySourceModel) model).getServer();
		}
	}

	public void repositoryProgressChanged(RepositorySourceModelEvent evt) {
		Server server = null;
		RepositorySourceModel model = (RepositorySourceModel) evt.getSource();
		if (model instanceof ServerRepositorySourceModel) {
			server = ((ServerRepositorySourceModel) model).getServer();
		}
	}

	/**
	 * Marks the view to start creation, then selects its tab; the change listener activates it.
	 * Nothing happens for null or a view that is not in the pane.
	 */
	public void createRepository(RepositorySourceView view) {
		if (view != null) {
			int index = tp.indexOfComponent(view);
			if (index != -1) {
				view.setCreateOnActivate(true);
				tp.setSelectedIndex(index);
			}
		}
	}

	private List<Image> getApplicationImages() {
		List<Image> icons = new ArrayList<>();
		// Loads logo_0 through logo_9, ten images, so the platform can pick a suitable size for
		// each place it shows the window icon.
		for (int i = 0; i <= 9; i++) {
			icons.add(GraphicsUtil.getLoadedImage(getClass().getResource("/images/logo_" + i + ".png")));
		}
		return icons;
	}

	private ProductTicket productTicket() {
		return ExtensionFramework.getService(ProductTicket.class);
	}

	/**
	 * Rebuilds all tabs from the product ticket. openDefault decides whether the default server
	 * tab may be selected and connected immediately.
	 */
	private void rebuildViews(boolean openDefault) {
		// Clearing the current view first passivates it and rebuilds the menu before the old views
		// are disposed.
		if (currentView != null) {
			setCurrentView(null);
		}
		for (RepositorySourceView view : views) {
			// Detaches the manager before disposal so stale models no longer report events to it.
			view.getModel().removeRepositorySourceModelListener(this);
			view.dispose();
		}

		List<RepositorySourceView> newViews = new ArrayList<>();
		// If listing servers fails, the error is logged and the views built so far are kept, so
		// the pane may show only some servers.
		try {
			for (Server server : productTicket().getServers()) {
				ServerRepositorySourceModel model = new ServerRepositorySourceModel(ExtensionFramework.getStore(),
						progress, shell, server);
				model.addRepositorySourceModelListener(this);
				newViews.add(new ServerRepositorySourceView(model, sharedActions));
			}
		} catch (Exception ex) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
		}
		// Case-insensitive order, for example "alpha", "Beta", "gamma".
		newViews.sort((o1, o2) -> o1.getTitle().compareToIgnoreCase(o2.getTitle()));

		ProductTicket product = MTAuth.getProductTicket();
		if (product.isLocalRepositoriesEnabled() && product.isMultipleLocalReposEnabled()) {
			LocalRepositorySourceModel model = new LocalRepositorySourceModel(ExtensionFramework.getStore(), progress,
					shell);
			model.addRepositorySourceModelListener(this);
			// Inserted at index 0 after sorting, so the local view always occupies tab 1, right
			// after the start page.
			newViews.add(0, new LocalRepositorySourceView(model, sharedActions));
		}

		mainPanel.removeAll();
		tp = new JTabbedPane();
		tp.putClientProperty("__draw_first_tab_left__", false);
		tp.putClientProperty("__tab_container_bg_color__", UIColorScheme.PELRABEX_TAB_BACKGROUND);
		tp.setBorder(BorderFactory.createEmptyBorder());
		mainPanel.add(tp, BorderLayout.CENTER);

		if (startPage != null) {
			startPage.dispose();
		}
		// The start page type depends only on the multiple-local flag; isStart is true only for
		// the multiple-repository page.
		if (product.isMultipleLocalReposEnabled()) {
			startPage = new MultipleLocalReposStartPage(this);
			tp.addTab(startPage.getTitle(), startPage.getIcon(), startPage);
			tp.setTabComponentAt(tp.getTabCount() - 1, new TabHeader(startPage.getTitle(), startPage.getIcon(), true));
		} else {
			startPage = new SingleLocalReposStartPage(progress, shell);
			tp.addTab(startPage.getTitle(), startPage.getIcon(), startPage);
			tp.setTabComponentAt(tp.getTabCount() - 1, new TabHeader(startPage.getTitle(), startPage.getIcon(), false));
		}
		ServerRepositorySourceView defaultServerView = null;
		for (RepositorySourceView view : newViews) {
			// Laptop icon by default; server views get the cloud icon.
			Icon icon = new HiDpiIcon(URLS.createURL("icon:t24/laptop.png"));
			if (view instanceof ServerRepositorySourceView) {
				icon = new HiDpiIcon(URLS.createURL("icon:t24/server_cloud.png"));
				ServerRepositorySourceView serverView = (ServerRepositorySourceView) view;
				ServerRepositorySourceModel serverModel = serverView.getModel();
				if (productTicket().getDefaultServer()
						.map(s -> s.equals(serverModel.getServer()))
						.orElse(false)) {
					defaultServerView = serverView;
				}
			}
			tp.addTab(view.getTitle(), icon, view);
			tp.setTabComponentAt(tp.getTabCount() - 1, new TabHeader(view.getTitle(), icon, false));
		}

		// A rebuild triggered by the preference passes false, so it always lands on the start page
		// with currentView null.
		if ((defaultServerView != null) && openDefault) {
			tp.setSelectedComponent(defaultServerView);
			setCurrentView(defaultServerView);
			defaultServerView.connect();
		} else {
			tp.setSelectedIndex(0); // start page
		}

		// Added after the initial selection, so that selection fires nothing; setCurrentView was
		// called explicitly above for the default view.
		tp.addChangeListener(e -> {
			JTabbedPane source = (JTabbedPane) e.getSource();
			setCurrentView(getViewAtIndex(source.getSelectedIndex()));

			// Connects on every selection of a server tab, not only the first time.
			if (getCurrentView() instanceof ServerRepositorySourceView) {
				((ServerRepositorySourceView) getCurrentView()).connect();
			}
		});

		mainPanel.revalidate();
		// Done last so that, by the time the change listener can fire, views matches the tabs just
		// added.
		setViews(newViews);
	}

	// Tab 0 is the start page, which has no view
	private RepositorySourceView getViewAtIndex(int index) {
		// For a local view plus two servers, tab 3 maps to views.get(2), the second server.
		return index == 0 ? null : views.get(index - 1);
	}

	/**
	 * Passivates the old view, then activates the new one. Passing the same view passivates and
	 * reactivates it, and the menu bar is still recreated.
	 */
	private void setCurrentView(RepositorySourceView view) {
		if (currentView != null) { // passivate old
			currentView.passivate();
		}
		RepositorySourceView old = currentView;
		currentView = view;

		if (view != null) {
			view.activate();
		}
		pcs.firePropertyChange("currentView", old, view);
		setJMenuBar(menu.createMenu());
	}

	private void setViews(List<RepositorySourceView> views) {
		List old = this.views;
		this.views = views;
		// Replaces rather than mutates the list, which is why earlier getViews() wrappers keep the
		// old contents.
		pcs.firePropertyChange("views", old, views);
	}

	private class LocalListener implements PropertyChangeListener {

		/**
		 * Reacts only to the LocalRepository preference and defers the rebuild to the event
		 * dispatch thread, because the event may arrive on another thread.
		 */
		public void propertyChange(PropertyChangeEvent evt) {
			if (evt.getPropertyName().equals(ApplicationPreference.LocalRepository.toString())) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						rebuildViews(false);
					}
				});
			}
		}

	}

	/**
	 * Tab header with an empty border and MAIN_COLOR_MEDIUM as the selected text color; isStart is
	 * passed through to DefaultTabComponent.
	 */
	private class TabHeader extends DefaultTabComponent {

		public TabHeader(String text, Icon icon, boolean isStart) {
			super(text, text, icon, false, isStart);
			setBorder(BorderFactory.createEmptyBorder());
			setSelectedForeground(UIColorScheme.MAIN_COLOR_MEDIUM);
		}

	}

}
