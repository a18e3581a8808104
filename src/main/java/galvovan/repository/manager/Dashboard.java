/*
 * Abstract panel for dashboards, whose subclasses create views, initialize from a store, clear and
 * repaint their lists, and may override a setter that is empty here. The shared formatter turns a
 * model reference into display text from its model, repository and workspace titles.
 */
package galvovan.repository.manager;

import javax.swing.JPanel;

import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.ModelReference;

public abstract class Dashboard extends JPanel {

    abstract void createViews();

    abstract void initDashboardUI(MTStore store);

    abstract void clear();

        /* Implement to repaint special data */
    abstract void repaintLists();

    protected void setShowRepoNamesInDashboard(boolean showRepoNamesInDashboard) {}

    /**
     * Builds title, then " @ repository" when requested, then "[workspace]" unless the workspace
     * is "Default". For example, "Plan" in repository "Main", workspace "Dev", with the flag true
     * gives "Plan @ Main [Dev]"; the flag false with workspace "Default" gives just "Plan".
     */
    protected String stringifyModelReference(ModelReference ref, boolean showRepoNamesInDashboard) {
        StringBuilder sb = new StringBuilder();
        sb.append(ref.getTitle());

        String ws = ref.getWorkspaceTitle();
        if (showRepoNamesInDashboard) {
            sb.append(" @ ").append(ref.getRepositoryTitle());
        }

        if (!"Default".equals(ws)) {
            sb.append(" [").append(ws).append("]");
        }
        return sb.toString();
    }
}
