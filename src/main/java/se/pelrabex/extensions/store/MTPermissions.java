/*
 * Three shared instances stand for the only values 0, 1 and 2, and the private constructor allows
 * no others. valueOf maps 1 and 2 to their instances and every other int to no access control, so
 * an unknown value does not round-trip. For example, valueOf(5).getValue() returns 0.
 */
package se.pelrabex.extensions.store;

/** The permission scheme of a permission group's content; its value is what the content rows store. */
public final class MTPermissions {

	private static final MTPermissions NO_ACCESS_CONTROL = new MTPermissions(0);
	private static final MTPermissions GROUP_WRITE = new MTPermissions(1);
	private static final MTPermissions GROUP_PRIVATE = new MTPermissions(2);

	private final int value;

	private MTPermissions(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static MTPermissions getGroupWrite() {
		return GROUP_WRITE;
	}

	public static MTPermissions getGroupPrivate() {
		return GROUP_PRIVATE;
	}

	public static MTPermissions getNoAccessControl() {
		return NO_ACCESS_CONTROL;
	}

	public static MTPermissions valueOf(int value) {
		return value == 1 ? GROUP_WRITE : value == 2 ? GROUP_PRIVATE : NO_ACCESS_CONTROL;
	}

	/**
	 * Compares by value and treats two nulls as equal while null and non-null differ; different
	 * from Object.equals, which this class does not override.
	 */
	public static boolean equals(MTPermissions a, MTPermissions b) {
		return a == null ? b == null : b != null && a.value == b.value;
	}
}
