/*
 * A hook that applies a repository's configuration, given one of its workspaces.
 */
package se.pelrabex.extensions.repoconfig;

import se.pelrabex.extensions.store.MTWorkspace;

public interface ConfigurationHandler {

	void setupConfiguration(MTWorkspace workspace);
}
