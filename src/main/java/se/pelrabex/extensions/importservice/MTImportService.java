/*
 * Imports a file in two steps: first createConfig, then runImport with that config.
 */
package se.pelrabex.extensions.importservice;

import java.io.File;

public interface MTImportService {

	MTImportConfig createConfig(File file) throws Exception;

	void runImport(MTImportConfig config, MTImportCallback callback) throws Exception;
}
