/*
 * Exposes only a server's name, through its single member.
 */
package se.pelrabex.extensions.auth;

public interface Server {

	String getName();
}
