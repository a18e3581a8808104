/*
 * Opens a popup below the invoking component for choosing which groups and users may access a
 * repository. Each click builds a fresh GroupUserAccessPanel and starts its loading workers before
 * the popup is shown. On confirm, one worker waits off the event thread for those loads. The event
 * thread then splits the selection into groups and users, and a second worker writes both sets to
 * the model. Each of confirm, cancel and hide clears the selection.
 */
package galvovan.repository.users;

import galvovan.language.Babel;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.dialog.UIPopup;

public class GroupUserRepoAccessButtonListener implements ActionListener {
    private final Component invoker;
    private final MTStore store;
    private final ServerUsersModel model;
    private final MTRepository repository;

    public GroupUserRepoAccessButtonListener(Component invoker, MTStore store, ServerUsersModel model, MTRepository repository) {
        super();
        this.invoker = invoker;
        this.store = store;
        this.model = model;
        this.repository = repository;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        final GroupUserAccessPanel content = new GroupUserAccessPanel(
            store,
            model,
            Babel.getInstance().getLanguageBundle().getString("RepoAccess"),
            Babel.getInstance().getLanguageBundle().getString("AddPermGroup"),
            repository
        );

        final Window window = SwingUtilities.getWindowAncestor(invoker);
        // Loading starts before the popup exists; onConfirm keeps these futures so it can wait for
        // them.
        final List<Future> contentUpdatingFuture = content.executeWorkers();
        final UIPopup popup = new UIPopup(window, true, true) {
            @Override
            protected void onConfirm() {
                // The wait on the futures happens inside a worker, so the event thread stays free
                // while the loads finish.
                new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() {
                        contentUpdatingFuture.forEach(f -> {
                            try {
                                f.get();
                            } catch (InterruptedException ex) {
                                throw new RuntimeException(ex);
                            } catch (ExecutionException ex) {
                                // The cause is rethrown unchecked, and done then receives it from
                                // get as an ExecutionException.
                                throw new RuntimeException(ex.getCause());
                            }
                        });
                        return null;
                    }

                    @Override
                    protected void done() {
                        // If the wait failed, get rethrows and the save is skipped; the finally
                        // block still clears the selection.
                        try {
                            get();
                            final List<Object> selected = new ArrayList<>(content.getGroupUserSelector().getSelectedContent());
                            final Set<MTUser> usersToSet = new HashSet<>();
                            final Set<MTGroup> groupsToSet = new HashSet<>();

                            // Items that are neither MTGroup nor MTUser are ignored.
                            for (Object o: selected) {
                                if (o instanceof MTGroup) {
                                    groupsToSet.add((MTGroup) o);
                                } else if(o instanceof MTUser) {
                                    usersToSet.add((MTUser) o);
                                }
                            }

                            new SwingWorker<Void, Void>() {
                                @Override
                                protected Void doInBackground() {
                                    // Groups are written before users, both on a background
                                    // thread.
                                    model.setGroups(repository, groupsToSet);
                                    model.setUsers(repository, usersToSet);
                                    return null;
                                }

                                @Override
                                protected void done() {
                                    try {
                                        get();
                                    } catch (InterruptedException | ExecutionException ex) {
                                        // Any failure while saving is shown to the user in an
                                        // error dialog anchored to the invoker.
                                        JOptionPane.showMessageDialog(invoker, String.valueOf(ex.getMessage()), Babel.getInstance().getLanguageBundle().getString("ServerUsersEditor.title"), JOptionPane.ERROR_MESSAGE);
                                    }
                                }
                            }.execute();
                        } catch (InterruptedException ex) {
                            throw new RuntimeException(ex);
                        } catch (ExecutionException ex) {
                            throw new RuntimeException(ex.getCause());
                        } finally {
                            // Clears the selection whether the save was started or the wait
                            // failed.
                            content.getGroupUserSelector().setNoneSelected();
                        }

                    }
                }.execute();
            }

            // Confirmation is never blocked by validation.
            protected boolean isInputValid() {
                return true;
            }

            protected void onCancel() {
                content.getGroupUserSelector().setNoneSelected();
            }

            protected void onHide() {
                content.getGroupUserSelector().setNoneSelected();
            }
        };

        popup.add(content.getGroupUserSelectorPanel());
        popup.setPreferredArrowDirection(ShapeTools.Direction.TOP);
        // The x offset is an eighth of the invoker's width and y is its full height, so an 80 by
        // 24 button places the popup at (10, 24), just below its left part.
        popup.show(invoker, invoker.getWidth() / 8, invoker.getHeight(), true);
    }
}
