package galvovan.repository.manager;

import se.pelrabex.mt.store.DatabaseConnection;
import se.pelrabex.mt.store.MTStoreImpl;

/** The tab of a server; connect() opens its database, makes it the store's current one and loads the list. */
public class ServerRepositorySourceView extends RepositorySourceView {

	private boolean connecting;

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

	@Override
	protected void loaded() {
		MTStoreImpl store = (MTStoreImpl) getModel().getStore();
		if (connecting && getModel().getLoadError() == null) {
			DatabaseConnection database = getModel().getDatabase();
			if (store.getConnection() != database) {
				store.setConnection(database);
			}
		}
		connecting = false;
		super.loaded();
	}
}
