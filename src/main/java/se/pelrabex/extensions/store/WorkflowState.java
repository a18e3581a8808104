package se.pelrabex.extensions.store;

/** Where a model is in the workflow: a draft, then maintenance, review, approval and approved. */
public enum WorkflowState {
	DRAFT("pencil.png"),
	MAINTENANCE("wrench.png"),
	REVIEW("eye.png"),
	APPROVAL("stamp.png"),
	APPROVED("check.png");

	private final String smallIconName;

	WorkflowState(String smallIconName) {
		this.smallIconName = smallIconName;
	}

	public String getSmallIconName() {
		return smallIconName;
	}
}
