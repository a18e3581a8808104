/*
 * A stored model with its numeric ID, prefix, type, per-language titles, workflow state and
 * revision, and a save method.
 */
package se.pelrabex.extensions.store;

import se.pelrabex.extensions.type.ModelType;

public interface MTModel extends MTModelHeader, MTNamedObject {

	long getID();

	String getPrefix();

	ModelType getType();

	void setType(ModelType type);

	void setTitle(MTLanguage language, String title);

	WorkflowState getWorkflowState();

	void setWorkflowState(WorkflowState state);

	MTRevision getRevision();

	void save();
}
