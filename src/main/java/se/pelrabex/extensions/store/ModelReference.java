package se.pelrabex.extensions.store;

import java.time.Duration;

import se.pelrabex.extensions.type.ModelType;

/** What a list shows of a model that may live in another repository. */
public interface ModelReference {

	String getUUID();

	long getRepositoryID();

	String getRepositoryTitle();

	long getWorkspaceID();

	String getWorkspaceTitle();

	long getID();

	WorkflowState getWorkflowState();

	String getTitle();

	Duration getTimeSinceStatusChange();

	ModelType getType();

	String getPrefix();

	Integer getRevision();
}
