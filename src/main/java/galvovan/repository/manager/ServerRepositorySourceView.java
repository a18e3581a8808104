package galvovan.repository.manager;

import galvovan.Application;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.concurrent.CompletableFuture;

import javax.swing.JLayer;
import javax.swing.JTabbedPane;
import javax.swing.plaf.LayerUI;

import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.store.MTStoreImpl;
import se.pelrabex.mt.tools.concurrent.WorkChain;

/**
 * The tab of a server; connect() opens its database, makes it the store's current one and loads the list of
 * repositories and the dashboard, which show side by side in tabs. The first connection chooses the dashboard: the
 * single-repository one when the user has access to exactly one repository there (the lite repository aside), else
 * the multiple-repository one.
 */
public class ServerRepositorySourceView extends RepositorySourceView {

	private boolean connecting;
	private Dashboard dashboard;
	private JLayer<Dashboard> dashboardLayer;
	private JTabbedPane tabs;

	public ServerRepositorySourceView(ServerRepositorySourceModel model, RepositoryActions actions) {
		super(model, actions);
	}

	@Override
	public ServerRepositorySourceModel getModel() {
		return (ServerRepositorySourceModel) super.getModel();
	}

	@Override
	public String getTitle() {
		return getModel().getServer().getName();
	}

	/** Opens the server's database off the EDT (a server that does not answer ends in a message in this tab). */
	public void connect() {
		connecting = true;
		getModel().reload();
	}

	@Override
	public void reload() {
		connect();
	}

	/** "dashboard" while the dashboard shows, else "repositories". */
	@Override
	public String getCurrentView() {
		return tabs != null && tabs.getSelectedComponent() == dashboardLayer ? "dashboard" : super.getCurrentView();
	}

	@Override
	public void reloadDashboard() {
		getModel().reloadDashboard();
	}

	@Override
	public void activate() {
		if (dashboard != null) {
			useThisServer();
		}
		super.activate();
	}

	/** Leaving the tab closes this server's repository that the store has open, so the start page works on its own. */
	@Override
	public void passivate() {
		MTStoreImpl store = (MTStoreImpl) getModel().getStore();
		if (store.getRepositoryConnection() != null && store.getConnection() == getModel().getDatabase()) {
			store.getRepositoryConnection().close();
		}
		super.passivate();
	}

	/**
	 * Makes this server the store's current database, if it is not: the local start page, for one, connects the store
	 * to its own lite repository, and the dashboards work on the store's current one.
	 */
	private void useThisServer() {
		((MTStoreImpl) getModel().getStore()).useConnection(getModel().getDatabase());
	}

	@Override
	protected void loaded() {
		MTStoreImpl store = (MTStoreImpl) getModel().getStore();
		boolean connected = connecting && getModel().getLoadError() == null;
		if (connected) {
			synchronized (store) { // the start page may switch the store to its database meanwhile
				useThisServer();
				if (dashboard == null) {
					dashboard = getModel().hasOneRepository() ? new ServerSingleRepositoryDashboard(getModel())
							: new ServerMultipleRepositoryDashboard(getModel(), this::openRepository);
					dashboard.createViews();
					dashboard.initDashboardUI(store);
				}
			}
		}
		connecting = false;
		super.loaded();
		if (connected) {
			getModel().reloadDashboard();
		}
	}

	/** The dashboard and the repositories in tabs; a mouse or key press in the dashboard first calls useThisServer(). */
	@Override
	protected Component content(Component repositories) {
		if (dashboard != null && tabs == null) {
			dashboardLayer = new JLayer<>(dashboard, new LayerUI<>() {
				@Override
				public void eventDispatched(AWTEvent e, JLayer<? extends Dashboard> layer) {
					if (e.getID() == MouseEvent.MOUSE_PRESSED || e.getID() == KeyEvent.KEY_PRESSED) {
						useThisServer();
					}
				}
			});
			dashboardLayer.setLayerEventMask(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
			tabs = new JTabbedPane();
			tabs.addTab(langBundle.getString("ServerRepositorySourceView.dashboard"), dashboardLayer);
			tabs.addTab(langBundle.getString("ServerRepositorySourceView.repositories"), repositories);
		}
		return tabs != null ? tabs : repositories;
	}

	/** Opens the repository in the workspace window; completes with the Shell once that shows it. */
	private CompletableFuture<Shell> openRepository(MTRepositoryConnection connection) {
		CompletableFuture<Shell> opened = new CompletableFuture<>();
		WorkChain.start().make(() -> {
			openInStore(connection);
			return connection;
		}).send((result, error) -> {
			if (error.isPresent()) {
				opened.completeExceptionally(error.get());
			} else {
				Application.startupWorkspace(false, false);
				opened.complete(getModel().getShell());
			}
		}).done();
		return opened;
	}
}
