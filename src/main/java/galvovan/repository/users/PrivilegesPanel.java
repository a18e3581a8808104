/*
 * Lists thirteen repository privileges as multi-state checkboxes in a titled vertical panel, each
 * keyed by its privilege in an EnumMap. Subclasses decide which boxes are editable and what state
 * each starts in, and they perform the actual add and remove when saveChanges walks the map. Any
 * checkbox change marks the panel edited, which is announced as an "edited" property change, and
 * saving clears it again. Selecting language editing forces throw-out on and locks it.
 */
package galvovan.repository.users;

import galvovan.language.Babel;

import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.mt.ui.buttons.UIMultiValueCheckBox;

/**
 * A panel displaying the repository privileges as checkboxes.
 */
public abstract class PrivilegesPanel extends JPanel {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * EnumMap iterates in the enum's declaration order, so getPrivileges and saveChanges visit
     * privileges in that order whatever the insertion order was.
     */
    private final Map<MTUserHeader.RepositoryPrivilege, UIMultiValueCheckBox> map = new EnumMap<>(MTUserHeader.RepositoryPrivilege.class);
    private boolean edited;

    public PrivilegesPanel() {
        setLayout(new VerticalLayout());
        TitledBorder b = BorderFactory.createTitledBorder(langBundle.getString("PrivilegesPanel.title"));
        b.setTitleFont(b.getTitleFont().deriveFont(14f));
        setBorder(b);

        addPrivilege(MTUserHeader.RepositoryPrivilege.MANAGE_USERS, "privilege_manage_users");
        addPrivilege(MTUserHeader.RepositoryPrivilege.MANAGE_WORKFLOW, "privilege_manage_maintenance");
        addPrivilege(MTUserHeader.RepositoryPrivilege.LANGUAGE_EDIT, "privilege_edit_language");
        addPrivilege(MTUserHeader.RepositoryPrivilege.MANAGE_LISTS, "privilege_manage_lists");
        addPrivilege(MTUserHeader.RepositoryPrivilege.MANAGE_LAYERS, "privilege_manage_layers");
        addPrivilege(MTUserHeader.RepositoryPrivilege.SNAPSHOT_CREATE, "privilege_create_snapshot");
        addPrivilege(MTUserHeader.RepositoryPrivilege.SNAPSHOT_LOCK, "privilege_lock_snapshot");
        addPrivilege(MTUserHeader.RepositoryPrivilege.THROW_OUT, "privilege_throw_out");
        addPrivilege(MTUserHeader.RepositoryPrivilege.EXPORT_DATA, "privilege_export");
        addPrivilege(MTUserHeader.RepositoryPrivilege.PUBLISH, "privilege_publish");
        addPrivilege(MTUserHeader.RepositoryPrivilege.MANAGE_FIELDS, "privilege_fields");
        addPrivilege(MTUserHeader.RepositoryPrivilege.LOCK_PREFIX, "privilege_prefix");
        addPrivilege(MTUserHeader.RepositoryPrivilege.EDIT_APPROVED, "privilege_edit_approved");

        // Fires only on later changes, so an initial selected state from getInitialState does not
        // lock throw-out here. Unselecting language editing also unselects throw-out and unlocks
        // it.
        map.get(MTUserHeader.RepositoryPrivilege.LANGUAGE_EDIT).addItemListener(e -> {
            UIMultiValueCheckBox throwoutCb = map.get(MTUserHeader.RepositoryPrivilege.THROW_OUT);
            if (e.getStateChange() == ItemEvent.SELECTED) {
                throwoutCb.setSelected(true);
                throwoutCb.setEnabled(false);
            } else {
                throwoutCb.setSelected(false);
                throwoutCb.setEnabled(true);
            }
            PrivilegesPanel.this.repaint();
        });
    }

    public boolean isEdited() {
        return edited;
    }

    public void setEdited(boolean edited) {
        final boolean old = this.edited;
        this.edited = edited;
        // firePropertyChange sends nothing when old and new are equal, so listeners see only real
        // transitions.
        firePropertyChange("edited", old, edited);
    }

    /**
     * Subclass hooks: this one and getInitialState are queried once per privilege while the
     * constructor builds the boxes; addPrivilege and removePrivilege are called from saveChanges.
     */
    abstract boolean isPrivilegeEditable(MTUserHeader.RepositoryPrivilege privilege);

    abstract UIMultiValueCheckBox.State getInitialState(MTUserHeader.RepositoryPrivilege privilege);

    abstract void addPrivilege(MTUserHeader.RepositoryPrivilege privilege);

    abstract void removePrivilege(MTUserHeader.RepositoryPrivilege privilege);



    /**
     *
     * @return All repository privileges that are selected
     */
    public List<MTUserHeader.RepositoryPrivilege> getPrivileges() {
        List<MTUserHeader.RepositoryPrivilege> list = new ArrayList<>();
        for (Map.Entry<MTUserHeader.RepositoryPrivilege, UIMultiValueCheckBox> entry : map.entrySet()) {
            // Only fully SELECTED boxes count; any other state is left out.
            if (entry.getValue().getState() == UIMultiValueCheckBox.State.SELECTED) {
                list.add(entry.getKey());
            }
        }
        return list;
    }

    public void saveChanges() {
        for (Map.Entry<MTUserHeader.RepositoryPrivilege, UIMultiValueCheckBox> entry : map.entrySet()) {
            MTUserHeader.RepositoryPrivilege priv = entry.getKey();
            UIMultiValueCheckBox cb = entry.getValue();

            // Disabled boxes are skipped entirely. That includes throw-out while language editing
            // is selected, which is why the branch below adds throw-out explicitly.
            if (cb.isEnabled()) {
                // A state other than SELECTED or UNSELECTED leaves the privilege as it is.
                if (cb.getState() == UIMultiValueCheckBox.State.UNSELECTED) {
                    removePrivilege(priv);
                } else if (priv == MTUserHeader.RepositoryPrivilege.LANGUAGE_EDIT && cb.getState() == UIMultiValueCheckBox.State.SELECTED) {
                    // Language editors must have throw-out privileges
                    addPrivilege(priv);
                    addPrivilege(MTUserHeader.RepositoryPrivilege.THROW_OUT);
                } else if (cb.getState() == UIMultiValueCheckBox.State.SELECTED) {
                    addPrivilege(priv);
                }
            }
        }

        setEdited(false);
    }

    /**
     * Two-argument overload, distinct from the abstract hook; it builds the box, labels it from
     * langKey and registers it. Every item event, including ones caused by the language-editing
     * listener, sets edited to true.
     */
    private void addPrivilege(MTUserHeader.RepositoryPrivilege priv, String langKey) {
        UIMultiValueCheckBox cb = new UIMultiValueCheckBox(langBundle.getString(langKey), getInitialState(priv));
        cb.setFont(cb.getFont().deriveFont(14f));
        cb.setEnabled(isPrivilegeEditable(priv));
        cb.addItemListener(evt -> setEdited(true));
        add(cb);
        map.put(priv, cb);
    }

}
