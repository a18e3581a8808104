/*
 * A user's first and last name, plus forgetMe.
 */
package se.pelrabex.extensions.auth;

public interface UserIdentity {

	String getFirstName();

	String getLastName();

	void forgetMe();
}
