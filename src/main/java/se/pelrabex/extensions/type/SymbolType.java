/*
 * A symbol type from a ModelExtension; _DrawableIcon colours it by its ID and letters it by its
 * name.
 */
package se.pelrabex.extensions.type;

public interface SymbolType {

	String getID();

	String getName();
}
