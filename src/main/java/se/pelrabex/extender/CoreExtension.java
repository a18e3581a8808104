/*
 * Supplies three fixed, immutable lists of types: model types, symbol types and edge types. All
 * model types share the single CORE family. A single record, CoreType, serves as both symbol type
 * and edge type, so both lists share one implementation.
 */
package se.pelrabex.extender;

import java.util.Collection;
import java.util.List;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelFamily;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

/** The model, symbol and edge types the program brings itself. */
public class CoreExtension implements ModelExtension {

	/**
	 * ModelFamily is built from a lambda returning "CORE", and this one instance is shared by
	 * every core model type.
	 */
	private static final ModelFamily CORE = () -> "CORE";

	/**
	 * These IDs are what CoreModelingRules matches on, such as "SWIMLANE_MODEL", "EVENT" and
	 * "DECISION".
	 */
	private static final List<ModelType> MODEL_TYPES = List.of(
		new CoreModelType("GENERAL_MODEL", "General model"),
		new CoreModelType("PROCESS_MODEL", "Process model"),
		new CoreModelType("SWIMLANE_MODEL", "Swimlane model"));

	private static final List<SymbolType> SYMBOL_TYPES = List.of(
		new CoreType("ROLE", "Role"),
		new CoreType("TASK", "Task"),
		new CoreType("EVENT", "Event"),
		new CoreType("DECISION", "Decision"),
		new CoreType("DOCUMENT", "Document"),
		new CoreType("SYSTEM", "System"),
		new CoreType("TEXT", "Text"),
		new CoreType("WEB_COMPONENT", "Web component"));

	private static final List<EdgeType> EDGE_TYPES = List.of(
		new CoreType("FLOW", "Flow"),
		new CoreType("ASSOCIATION", "Association"));

	@Override
	public Collection<ModelType> getModelTypes() {
		return MODEL_TYPES;
	}

	@Override
	public Collection<SymbolType> getSymbolTypes() {
		return SYMBOL_TYPES;
	}

	@Override
	public Collection<EdgeType> getEdgeTypes() {
		return EDGE_TYPES;
	}

	/**
	 * As a record, it gets equals and hashCode over both id and name.
	 */
	private record CoreModelType(String id, String name) implements ModelType {

		@Override
		public String getID() {
			return id;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public ModelFamily getFamily() {
			return CORE;
		}
	}

	/** A symbol or edge type. */
	private record CoreType(String id, String name) implements SymbolType, EdgeType {

		@Override
		public String getID() {
			return id;
		}

		@Override
		public String getName() {
			return name;
		}
	}
}
