/*
 * Wraps one row of the workspace table and reaches the models stored under it through the shared
 * DatabaseConnection. Title, locked and active are read once at construction. Models are found by
 * id list or by uuid in the model table. createQuery returns a query object whose execute loads
 * each model through the server and keeps only those whose workspace id is this one.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTQuery;
import se.pelrabex.extensions.store.MTQueryResult;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.type.ModelType;

/** A workspace of a repository: the models live in one. */
public class MTWorkspaceImpl implements MTWorkspace {

	/**
	 * The column order must match the indexes the constructor reads.
	 */
	static final String SELECT = "select id, fk_repository, title, locked, active from workspace";

	final DatabaseConnection database;
	private final long id;
	final long repositoryID;
	private final String title;
	private final boolean locked;
	private final boolean active;

	MTWorkspaceImpl(DatabaseConnection database, Object[] row) {
		this.database = database;
		this.id = (Long) row[0];
		this.repositoryID = (Long) row[1];
		this.title = (String) row[2];
		this.locked = (Boolean) row[3];
		this.active = (Boolean) row[4];
	}

	public long getID() {
		return id;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public boolean isLocked() {
		return locked;
	}

	@Override
	public boolean isActive() {
		return active;
	}

	public void setLocked(boolean locked) {
		// Only the stored row changes. The locked field keeps its constructed value, so isLocked
		// on this object still returns the old state.
		database.update("update workspace set locked = ? where id = ?", locked, id);
	}

	/** Deletes the workspace with its models. */
	public void remove() {
		database.update("delete from workspace where id = ?", id);
	}

	@Override
	public List<Long> findModelIDs() {
		List<Long> ids = new ArrayList<>();
		// Ids come back in ascending order, and the list is empty when the workspace has no
		// models.
		for (Object[] row : database.query("select model_id from model where fk_workspace = ? order by model_id", id)) {
			ids.add((Long) row[0]);
		}
		return ids;
	}

	@Override
	public MTModelImpl findModel(String uuid) {
		// The first matching row is used; null is returned when none matches.
		List<Object[]> rows = database.query(MTModelImpl.SELECT + " where fk_workspace = ? and uuid = ?", id, uuid);
		return rows.isEmpty() ? null : new MTModelImpl(database, rows.get(0));
	}

	/** An unsaved model of this workspace. */
	@Override
	public MTModelImpl createModel(ModelType type, String uuid) {
		// Only builds the object with this workspace's repository and id; nothing is written to
		// the database here.
		return new MTModelImpl(database, uuid, repositoryID, id, type);
	}

	/** models() picks this workspace's models, select(ids) those of them with these ids. */
	@Override
	public MTQuery createQuery() {
		return new MTQuery() {

			// Stays null unless select is called, in which case execute takes every model of the
			// workspace.
			private Collection<Long> ids;

			@Override
			public MTQuery models() {
				return this;
			}

			@Override
			public MTQuery select(Collection<Long> ids) {
				this.ids = ids;
				return this;
			}

			@Override
			public MTQueryResult execute() {
				List<MTModelImpl> models = new ArrayList<>();
				// Each id is loaded through the server and kept only if the model exists and
				// belongs to this workspace, so ids from other workspaces passed to select are
				// dropped without error. The order follows the id source: ascending for
				// findModelIDs, the collection's own order for select.
				for (long modelID : ids == null ? findModelIDs() : ids) {
					MTModelImpl model = database.getMTServer().findModel(modelID);
					if (model != null && model.workspaceID == id) {
						models.add(model);
					}
				}
				return new MTQueryResult() {
					@Override
					public <T> MTIterator<T> getHeaderIterator(Class<T> headerClass) {
						// Each call builds a new iterator over the same list. The stream is lazy,
						// so a header class that MTModelImpl is not an instance of fails with
						// ClassCastException only when next() is called.
						Iterator<T> iterator = models.stream().map(headerClass::cast).iterator();
						return new MTIterator<T>() {
							@Override
							public boolean hasNext() {
								return iterator.hasNext();
							}

							@Override
							public T next() {
								return iterator.next();
							}
						};
					}
				};
			}
		};
	}
}
