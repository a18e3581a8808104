package se.pelrabex.extensions.type;

import java.util.Collection;

/** A service that brings model, symbol and edge types. */
public interface ModelExtension {

	Collection<? extends ModelType> getModelTypes();

	Collection<? extends SymbolType> getSymbolTypes();

	Collection<? extends EdgeType> getEdgeTypes();
}
