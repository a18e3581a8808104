package galvovan.repository.manager;

import java.util.EventObject;

import se.pelrabex.extensions.store.connection.MTRepositoryConnection;

/** A change of one repository; the source is the RepositorySourceModel. */
public class RepositorySourceModelEvent extends EventObject {

	private final MTRepositoryConnection repository;
	private final String oldName;
	private final String newName;

	public RepositorySourceModelEvent(RepositorySourceModel source, MTRepositoryConnection repository, String oldName, String newName) {
		super(source);
		this.repository = repository;
		this.oldName = oldName;
		this.newName = newName;
	}

	public MTRepositoryConnection getRepository() {
		return repository;
	}

	public String getOldName() {
		return oldName;
	}

	public String getNewName() {
		return newName;
	}
}
