package galvovan;

import java.util.Optional;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.ui.Shell;

public class Application {

    /** The Shell service; empty while the extension framework has none. */
    public static Optional<Shell> getShell() {
        return Optional.ofNullable(ExtensionFramework.getService(Shell.class));
    }
}
