/*
 * Panel for viewing and editing one repository's privileges for one or more selected accessors,
 * which can be users or access groups. The constructor builds the generated layout, then embeds an
 * anonymous PrivilegesPanel whose callbacks read and change the privileges of every accessor in
 * the shared list. When that panel fires an "edited" change with value true, save() writes the
 * changes back through the ServerUsersModel obtained from the editor. Editing and the remove
 * button depend on the current user holding MANAGE_USERS on the repository.
 */
package galvovan.repository.users;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

import se.pelrabex.extensions.store.MTAccessGroup;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader.RepositoryPrivilege;
import se.pelrabex.mt.ui.buttons.UIMultiValueCheckBox.State;

public class RepoAccessorsPanel extends JPanel {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final ServerUsersEditor editor;
    private final MTRepository repository;
    private final List<RepoAccessor> accessors;
    
    private final PrivilegesPanel privPanel;
    
    /** Creates new form RepoAccessorsPanel */
    public RepoAccessorsPanel(ServerUsersEditor editor, MTRepository repository,
            List<RepoAccessor> accessors, Action removeAction) {
        this.editor = editor;
        this.repository = repository;
        this.accessors = accessors;        
        initComponents();
        // The save button stays hidden because saving is triggered by the privileges panel's
        // "edited" event instead.
        buttonSave.setVisible(false);
        if (removeAction != null) {
            // setAction replaces the button's text and properties with those of the action, so the
            // small icon is copied over explicitly afterwards.
            buttonRemove.setAction(removeAction);
            buttonRemove.setIcon((Icon) removeAction.getValue(Action.SMALL_ICON));
        }
        // The current user needs MANAGE_USERS on this repository to change privileges or remove
        // accessors here.
        boolean editable = getModel().getCurrentUser().hasPrivileges(repository,
                new RepositoryPrivilege[]{RepositoryPrivilege.MANAGE_USERS});
        buttonRemove.setVisible(editable && removeAction != null);
        privPanel = createPrivilegesPanel(editable);
        panelPrivileges.add(privPanel);
        // Only an "edited" value of true triggers a save, so a change back to false writes
        // nothing.
        privPanel.addPropertyChangeListener("edited", (evt) -> {
            if ((Boolean) evt.getNewValue()) {
                save();
            }
        });
    }
    
    private ServerUsersModel getModel() {
        return editor.getModel();
    }
    
    private boolean isMultipleAccessors() {
        return accessors.size() > 1;
    }
    
    private boolean isSingleAccessor() {
        return accessors.size() == 1;
    }
    
    /**
     * Valid only when exactly one accessor is selected; an empty list or two or more accessors
     * throw IllegalArgumentException.
     */
    private RepoAccessor getAccessor() {
        if (accessors.isEmpty() || accessors.size() > 1) {
            throw new IllegalArgumentException("No accessor or more than one user.");
        }
        return accessors.iterator().next();
    }    
    
    /**
     * The privileges panel must apply its pending changes to the accessors first, so the save
     * calls below write the updated objects. Users and groups are saved in separate batches, and a
     * batch is skipped when no accessor of that kind is selected.
     */
    private void save() {
        privPanel.saveChanges();
        List<MTUser> users = accessors.stream().filter(RepoAccessor::isUser).map(RepoAccessor::getUser).collect(Collectors.toList());
        if (!users.isEmpty()) {
            getModel().saveUsers(users);
        }
        List<MTAccessGroup> groups = accessors.stream().filter(RepoAccessor::isGroup).map(RepoAccessor::getGroup).collect(Collectors.toList());
        if (!groups.isEmpty()) {
            getModel().saveAccessGroups(groups);
        }
    }
    
    /**
     * A user's privilege is checked against this repository, while a group's privilege is read
     * from its own privilege set.
     */
    private boolean hasPrivilege(RepoAccessor accessor, RepositoryPrivilege priv) {
        if (accessor.isUser()) {
            return accessor.getUser().hasPrivileges(repository, new RepositoryPrivilege[]{priv});
        } else {
            return accessor.getGroup().getPrivileges().contains(priv);
        }
    }
    
