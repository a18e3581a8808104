/*
 * Keeps one model row and its per-language titles in memory. An object is either read from a row
 * in SELECT order or built new and unsaved with id 0. Setters change only the fields. save()
 * writes them back, inserting on the first save and updating after that, then rewrites every title
 * row and fires an added or changed event when the connection has a store. Because the id doubles
 * as the saved flag, save, remove and createSymbol behave differently before and after the first
 * save.
 */
package se.pelrabex.mt.store;

import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.UnknownModelType;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRevision;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;

/** A model with its titles per language; created unsaved by a workspace, written by save(). */
public class MTModelImpl implements MTCompleteModel {

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * The column order matches the indexes the row constructor reads: 0 id, 1 uuid, 2 repository,
	 * 3 workspace, 4 type id, 5 prefix, 6 workflow state, 7 revision.
	 */
	static final String SELECT = "select model_id, uuid, fk_repository, fk_workspace, type_id, prefix, workflow_state, revision from model";

	private final DatabaseConnection database;
	/** 0 until saved. */
	private long id;
	private final String uuid;
	private final long repositoryID;
	final long workspaceID;
	private ModelType type;
	private String prefix;
	private WorkflowState workflowState;
	/**
	 * The state as last read or written. save() compares it with workflowState to decide whether
	 * status_changed moves; reference comparison is enough for enum constants.
	 */
	private WorkflowState savedWorkflowState;
	private int revision = 1;
	/** Language UUID to title. */
	private final Map<String, String> titles = new LinkedHashMap<>();

	MTModelImpl(DatabaseConnection database, String uuid, long repositoryID, long workspaceID, ModelType type) {
		this.database = database;
		this.uuid = uuid;
		this.repositoryID = repositoryID;
		this.workspaceID = workspaceID;
		this.type = type;
	}

	/**
	 * A null workflow state stays null, while any other text must name a WorkflowState constant or
	 * valueOf throws. The titles are loaded by one extra query for each model read.
	 */
	MTModelImpl(DatabaseConnection database, Object[] row) {
		this(database, (String) row[1], (Long) row[2], (Long) row[3], findModelType((String) row[4]));
		this.id = (Long) row[0];
		this.prefix = (String) row[5];
		this.workflowState = row[6] == null ? null : WorkflowState.valueOf((String) row[6]);
		this.savedWorkflowState = workflowState;
		this.revision = (Integer) row[7];
		for (Object[] title : database.query("select language_uuid, title from model_title where fk_model = ?", id)) {
			titles.put((String) title[0], (String) title[1]);
		}
	}

	/** The model type of that ID among the registered model extensions' types. */
	static ModelType findModelType(String typeID) {
		// Searches the types of every registered model extension in service order and takes the
		// first with an equal ID. An unknown ID gives an UnknownModelType that wraps it instead of
		// null.
		return ExtensionFramework.getServices(ModelExtension.class).stream()
				.flatMap(extension -> extension.getModelTypes().stream())
				.filter(type -> type.getID().equals(typeID))
				.map(ModelType.class::cast)
				.findFirst()
				.orElseGet(() -> new UnknownModelType(typeID));
	}

	@Override
	public long getID() {
		return id;
	}

	@Override
	public String getUUID() {
		return uuid;
	}

	@Override
	public long getRepositoryID() {
		return repositoryID;
	}

	@Override
	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public ModelType getType() {
		return type;
	}

	@Override
	public void setType(ModelType type) {
		this.type = type;
	}

	/** The title in the store's current language, else the first one the model has. */
	@Override
	public String getTitle() {
		MTStoreImpl store = database.store;
		MTLanguage language = store == null ? null : store.getCurrentLanguage();
		String title = language == null ? null : titles.get(language.getUUID());
		// Example: with titles {sv: A, en: B} and current language en, this gives B. With no
		// store, no current language or no title in that language, it gives A, the first one put,
		// because the map keeps insertion order. With no titles at all it gives null.
		return title != null || titles.isEmpty() ? title : titles.values().iterator().next();
	}

	public String getTitle(MTLanguage language) {
		return titles.get(language.getUUID());
	}

	@Override
	public void setTitle(MTLanguage language, String title) {
		titles.put(language.getUUID(), title);
	}

