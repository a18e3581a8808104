/*
 * An Iterator that adds no members of its own.
 */
package se.pelrabex.extensions.store;

import java.util.Iterator;

public interface MTIterator<T> extends Iterator<T> {
}
