package se.pelrabex.mt.store;

/** A symbol of a model. */
public record Symbol(long id, String typeID, String title) {
}
