package se.pelrabex.extender;

import se.pelrabex.extensions.type.ModelFamily;
import se.pelrabex.extensions.type.ModelType;

/** The type of a model whose type ID no model extension provides. */
public class UnknownModelType implements ModelType {

	private final String typeID;

	public UnknownModelType(String typeID) {
		this.typeID = typeID;
	}

	@Override
	public String getID() {
		return typeID;
	}

	@Override
	public String getName() {
		return typeID;
	}

	@Override
	public ModelFamily getFamily() {
		return () -> "UNKNOWN";
	}
}
