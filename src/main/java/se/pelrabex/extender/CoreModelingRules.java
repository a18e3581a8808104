package se.pelrabex.extender;

import java.util.Set;

import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.type.rule.RuleResult;

/** The core extension's rules: a swimlane model takes every symbol type but events and decisions. */
public class CoreModelingRules implements ModelingRules {

	private static final Set<String> NOT_IN_SWIMLANE_MODEL = Set.of("EVENT", "DECISION");

	@Override
	public boolean applyTo(ModelType modelType) {
		return modelType.getID().equals("SWIMLANE_MODEL");
	}

	@Override
	public RuleResult acceptSymbol(ModelType modelType, SymbolType symbolType) {
		boolean ok = !applyTo(modelType) || !NOT_IN_SWIMLANE_MODEL.contains(symbolType.getID());
		return () -> ok;
	}
}
