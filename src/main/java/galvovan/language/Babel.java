/*
 * Loads the language resource bundle once, for the default locale, and hands the same bundle to
 * every caller through a single eagerly created instance.
 */
package galvovan.language;

import java.util.ResourceBundle;

/** The application's language bundle, galvovan/language/language.properties. */
public class Babel {

    private static final Babel INSTANCE = new Babel();

    private final ResourceBundle languageBundle = ResourceBundle.getBundle("galvovan.language.language");

    private Babel() {
    }

    public static Babel getInstance() {
        return INSTANCE;
    }

    public ResourceBundle getLanguageBundle() {
        return languageBundle;
    }
}
