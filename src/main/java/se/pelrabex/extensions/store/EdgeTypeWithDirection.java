/*
 * Pairs an edge type with its direction relative to a swimlane.
 */
package se.pelrabex.extensions.store;

import se.pelrabex.extensions.type.EdgeType;

public record EdgeTypeWithDirection(EdgeType edgeType, SwimlaneRelationDirection direction) {
}
