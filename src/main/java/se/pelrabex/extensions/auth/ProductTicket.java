/*
 * Lists the available servers, an optional default one, and two local-repository switches.
 */
package se.pelrabex.extensions.auth;

import java.util.List;
import java.util.Optional;

public interface ProductTicket {

	List<Server> getServers();

	Optional<Server> getDefaultServer();

	boolean isLocalRepositoriesEnabled();

	boolean isMultipleLocalReposEnabled();
}
