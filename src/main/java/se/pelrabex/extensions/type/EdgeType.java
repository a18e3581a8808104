/*
 * An edge type that a ModelExtension brings, known by an ID and a name.
 */
package se.pelrabex.extensions.type;

public interface EdgeType {

	String getID();

	String getName();
}
