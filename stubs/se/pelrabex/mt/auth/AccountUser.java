/* Stands in for a user of the sign-in service's account (part of the MTAuth stand-in). */
package se.pelrabex.mt.auth;

public record AccountUser(String userId, String firstName, String lastName) {
}
