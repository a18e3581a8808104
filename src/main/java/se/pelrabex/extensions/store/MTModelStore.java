/*
 * Finds one model by ID or several from a collection of IDs, and adds or removes store listeners.
 */
package se.pelrabex.extensions.store;

import java.util.Collection;
import java.util.List;

import se.pelrabex.extensions.store.event.MTModelStoreListener;

public interface MTModelStore {

	List<MTModel> findModels(Collection<Long> modelIDs);

	MTModel findModel(long modelID);

	void addMTModelStoreListener(MTModelStoreListener l);

	void removeMTModelStoreListener(MTModelStoreListener l);
}
