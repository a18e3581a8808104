/*
 * Opens a popup, anchored under the invoking component, for choosing which permission groups a
 * repository uses. The content panel starts its loading workers first. On OK, a background worker
 * waits for all of them, then the chosen groups are read on the event thread and saved by a second
 * worker. The selector's selection is cleared on OK, cancel and hide.
 */
package galvovan.repository.users;

import galvovan.language.Babel;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.dialog.UIPopup;

public class GroupPermissionGroupButtonListener implements ActionListener {

    /**
     * Parent of the popup's window, anchor for showing the popup, and parent of the error dialog.
     */
    private final Component invoker;
    private final MTStore store;
    private final ServerUsersModel model;
    private final MTRepository repository;

    public GroupPermissionGroupButtonListener(Component invoker, MTStore store, ServerUsersModel model, MTRepository repository) {
	this.invoker = invoker;
	this.store = store;
	this.model = model;
	this.repository = repository;

    }

    @Override
    public void actionPerformed(ActionEvent e) {
	GroupUserAccessPanel content = new GroupUserAccessPanel(store, model, Babel.getInstance().getLanguageBundle().getString("RepoAccess"),
	    Babel.getInstance().getLanguageBundle().getString("AddPermGroup"), repository);
	Window window = SwingUtilities.getWindowAncestor(invoker);
	// Loading starts before the popup is shown; onConfirm waits on these futures so that the
	// selection is read only after the content has loaded.
	List<Future> contentUpdatingFuture = content.executeWorkers();
	UIPopup popup = new UIPopup(window, true, true) {

	    @Override
	    protected void onConfirm() {
		new SwingWorker<Void, Void>() {

		    @Override
		    protected Void doInBackground() {
			// Waits on each future in turn; a failure is rethrown unchecked, with the cause
			// unwrapped for ExecutionException.
			contentUpdatingFuture.forEach(f -> {
			    try {
				f.get();
			    } catch (InterruptedException ex) {
				throw new RuntimeException(ex);
			    } catch (ExecutionException ex) {
				throw new RuntimeException(ex.getCause());
			    }
			});
			return null;
		    }

		    @Override
		    protected void done() {
			try {
			    get();
			    // Copies the selection now, because the finally block clears the selector right
			    // after the save worker starts.
			    List<MTGroup> selectedPermissionGroups = new ArrayList<>(content.getGroupSelector().getSelectedContent());
			    new SwingWorker<Void, Void>() {

				@Override
				protected Void doInBackground() {
				    // The store call runs off the event thread; a failure reaches done below and
				    // is shown to the user.
				    model.setPermissionGroups(repository, selectedPermissionGroups);
				    return null;
				}

				@Override
				protected void done() {
				    try {
					get();
				    } catch (InterruptedException | ExecutionException ex) {
					JOptionPane.showMessageDialog(invoker, String.valueOf(ex.getMessage()), Babel.getInstance().getLanguageBundle().getString("ServerUsersEditor.title"), JOptionPane.ERROR_MESSAGE);
				    }
				}

			    }.execute();
			} catch (InterruptedException ex) {
			    throw new RuntimeException(ex);
			} catch (ExecutionException ex) {
			    throw new RuntimeException(ex.getCause());
			} finally {
			    // Runs whether the wait succeeded or failed, so the selection is cleared after OK
			    // either way.
			    content.getGroupSelector().setNoneSelected();
			}
		    }

		}.execute();
	    }

	    protected boolean isInputValid() {
		// Input is always accepted here; the wait in onConfirm covers content that is still
		// loading.
		return true;
	    }

	    protected void onCancel() {
		content.getGroupSelector().setNoneSelected();
	    }

	    protected void onHide() {
		content.getGroupSelector().setNoneSelected();
	    }

	};
	// Only the group selector panel goes into the popup, not the whole content panel.
	popup.add(content.getGroupSelectorPanel());
	popup.setPreferredArrowDirection(ShapeTools.Direction.TOP);
	popup.show(invoker, invoker.getWidth() / 8, invoker.getHeight(), true);
    }

}
