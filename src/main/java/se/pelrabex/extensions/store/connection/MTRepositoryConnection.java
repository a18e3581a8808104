/*
 * Connection contract for one repository: name, repository and workspace IDs, open and close that
 * may throw, and string properties.
 */
package se.pelrabex.extensions.store.connection;

public interface MTRepositoryConnection {

	String getName();

	long getRepositoryID();

	long getWorkspaceID();

	void setWorkspaceID(long workspaceID);

	void open() throws Exception;

	void close() throws Exception;

	void setStringProperty(String key, String value);
}
