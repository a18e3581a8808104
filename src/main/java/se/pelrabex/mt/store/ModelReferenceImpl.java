package se.pelrabex.mt.store;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;

import se.pelrabex.extensions.store.ModelReference;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.type.ModelType;

/** A model as a dashboard lists it, with the roles the user it was read for holds in it. */
public class ModelReferenceImpl implements ModelReference {

	private final long id;
	private final String uuid;
	private final long repositoryID;
	private final String repositoryTitle;
	private final long workspaceID;
	private final String workspaceTitle;
	private final ModelType type;
	private final String prefix;
	private final WorkflowState workflowState;
	private final int revision;
	private final Timestamp statusChanged;
	private final String title;
	private final boolean lite;
	private final boolean importCode;
	private final boolean maintainer;
	private final boolean reviewer;
	private final boolean approver;

	/** The row of MTServerImpl.findModelReferences. */
	ModelReferenceImpl(Object[] row) {
		id = (Long) row[0];
		uuid = (String) row[1];
		repositoryID = (Long) row[2];
		repositoryTitle = (String) row[3];
		workspaceID = (Long) row[4];
		workspaceTitle = (String) row[5];
		type = MTModelImpl.findModelType((String) row[6]);
		prefix = (String) row[7];
		workflowState = row[8] == null ? null : WorkflowState.valueOf((String) row[8]);
		revision = (Integer) row[9];
		statusChanged = (Timestamp) row[10];
		title = (String) row[11];
		lite = (Boolean) row[12];
		importCode = row[13] != null;
		maintainer = (Boolean) row[14];
		reviewer = (Boolean) row[15];
		approver = (Boolean) row[16];
	}

	@Override
	public long getID() {
		return id;
	}

	@Override
	public String getUUID() {
		return uuid;
	}

	@Override
	public long getRepositoryID() {
		return repositoryID;
	}

	@Override
	public String getRepositoryTitle() {
		return repositoryTitle;
	}

	@Override
	public long getWorkspaceID() {
		return workspaceID;
	}

	@Override
	public String getWorkspaceTitle() {
		return workspaceTitle;
	}

	@Override
	public ModelType getType() {
		return type;
	}

	@Override
	public String getPrefix() {
		return prefix;
	}

	@Override
	public WorkflowState getWorkflowState() {
		return workflowState;
	}

	@Override
	public Integer getRevision() {
		return revision;
	}

	/** The time since the workflow state last changed; null if it never was set. */
	@Override
	public Duration getTimeSinceStatusChange() {
		return statusChanged == null ? null : Duration.between(statusChanged.toInstant(), Instant.now());
	}

	/** The title in the repository's first language, else any. */
	@Override
	public String getTitle() {
		return title;
	}

	/** Whether the model is in the lite repository (a draft). */
	public boolean isLite() {
		return lite;
	}

	/** Whether the model has an import code: a draft that is sent in. */
	public boolean hasImportCode() {
		return importCode;
	}

	public boolean isMaintainer() {
		return maintainer;
	}

	public boolean isReviewer() {
		return reviewer;
	}

	public boolean isApprover() {
		return approver;
	}
}
