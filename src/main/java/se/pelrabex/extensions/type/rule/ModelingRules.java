/*
 * Rules that say which model types they cover and whether a symbol type is accepted in one.
 */
package se.pelrabex.extensions.type.rule;

import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

public interface ModelingRules {

	boolean applyTo(ModelType modelType);

	RuleResult acceptSymbol(ModelType modelType, SymbolType symbolType);
}
