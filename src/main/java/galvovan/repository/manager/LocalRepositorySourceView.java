package galvovan.repository.manager;

/** The tab of the local repositories; it loads its list when created. */
public class LocalRepositorySourceView extends RepositorySourceView {

	public LocalRepositorySourceView(LocalRepositorySourceModel model, RepositoryActions actions) {
		super(model, actions);
		model.reload();
	}

	@Override
	public String getTitle() {
		return langBundle.getString("galvovan.repository.viewer.localTab");
	}
}
