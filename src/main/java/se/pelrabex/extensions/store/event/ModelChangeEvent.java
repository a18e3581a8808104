package se.pelrabex.extensions.store.event;

import java.util.EventObject;

/** A saved change of a model; the source is the model. */
public class ModelChangeEvent extends EventObject {

	public ModelChangeEvent(Object source) {
		super(source);
	}
}
