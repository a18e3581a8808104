/*
 * Reads the configuration XML stored on the workspace's repository and creates each listed
 * language the repository lacks, matched by uuid. The workspace must be an MTWorkspaceImpl,
 * because its database and repository ID are used to find the repository.
 */
package se.pelrabex.mt.store;

import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import se.pelrabex.extensions.repoconfig.ConfigurationHandler;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.mt.tools.XmlDocuments;

/** Applies a repository's configuration: adds the languages its &lt;language uuid=".." name=".."/&gt; elements name and the repository lacks. */
public class ConfigurationHandlerImpl implements ConfigurationHandler {

	@Override
	public void setupConfiguration(MTWorkspace workspace) {
		MTWorkspaceImpl workspaceImpl = (MTWorkspaceImpl) workspace;
		MTRepositoryImpl repository = workspaceImpl.database.getMTServer().findRepository(workspaceImpl.repositoryID);
		String configuration = repository.getConfigurationContent();
		if (configuration == null) {
			return;
		}
		// Holds the uuids already present and, as languages are created, the new ones too, so a
		// uuid listed twice is created only once.
		Set<String> present = new HashSet<>();
		for (MTLanguage language : repository.findLanguages()) {
			present.add(language.getUUID());
		}
		NodeList languages;
		try {
			// getElementsByTagName finds language elements at any depth in the configuration.
			languages = XmlDocuments.newDocumentBuilder()
					.parse(new InputSource(new StringReader(configuration))).getElementsByTagName("language");
		} catch (Exception ex) {
			// The configuration is parsed before anything is created, so configuration that cannot
			// be parsed fails the whole setup with no language added.
			throw new IllegalStateException("Could not read the configuration of " + repository.getTitle(), ex);
		}
		for (int i = 0; i < languages.getLength(); i++) {
			Element language = (Element) languages.item(i);
			if (present.add(language.getAttribute("uuid"))) {
				repository.createLanguage(language.getAttribute("uuid"), language.getAttribute("name"));
			}
		}
	}
}
