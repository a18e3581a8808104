/*
 * The view of a workspace that repository state listeners get: whether it is active.
 */
package se.pelrabex.extensions.store;

public interface MTWorkspaceHeader {

	boolean isActive();
}
