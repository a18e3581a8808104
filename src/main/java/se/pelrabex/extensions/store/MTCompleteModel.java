package se.pelrabex.extensions.store;

/** A model read whole, with its content. */
public interface MTCompleteModel extends MTModel {
}
