/*
 * A chained query: models and select each return an MTQuery, and execute runs it.
 */
package se.pelrabex.extensions.store;

import java.util.Collection;

public interface MTQuery {

	MTQuery models();

	MTQuery select(Collection<Long> ids);

	MTQueryResult execute();
}
