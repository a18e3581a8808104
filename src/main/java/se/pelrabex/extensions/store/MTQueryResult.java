/*
 * A query result that is read through an iterator of the header class the caller asks for.
 */
package se.pelrabex.extensions.store;

public interface MTQueryResult {

	<T> MTIterator<T> getHeaderIterator(Class<T> headerClass);
}
