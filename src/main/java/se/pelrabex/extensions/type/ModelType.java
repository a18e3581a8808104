/*
 * A model type that a ModelExtension brings: an ID, a name and its family.
 */
package se.pelrabex.extensions.type;

public interface ModelType {

	String getID();

	String getName();

	ModelFamily getFamily();
}
