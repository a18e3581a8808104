package galvovan.repository.manager;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader.ServerPrivilege;
import se.pelrabex.extensions.store.ModelReference;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.auth.AccountServer;
import se.pelrabex.mt.store.DatabaseConnection;
import se.pelrabex.mt.store.MTServerImpl;
import se.pelrabex.mt.store.MTUserImpl;
import se.pelrabex.mt.store.ModelReferenceImpl;
import se.pelrabex.mt.store.ServerConnection;
import se.pelrabex.mt.tools.concurrent.WorkChain;
import se.pelrabex.mt.ui.UIProgressBar;

/**
 * The repositories of a server: its PostgreSQL database, reached with the account's URL, user and password.
 * <p>
 * It also holds the dashboards' lists for the signed-in user; reloadDashboard() reads them off the EDT and then, on
 * it, fires a property change named after each list. Only active workspaces count.
 * <ul>
 * <li>draft: the user's drafts, the lite repository's DRAFT models of which the user is the maintainer (its author);
 * <li>new: the drafts sent in and waiting to be imported: every DRAFT model of the lite repository that has an import
 * code, for users with the server privilege ACCEPT_DRAFTS; none for the others;
 * <li>maintenance, review, approve: the models in MAINTENANCE, REVIEW or APPROVAL of which the user is a maintainer,
 * reviewer or approver;
 * <li>meMaintainer, meReviewer, meApprover: the models of which the user is a maintainer, reviewer or approver.
 * </ul>
 * Sent in: nothing in this program sends a draft in (the real product does that in its Approve web application),
 * so a draft is sent in once it has an import code, and the store gives a draft its import code, and its author the
 * maintainer role, when the draft is first saved in the lite repository.
 */
public class ServerRepositorySourceModel extends RepositorySourceModel {

	private final Server server;
	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	/** The lists by property name; changed on the EDT. */
	private final Map<String, List<ModelReference>> lists = new HashMap<>();
	private volatile int repositoryCount;

	public ServerRepositorySourceModel(MTStore store, UIProgressBar progress, Shell shell, Server server) {
		super(store, progress, shell);
		this.server = server;
	}

	public Server getServer() {
		return server;
	}

	/** A connection to that repository of this server, for the caller to open and close. */
	public MTRepositoryConnection connectTo(MTRepository repository) {
		return getDatabase().connectTo(repository);
	}

	@Override
	protected DatabaseConnection openDatabase() {
		AccountServer account = (AccountServer) server;
		return new ServerConnection(server, account.url(), account.user(), account.password());
	}

	/** Also counts the repositories the user has access to, for hasOneRepository(). */
	@Override
	protected Node load() {
		Node root = super.load();
		MTServerImpl database = getDatabase().getMTServer();
		repositoryCount = database.findRepositories(database.findCurrentUser()).size();
		return root;
	}

	/** Whether, at the last reload, the user had access to exactly one repository besides the lite repository. */
	boolean hasOneRepository() {
		return repositoryCount == 1;
	}

	public void reloadDashboard() {
		WorkChain.<Map<String, List<ModelReference>>>start().make(this::loadDashboard).send(loaded -> {
			lists.putAll(loaded);
			loaded.forEach((name, list) -> pcs.firePropertyChange(name, null, list));
		}).done();
	}

	private Map<String, List<ModelReference>> loadDashboard() {
		MTServerImpl database = getDatabase().getMTServer();
		MTUserImpl user = database.findCurrentUser();
		List<ModelReferenceImpl> models = database.findModelReferences(user);
		boolean acceptsDrafts = user.hasServerPrivileges(new ServerPrivilege[] { ServerPrivilege.ACCEPT_DRAFTS });
		Map<String, List<ModelReference>> loaded = new LinkedHashMap<>();
		loaded.put("draft", select(models, m -> m.isLite() && m.isMaintainer() && m.getWorkflowState() == WorkflowState.DRAFT));
		loaded.put("new", select(models, m -> acceptsDrafts && m.isLite() && m.hasImportCode() && m.getWorkflowState() == WorkflowState.DRAFT));
		loaded.put("maintenance", select(models, m -> !m.isLite() && m.isMaintainer() && m.getWorkflowState() == WorkflowState.MAINTENANCE));
		loaded.put("review", select(models, m -> !m.isLite() && m.isReviewer() && m.getWorkflowState() == WorkflowState.REVIEW));
		loaded.put("approve", select(models, m -> !m.isLite() && m.isApprover() && m.getWorkflowState() == WorkflowState.APPROVAL));
		loaded.put("meMaintainer", select(models, m -> !m.isLite() && m.isMaintainer()));
		loaded.put("meReviewer", select(models, m -> !m.isLite() && m.isReviewer()));
		loaded.put("meApprover", select(models, m -> !m.isLite() && m.isApprover()));
		return loaded;
	}

	private static List<ModelReference> select(List<ModelReferenceImpl> models, Predicate<ModelReferenceImpl> rule) {
		return models.stream().filter(rule).map(ModelReference.class::cast).toList();
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener l) {
		pcs.addPropertyChangeListener(propertyName, l);
	}

	public List<ModelReference> getDrafts() {
		return lists.getOrDefault("draft", List.of());
	}

	public List<ModelReference> getMaintained() {
		return lists.getOrDefault("maintenance", List.of());
	}

	public List<ModelReference> getReview() {
		return lists.getOrDefault("review", List.of());
	}

	public List<ModelReference> getApprove() {
		return lists.getOrDefault("approve", List.of());
	}

	public List<ModelReference> getNewModels() {
		return lists.getOrDefault("new", List.of());
	}

	public List<ModelReference> getMeMaintainer() {
		return lists.getOrDefault("meMaintainer", List.of());
	}

	public List<ModelReference> getMeReview() {
		return lists.getOrDefault("meReviewer", List.of());
	}

	public List<ModelReference> getMeApprover() {
		return lists.getOrDefault("meApprover", List.of());
	}
}
