/*
 * An interface with no members, so any class may implement it as a page.
 */
package se.pelrabex.extensions.ui;

public interface Page {
}