	@Override
	public WorkflowState getWorkflowState() {
		return workflowState;
	}

	@Override
	public void setWorkflowState(WorkflowState state) {
		this.workflowState = state;
	}

	@Override
	public MTRevision getRevision() {
		return () -> revision;
	}

	/**
	 * Inserts or updates the model and its titles; the status-change time moves when the workflow state changed.
	 * A model inserted into the lite repository is a draft sent in: it gets a short random import code, and the
	 * signed-in user, its author, is its maintainer.
	 */
	@Override
	public void save() {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		String state = workflowState == null ? null : workflowState.name();
		// An id of 0 means the model has never been saved, so this flag chooses insert or update
		// and, later, the added or changed event.
		boolean added = id == 0;
		if (added) {
			// Reads the repository's lite flag; get(0) throws if the repository row does not
			// exist.
			boolean lite = (Boolean) database.query("select lite from repository where id = ?", repositoryID).get(0)[0];
			id = database.insert("insert into model (uuid, fk_repository, fk_workspace, type_id, prefix, workflow_state, status_changed, import_code) values (?, ?, ?, ?, ?, ?, ?, ?)",
					uuid, repositoryID, workspaceID, type.getID(), prefix, state, now, lite ? newImportCode() : null);
			if (lite) {
				// This runs after the insert because the role row needs the new model id.
				database.getMTServer().addRole(id, database.getMTServer().findCurrentUser(), "MAINTAINER");
			}
		} else {
			database.update("update model set type_id = ?, prefix = ?, workflow_state = ? where model_id = ?", type.getID(), prefix, state, id);
			if (workflowState != savedWorkflowState) {
				database.update("update model set status_changed = ? where model_id = ?", now, id);
			}
		}
		savedWorkflowState = workflowState;
		// Titles are rewritten in full on every save: all rows are deleted, then each map entry is
		// inserted.
		database.update("delete from model_title where fk_model = ?", id);
		titles.forEach((language, title) -> database.update("insert into model_title (fk_model, language_uuid, title) values (?, ?, ?)", id, language, title));
		MTStoreImpl store = database.store;
		if (store != null) {
			if (added) {
				store.modelStore.fireModelAdded(this);
			} else {
				store.modelStore.fireModelChanged(this);
			}
		}
	}

	/** Six letters and digits, without those that look alike. */
	private static String newImportCode() {
		String characters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			// Each of the six picks is uniform over the 32 characters, which gives 32^6 =
			// 1,073,741,824 possible codes.
			code.append(characters.charAt(RANDOM.nextInt(characters.length())));
		}
		return code.toString();
	}

	/** Deletes the model with its titles, symbols and user roles. */
	@Override
	public boolean remove() {
		// An unsaved model has no row, so nothing is deleted and no event fires.
		if (id == 0) {
			return false;
		}
		database.update("delete from model where model_id = ?", id);
		MTStoreImpl store = database.store;
		if (store != null) {
			store.modelStore.fireModelRemoved(this);
		}
		return true;
	}

	public List<Symbol> findSymbols() {
		List<Symbol> symbols = new ArrayList<>();
		for (Object[] row : database.query("select id, type_id, title from symbol where fk_model = ? order by id", id)) {
			symbols.add(new Symbol((Long) row[0], (String) row[1], (String) row[2]));
		}
		return symbols;
	}

	/** Inserts a symbol into this saved model; it gets the model's group and permissions. */
	public Symbol createSymbol(String symbolTypeID, String title) {
		// The insert copies the repository, group and permissions from this model's own row in the
		// same statement. The select finds a row only when the model has been saved.
		long symbolID = database.insert("insert into symbol (fk_model, fk_repository, type_id, title, fk_group, permissions) "
				+ "select model_id, fk_repository, ?, ?, fk_group, permissions from model where model_id = ?", symbolTypeID, title, id);
		return new Symbol(symbolID, symbolTypeID, title);
	}

	MTWorkspaceImpl findWorkspace() {
		return database.getMTServer().findWorkspace(workspaceID);
	}

	MTRepositoryImpl findRepository() {
		return database.getMTServer().findRepository(repositoryID);
	}
}
