package se.pelrabex.mt.store;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import se.pelrabex.extensions.importservice.MTImportCallback;
import se.pelrabex.extensions.importservice.MTImportConfig;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.WorkflowState;

/**
 * Imports the models of a .bmt file into the store's current workspace: the models of the active workspace of each repository in the file.
 * A model whose uuid is already in the workspace is imported as a copy with a new uuid when the config says importCopies, otherwise skipped.
 */
public class ImportServiceImpl implements MTImportService {

	private static final Logger LOG = Logger.getLogger(ImportServiceImpl.class.getName());

	private final MTStore store;

	public ImportServiceImpl(MTStore store) {
		this.store = store;
	}

	@Override
	public MTImportConfig createConfig(File file) throws Exception {
		return new ImportConfig(BmtFile.read(file));
	}

	@Override
	public void runImport(MTImportConfig config, MTImportCallback callback) {
		ImportConfig importConfig = (ImportConfig) config;
		List<BmtFile.Model> models = new ArrayList<>();
		for (BmtFile.Repository repository : importConfig.repositories) {
			repository.workspaces().stream().filter(BmtFile.Workspace::active).forEach(workspace -> models.addAll(workspace.models()));
		}
		MTWorkspace workspace = store.getCurrentWorkspace();
		for (int i = 0; i < models.size(); i++) {
			BmtFile.Model model = models.get(i);
			callback.update(model.titles().values().stream().findFirst().orElse(model.uuid()), false, i * 100 / models.size());
			String uuid = model.uuid();
			if (workspace.findModel(uuid) != null) {
				if (!importConfig.importCopies) {
					// SKIPPED is the only merge result there is.
					callback.conflict(null, MTModel.class, null);
					LOG.info("Model " + uuid + " is already in the workspace; skipped.");
					continue;
				}
				uuid = UUID.randomUUID().toString();
			}
			MTModelImpl created = (MTModelImpl) workspace.createModel(MTModelImpl.findModelType(model.type()), uuid);
			model.titles().forEach((languageUUID, title) -> {
				MTLanguage language = importConfig.languageMapping.get(languageUUID);
				if (language != null) {
					created.setTitle(language, title);
				}
			});
			created.setPrefix(model.prefix());
			created.setWorkflowState(model.state() == null ? null : WorkflowState.valueOf(model.state()));
			created.save();
			for (BmtFile.Symbol symbol : model.symbols()) {
				created.createSymbol(symbol.type(), symbol.title());
			}
			callback.entityCreated(MTModel.class, created);
		}
		callback.update("", false, 100);
	}

	/** The file's content and the settings of one import; only importCopies and the language mapping change what runImport does. */
	private static class ImportConfig implements MTImportConfig {

		private final List<BmtFile.Repository> repositories;
		private boolean alwaysOverwrite;
		private boolean importCopies;
		private boolean keepUsers;
		private Map<String, String> layerTypeMapping = Map.of();
		private Map<String, MTLanguage> languageMapping = Map.of();

		ImportConfig(List<BmtFile.Repository> repositories) {
			this.repositories = repositories;
		}

		@Override
		public void setAlwaysOverwrite(boolean alwaysOverwrite) {
			this.alwaysOverwrite = alwaysOverwrite;
		}

		@Override
		public void setImportCopies(boolean importCopies) {
			this.importCopies = importCopies;
		}

		@Override
		public void setKeepUsersFromImportFile(boolean keepUsers) {
			this.keepUsers = keepUsers;
		}

		/** The file's languages, one per uuid. */
		@Override
		public Collection<MTLanguage> getImportFileLanguages() {
			Map<String, MTLanguage> languages = new LinkedHashMap<>();
			for (BmtFile.Repository repository : repositories) {
				repository.languages().forEach(language -> languages.putIfAbsent(language.uuid(), language));
			}
			return languages.values();
		}

		@Override
		public void setLayerTypeMapping(Map<String, String> mapping) {
			this.layerTypeMapping = mapping;
		}

		@Override
		public void setLanguageMapping(Map<String, MTLanguage> mapping) {
			this.languageMapping = mapping;
		}
	}
}
