/*
 * Looks up models through the store's current server and tells registered listeners when models
 * are added, removed or changed. The fire methods are package-private, so callers in the package
 * invoke them after making a change. Listeners sit in a CopyOnWriteArrayList, so adding or
 * removing one during a notification affects only later notifications.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelStore;
import se.pelrabex.extensions.store.event.MTModelStoreListener;
import se.pelrabex.extensions.store.event.ModelChangeEvent;

/** The models of the store's current database, and the listeners of their changes. */
class ModelStoreImpl implements MTModelStore {

	private final MTStoreImpl store;
	private final List<MTModelStoreListener> listeners = new CopyOnWriteArrayList<>();

	ModelStoreImpl(MTStoreImpl store) {
		this.store = store;
	}

	@Override
	public List<MTModel> findModels(Collection<Long> modelIDs) {
		List<MTModel> models = new ArrayList<>();
		// Ids with no model are skipped, so the result can be shorter than the input. The order
		// follows the input, and duplicates repeat.
		for (long id : modelIDs) {
			MTModel model = findModel(id);
			if (model != null) {
				models.add(model);
			}
		}
		return models;
	}

	@Override
	public MTModelImpl findModel(long modelID) {
		// getServer() is asked at each call, so the lookup uses whatever server the store holds at
		// that moment.
		return store.getServer().findModel(modelID);
	}

	@Override
	public void addMTModelStoreListener(MTModelStoreListener l) {
		listeners.add(l);
	}

	@Override
	public void removeMTModelStoreListener(MTModelStoreListener l) {
		listeners.remove(l);
	}

	void fireModelAdded(MTModelImpl model) {
		for (MTModelStoreListener l : listeners) {
			// The workspace and repository are looked up again for each listener.
			l.modelAdded(model, model.findWorkspace(), model.findRepository());
		}
	}

	void fireModelRemoved(MTModelImpl model) {
		for (MTModelStoreListener l : listeners) {
			l.modelRemoved(model.getUUID(), model.getType(), model.findWorkspace(), model.findRepository());
		}
	}

	void fireModelChanged(MTModelImpl model) {
		// One event object is shared by all listeners.
		ModelChangeEvent event = new ModelChangeEvent(model);
		for (MTModelStoreListener l : listeners) {
			l.modelChanged(model, event);
		}
	}
}
