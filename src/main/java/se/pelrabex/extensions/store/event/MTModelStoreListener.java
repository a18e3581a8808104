/*
 * Callbacks for store events on models and their revisions. Most pass the model with its workspace
 * and repository. A removal passes only the uuid and model type, and a change passes a model
 * header with a ModelChangeEvent.
 */
package se.pelrabex.extensions.store.event;

import java.util.EventListener;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.type.ModelType;

public interface MTModelStoreListener extends EventListener {

	void modelAdded(MTModel model, MTWorkspace workspace, MTRepository repository);

	void modelRemoved(String uuid, ModelType modelType, MTWorkspace workspace, MTRepository repository);

	void modelChanged(MTModelHeader model, ModelChangeEvent event);

	void revisionCreated(MTModel model, MTWorkspace workspace, MTRepository repository);

	void revisionLocked(MTModel model, MTWorkspace workspace, MTRepository repository);

	void revisionChanged(MTModel model, MTWorkspace workspace, MTRepository repository);
}
