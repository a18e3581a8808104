/*
 * Settings for one import, made by MTImportService.createConfig from a file: overwrite, copy and
 * keep-users switches, and mappings for layer types and for the languages getImportFileLanguages
 * lists.
 */
package se.pelrabex.extensions.importservice;

import java.util.Collection;
import java.util.Map;

import se.pelrabex.extensions.store.MTLanguage;

public interface MTImportConfig {

	void setAlwaysOverwrite(boolean alwaysOverwrite);

	void setImportCopies(boolean importCopies);

	void setKeepUsersFromImportFile(boolean keepUsers);

	Collection<MTLanguage> getImportFileLanguages();

	void setLayerTypeMapping(Map<String, String> mapping);

	void setLanguageMapping(Map<String, MTLanguage> mapping);
}
