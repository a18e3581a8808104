package galvovan;

/** Preferences whose changes ApplicationProfileDudemeister announces, by name. */
public enum ApplicationPreference {
	LocalRepository
}
