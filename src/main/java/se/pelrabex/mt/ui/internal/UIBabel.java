/*
 * Gives one shared instance that looks up the UI's strings by key in a resource bundle, loaded
 * once when the class initializes.
 */
package se.pelrabex.mt.ui.internal;

import java.util.ResourceBundle;

/** The UI library's own language bundle, se/pelrabex/mt/ui/internal/ui.properties. */
public class UIBabel {

    private static final UIBabel INSTANCE = new UIBabel();

    private final ResourceBundle bundle = ResourceBundle.getBundle("se.pelrabex.mt.ui.internal.ui");

    private UIBabel() {
    }

    public static UIBabel getInstance() {
        return INSTANCE;
    }

    public String getString(String key) {
        // Throws MissingResourceException for an unknown key.
        return bundle.getString(key);
    }
}
