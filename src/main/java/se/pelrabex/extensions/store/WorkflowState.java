package se.pelrabex.extensions.store;

public enum WorkflowState {
	DRAFT("pencil.png");

	private final String smallIconName;

	WorkflowState(String smallIconName) {
		this.smallIconName = smallIconName;
	}

	public String getSmallIconName() {
		return smallIconName;
	}
}
