package galvovan;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/** The user's profile: announces changes of the ApplicationPreferences to its listeners. */
public class ApplicationProfileDudemeister {

	private static final ApplicationProfileDudemeister INSTANCE = new ApplicationProfileDudemeister();

	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	public static ApplicationProfileDudemeister instance() {
		return INSTANCE;
	}

	/** Whether the international font is used: application property internationalFont, false by default. */
	public boolean isInternationalFont() {
		return Boolean.parseBoolean(ApplicationProperties.getProperty("internationalFont"));
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		pcs.addPropertyChangeListener(l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		pcs.removePropertyChangeListener(l);
	}
}
