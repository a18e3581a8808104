/*
 * Turns one repository parsed from a .bmt file into database rows: the repository, its languages,
 * its workspaces and, in each workspace, the models with titles, prefix, workflow state and
 * symbols. The repository gets a new random uuid, while models keep the uuids from the file.
 */
package se.pelrabex.mt.store;

import java.util.UUID;

import se.pelrabex.extensions.store.WorkflowState;

/** Creates the repositories of a .bmt file (see BmtFile) in a database. */
public class BmtRestorer {

	/** A new repository with the file's configuration (the default one if it has none), languages, workspaces, models and symbols. */
	public static MTRepositoryImpl restore(DatabaseConnection database, BmtFile.Repository repository) {
		// A blank configuration falls back to the content of the default configuration.
		String configuration = repository.configuration().isBlank() ? MTRepositoryImpl.loadConfigurationContent(MTRepositoryImpl.DEFAULT_CONFIGURATION) : repository.configuration();
		long id = database.insert("insert into repository (uuid, title, configuration) values (?, ?, ?)", UUID.randomUUID().toString(), repository.title(), configuration);
		// Languages are created through the loaded repository object, so the repository row has to
		// be inserted first.
		MTRepositoryImpl restored = database.getMTServer().findRepository(id);
		repository.languages().forEach(language -> restored.createLanguage(language.uuid(), language.name()));
		if (repository.workspaces().isEmpty()) {
			// So that a file repository without workspaces still ends up with one active
			// workspace.
			database.insert("insert into workspace (fk_repository, title, active) values (?, 'Default', TRUE)", id);
		}
		for (BmtFile.Workspace workspace : repository.workspaces()) {
			long workspaceID = database.insert("insert into workspace (fk_repository, title, locked, active) values (?, ?, ?, ?)",
					id, workspace.title(), workspace.locked(), workspace.active());
			for (BmtFile.Model model : workspace.models()) {
				MTModelImpl created = new MTModelImpl(database, model.uuid(), id, workspaceID, MTModelImpl.findModelType(model.type()));
				// Titles are keyed by language uuid, so each is wrapped in a Language with that
				// uuid and no name.
				model.titles().forEach((language, title) -> created.setTitle(new BmtFile.Language(language, null), title));
				created.setPrefix(model.prefix());
				// valueOf throws IllegalArgumentException for a name that is not a WorkflowState
				// constant; a missing state stays null.
				created.setWorkflowState(model.state() == null ? null : WorkflowState.valueOf(model.state()));
				created.save();
				model.symbols().forEach(symbol -> created.createSymbol(symbol.type(), symbol.title()));
			}
		}
		return restored;
	}
}
