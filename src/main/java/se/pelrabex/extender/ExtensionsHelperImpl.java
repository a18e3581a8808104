/*
 * Reads the model extensions from the bundle context on every call and caches nothing, so
 * extensions registered later are seen. The symbol and edge lists join each extension's types in
 * reference order and keep duplicates. A model type lookup returns the first type whose ID
 * matches.
 */
package se.pelrabex.extender;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

/** Looks up types among the model extensions registered on a bundle context. */
public class ExtensionsHelperImpl {

	private final BundleContext context;

	public ExtensionsHelperImpl(BundleContext context) {
		this.context = context;
	}

	/** The model type of that ID, or an UnknownModelType if no model extension brings it. */
	public ModelType getModelType(String modelTypeID) {
		for (ModelExtension extension : getModelExtensions()) {
			for (ModelType type : extension.getModelTypes()) {
				if (type.getID().equals(modelTypeID)) {
					return type;
				}
			}
		}
		// A fresh fallback that keeps the ID, so a model whose extension is absent still gets a
		// type.
		return new UnknownModelType(modelTypeID);
	}

	public List<SymbolType> getSymbolTypes() {
		List<SymbolType> types = new ArrayList<>();
		for (ModelExtension extension : getModelExtensions()) {
			types.addAll(extension.getSymbolTypes());
		}
		return types;
	}

	public List<EdgeType> getEdgeTypes() {
		List<EdgeType> types = new ArrayList<>();
		for (ModelExtension extension : getModelExtensions()) {
			types.addAll(extension.getEdgeTypes());
		}
		return types;
	}

	private List<ModelExtension> getModelExtensions() {
		List<ModelExtension> extensions = new ArrayList<>();
		try {
			for (ServiceReference<ModelExtension> ref : context.getServiceReferences(ModelExtension.class, null)) {
				extensions.add(context.getService(ref));
			}
		} catch (InvalidSyntaxException ex) {
			// The checked lookup exception is rethrown as unchecked, so callers need no handler.
			throw new IllegalStateException(ex);
		}
		return extensions;
	}
}
