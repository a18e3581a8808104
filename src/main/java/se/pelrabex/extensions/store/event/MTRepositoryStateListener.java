/*
 * A listener that registers through MTStore's add and remove methods and is told of a repository
 * opening and closing, each time with a workspace header.
 */
package se.pelrabex.extensions.store.event;

import java.util.EventListener;

import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTWorkspaceHeader;

public interface MTRepositoryStateListener extends EventListener {

	void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace);

	void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace);
}
