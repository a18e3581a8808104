package se.pelrabex.mt.workflow;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.store.MTModelImpl;

/** A draft of the lite repository, found by its import code: its id and its title, read at once. */
public class Draft {

	private final long id;
	private final String title;

	/** The title is the one in that language, else the model's title in the store's current language. */
	public Draft(MTCompleteModel model, MTLanguage language) {
		String inLanguage = model instanceof MTModelImpl impl ? impl.getTitle(language) : null;
		this.id = model.getID();
		this.title = inLanguage != null ? inLanguage : model.getTitle();
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
}