    private PrivilegesPanel createPrivilegesPanel(boolean editable) {
    	return new PrivilegesPanel() {

			@Override
			boolean isPrivilegeEditable(RepositoryPrivilege priv) {
				// When any group is selected, every privilege is editable. When only users are
				// selected, editing follows the constructor's flag if at least one of them is not
				// an admin, and is locked if all are admins or the list is empty.
				if (accessors.stream().anyMatch(RepoAccessor::isGroup))
					return true;
				return accessors.stream()
						.map(RepoAccessor::getUser)
						.anyMatch(u -> !u.isAdmin()) ? editable : false;
			}

			@Override
			State getInitialState(RepositoryPrivilege priv) {
				// A single accessor maps straight to SELECTED or UNSELECTED. For several accessors
				// the loop clears a flag for each state that is contradicted. For example, with
				// three accessors of which two hold the privilege, both flags end up false and the
				// result is INDEFINITE. An empty list keeps both flags true and yields SELECTED.
				if (isSingleAccessor()) {
					return hasPrivilege(getAccessor(), priv) ? State.SELECTED : State.UNSELECTED;
				}
				boolean allSelected = true;
				boolean allUnselected = true;
				for (RepoAccessor accessor : accessors) {
					if (hasPrivilege(accessor, priv)) {
						allUnselected = false;
					} else {
						allSelected = false;
					}
				}
				if (allSelected) return State.SELECTED;
				if (allUnselected) return State.UNSELECTED;
				return State.INDEFINITE;
			}
			
			@Override
			void addPrivilege(RepositoryPrivilege priv) {
				// Admin users are left unchanged, and groups are always updated. Changes stay in
				// memory until save() persists them.
				for (RepoAccessor accessor : accessors)
					if (accessor.isUser()) {
						if (!accessor.getUser().isAdmin()) {
							accessor.getUser().addPrivilege(repository, priv);
						}
					} else {
						accessor.getGroup().addPrivilege(priv);
					}
			}
			
			@Override
			void removePrivilege(RepositoryPrivilege priv) {
				// Mirrors addPrivilege. Admin users keep their privileges, and nothing is
				// persisted until save() runs.
				for (RepoAccessor accessor : accessors)
					if (accessor.isUser()) {
						if (!accessor.getUser().isAdmin()) {
							accessor.getUser().removePrivilege(repository, priv);
						}
					} else {
						accessor.getGroup().removePrivilege(priv);
					}				
			}};
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel1 = new JPanel();
        panelPrivileges = new JPanel();
        jPanel4 = new JPanel();
        buttonSave = new JButton();
        buttonRemove = new JButton();

        panelPrivileges.setLayout(new BorderLayout());

        buttonSave.setFont(new Font("Tahoma", Font.PLAIN, 14)); // NOI18N
        buttonSave.setText("Save");
        buttonSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonSaveActionPerformed(evt);
            }
        });
        jPanel4.add(buttonSave);

        buttonRemove.setFont(new Font("Tahoma", Font.PLAIN, 14)); // NOI18N
        buttonRemove.setText("Remove");
        jPanel4.add(buttonRemove);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(panelPrivileges, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)
                    .addComponent(jPanel4, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(panelPrivileges, GroupLayout.DEFAULT_SIZE, 84, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        add(jPanel1);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Same persistence path as the "edited" event. It is reachable only if the save button is made
     * visible again.
     */
    private void buttonSaveActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonSaveActionPerformed
        save();
    }//GEN-LAST:event_buttonSaveActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton buttonRemove;
    private JButton buttonSave;
    private JPanel jPanel1;
    private JPanel jPanel4;
    private JPanel panelPrivileges;
    // End of variables declaration//GEN-END:variables
}
