/*
 * Writes two models from a source repository to a .bmt file with BmtWriter, imports the file into
 * a second repository on the same in-memory H2 database through ImportServiceImpl, and checks what
 * was stored. The store points first at the source, where createModel builds the models. It then
 * points at the target, whose current language receives every language found in the file. The
 * callback skips conflicts and collects the created models, which are compared with those read
 * back by ID from the target's first workspace.
 */
package se.pelrabex.mt.store;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extender.UnknownModelType;
import se.pelrabex.extensions.importservice.MTImportCallback;
import se.pelrabex.extensions.importservice.MTImportConfig;
import se.pelrabex.extensions.merge.MTMerger;
import se.pelrabex.extensions.merge.MergeDifferences;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.WorkflowState;

class BmtRoundTripTest {

	@TempDir
	Path folder;

	@Test
	void writtenModelsImportIntoAnotherRepository() throws Exception {
		System.setProperty("galvovan.home", folder.toString());
		// A random name keeps this in-memory database apart from others in the JVM;
		// DB_CLOSE_DELAY=-1 keeps it until the connection is closed at the end.
		LocalConnection connection = new LocalConnection("jdbc:h2:mem:bmt" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
		MTStoreImpl store = new MTStoreImpl();
		store.setConnection(connection);

		MTRepositoryImpl source = connection.getMTServer().createRepository("Source",
				"<configuration><language uuid=\"sv-uuid\" name=\"Svenska\"/></configuration>");
		// Store calls act on the data source connection's repository, so the models below land in
		// Source until the switch to the target.
		store.setDataSourceConnection(connection.connectTo(source));
		createModel(store, "PROCESS_MODEL", "Inköp", "P1", List.of("Beställ", "Betala"));
		createModel(store, "GENERAL_MODEL", "Karta", null, List.of("Ruta"));
		File file = folder.resolve("export.bmt").toFile();
		BmtWriter.write(file, List.of(source));

		MTRepositoryImpl target = connection.getMTServer().createRepository("Target", MTRepositoryImpl.loadConfigurationContent(MTRepositoryImpl.DEFAULT_CONFIGURATION));
		store.setDataSourceConnection(connection.connectTo(target));
		// Read after the switch, so it is the target's current language, the one every title is
		// checked in below.
		MTLanguage repoLang = store.getCurrentLanguage();

		// As SingleRepositoryDataSource.importModel drives it.
		ImportServiceImpl service = new ImportServiceImpl(store);
		MTImportConfig config = service.createConfig(file);
		config.setAlwaysOverwrite(false);
		config.setImportCopies(true);
		config.setKeepUsersFromImportFile(false);
		config.setLayerTypeMapping(new HashMap<>());
		// The file carries the single language declared in Source's configuration.
		assertEquals(List.of("sv-uuid"), config.getImportFileLanguages().stream().map(MTLanguage::getUUID).toList());
		// Every file language is mapped onto the target's current language; Collectors.toMap would
		// throw on a repeated UUID.
		Map<String, MTLanguage> langMap = config.getImportFileLanguages().stream().collect(Collectors.toMap(lang -> lang.getUUID(), lang -> repoLang));
		config.setLanguageMapping(langMap);
		List<MTModel> importedModels = new ArrayList<>();
		service.runImport(config, new MTImportCallback() {
			public void update(String message, boolean indeterminate, int progress) {
			}

			public <T> MTMerger.MergeResult conflict(MTMerger merger, Class<T> entityClass, MergeDifferences<T> differences) {
				return MTMerger.MergeResult.SKIPPED;
			}

			public <T> void entityCreated(Class<T> entityClass, T entity) {
				// Only created models are collected; other entity classes reported here are
				// ignored.
				if (MTModel.class.isAssignableFrom(entityClass)) {
					importedModels.add((MTModel) entity);
				}
			}
		});

		assertEquals(2, importedModels.size());
		List<MTModelImpl> stored = target.findWorkspaces().get(0).findModelIDs().stream().map(id -> (MTModelImpl) store.getModelStore().findModel(id)).toList();
		assertEquals(2, stored.size());
		// The stored models are expected in creation order, process model first.
		MTModelImpl process = stored.get(0);
		assertEquals("Inköp", process.getTitle(repoLang));
		assertEquals("PROCESS_MODEL", process.getType().getID());
		assertEquals("P1", process.getPrefix());
		assertEquals(WorkflowState.DRAFT, process.getWorkflowState());
		assertEquals(List.of("TASK:Beställ", "TASK:Betala"), symbols(process));
		MTModelImpl general = stored.get(1);
		assertEquals("Karta", general.getTitle(repoLang));
		assertEquals("GENERAL_MODEL", general.getType().getID());
		assertEquals(List.of("TASK:Ruta"), symbols(general));
		// The model reported first to the callback is the one stored first.
		assertEquals(importedModels.get(0).getUUID(), process.getUUID());
		connection.close();
	}

	private static void createModel(MTStoreImpl store, String type, String title, String prefix, List<String> symbols) {
		// Created in the current workspace under a random UUID; a null prefix is passed on as
		// given.
		MTModelImpl model = (MTModelImpl) store.getCurrentWorkspace().createModel(new UnknownModelType(type), UUID.randomUUID().toString());
		model.setTitle(store.getCurrentLanguage(), title);
		model.setPrefix(prefix);
		model.setWorkflowState(WorkflowState.DRAFT);
		model.save();
		// Symbols are added after the model is saved, each of type TASK with the given title.
		symbols.forEach(symbol -> model.createSymbol("TASK", symbol));
	}

	private static List<String> symbols(MTModelImpl model) {
		// Gives each symbol as TYPE:title, in the order findSymbols returns them.
		return model.findSymbols().stream().map(symbol -> symbol.typeID() + ":" + symbol.title()).toList();
	}
}
