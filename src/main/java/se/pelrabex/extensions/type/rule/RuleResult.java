/*
 * The outcome of a rule check, reduced to pass or fail.
 */
package se.pelrabex.extensions.type.rule;

public interface RuleResult {

	boolean isOk();
}
