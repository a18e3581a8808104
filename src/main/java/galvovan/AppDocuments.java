/*
 * Builds Swing actions that open an application document in the desktop browser, taking the URL
 * from the language bundle's text under the document type's key.
 */
package galvovan;

import galvovan.language.Babel;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;

/** The application's documents, opened in the browser. */
public class AppDocuments {

	public enum AppDocType {
		USER_GUIDE("AppDocuments.userGuideURL");

		private final String urlKey;

		AppDocType(String urlKey) {
			this.urlKey = urlKey;
		}
	}

	public static Action getOpenDocAction(AppDocType type) {
		return new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// The URL is read from the bundle on each click; a malformed URL or a browser
					// failure is only logged as a warning and nothing is shown to the user.
					Desktop.getDesktop().browse(new URI(Babel.getInstance().getLanguageBundle().getString(type.urlKey)));
				} catch (URISyntaxException | IOException ex) {
					Logger.getLogger(AppDocuments.class.getName()).log(Level.WARNING, null, ex);
				}
			}
		};
	}
}
