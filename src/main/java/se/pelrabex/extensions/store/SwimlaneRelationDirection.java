package se.pelrabex.extensions.store;

/** Which way the edge between a swimlane and a related symbol points. */
public enum SwimlaneRelationDirection {
	FROM_SWIMLANE,
	TO_SWIMLANE
}
