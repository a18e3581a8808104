/*
 * Shows and edits the default permission scheme of one permission group in a repository. The
 * scheme is chosen with three mutually exclusive radio buttons, and an optional remove button sits
 * below them. On construction a background SwingWorker queries the store for models, symbols and
 * external documents of this group whose permissions differ from the group's own value. Its done()
 * step then sets up the remove button and either preselects the matching radio button or, when
 * mismatches exist, leaves none selected and shows a red warning. Only after that are the item
 * listeners attached, so a later selection calls updateContent, which asks for confirmation, saves
 * the group, rewrites the mismatched rows and lets the model propagate the change while a progress
 * bar runs. The flags ignoreSwitch and updatePermissions carry state between these steps.
 */
package galvovan.repository.users;

import galvovan.language.Babel;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTPermissions;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class PermissionGroupPanel extends JPanel {

    /**
     * Localized strings for every label and dialog; each key used below must exist in the bundle
     * or getString throws MissingResourceException.
     */
    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final ServerUsersModel model;
    private final MTPermissionGroup group;

    private final MTStore store;
    /**
     * Result rows of the mismatch queries, one inner List per row with the id in position 0;
     * filled by the constructor worker and read by the update worker.
     */
    private List<List> modelIDs = new ArrayList<>();
    private List<List> symbolIDs = new ArrayList<>();
    private List<List> documentIDs = new ArrayList<>();
    /**
     * Copied from the repository and group so the SQL strings can be built later without going
     * back to those objects.
     */
    private Long repositoryID;
    private Long groupID;

    /**
     * Set while the selection is reset in code, so the SELECTED event that follows returns from
     * updateContent without a confirmation dialog.
     */
    private boolean ignoreSwitch = false;

    /**
     * True while some content of the group may still carry a permission other than the group's. It
     * makes the next confirmed choice rewrite those rows and stops initScheme from preselecting a
     * button.
     */
    private boolean updatePermissions = false;

    /** Creates new form PermissionGroupPanel */
    public PermissionGroupPanel(final ServerUsersModel model, MTRepository repository, MTPermissionGroup group, Action removeAction, MTStore store) {
        // Must run first, because every line below writes to components that initComponents
        // creates.
        initComponents();

        this.model = model;
        this.group = group;
        this.store = store;

        // The "###" placeholder in the localized text is replaced by the bold group title, e.g. a
        // title Sales turns "Group ### settings" into "Group <b>Sales</b> settings"; the html
        // wrapper lets JLabel render the markup and wrap lines.
        String desc = langBundle.getString("PermGroupPanel.description").replace("###", "<b>" + group.getTitle() + "</b>");
        lblDescription.setText("<html>" + desc + "</html>");

        rbGroupWrite.setText(langBundle.getString("PermGroupPanel.groupWrite"));
        lblGroupWrite.setText(langBundle.getString("PermGroupPanel.groupWriteDesc"));
        rbGroupPrivate.setText(langBundle.getString("PermGroupPanel.groupPrivate"));
        lblGroupPrivate.setText(langBundle.getString("PermGroupPanel.groupPrivateDesc"));
        rbNoAccessControl.setText(langBundle.getString("PermGroupPanel.noAccessControl"));
        lblNoAccessControl.setText(langBundle.getString("PermGroupPanel.noAccessControlDesc"));
        lblAccessNotUpdated.setText("<html><b>" + langBundle.getString("PermGroupPanel.updateAccessControlDesc") + "</b></html>");

        repositoryID = repository.getID();
        groupID = group.getID();
        // Integer form of the group's scheme; each query selects the rows of this repository and
        // group whose permissions column differs from it.
        int groupPermissions = group.getPermissions().getValue();

        // Check if any model, symbol or document has a different permission in the group
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() {
                // The three queries run off the event thread; their results replace the empty
                // lists so done() can inspect them.
                modelIDs = store.runUnsafeSQL(String.format("select model_id from model where fk_repository = %s and fk_group = %s and not permissions = %s;", repositoryID, groupID, groupPermissions));
                symbolIDs = store.runUnsafeSQL(String.format("select id from symbol where fk_repository = %s and fk_group = %s and not permissions = %s;", repositoryID, groupID, groupPermissions));
                documentIDs = store.runUnsafeSQL(String.format("select id from external_doc where fk_repository = %s and fk_group = %s and not permissions = %s;", repositoryID, groupID, groupPermissions));
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();

                    // When any list holds more than one row, no radio button stays selected, the
                    // warning label appears and updatePermissions is set, so the group's stored
                    // scheme is not preselected.
                    if (modelIDs.size() > 1 || symbolIDs.size() > 1 || documentIDs.size() > 1) {
                        clearSelected();

                        lblAccessNotUpdated.setVisible(true);
                        updatePermissions = true;
                    }

                    // With a null removeAction the button stays hidden; otherwise it takes the
                    // action together with the action's small icon.
                    if (removeAction != null) {
                        buttonRemove.setAction(removeAction);
                        buttonRemove.setIcon((Icon) removeAction.getValue(Action.SMALL_ICON));
                        buttonRemove.setVisible(true);
                    } else {
                        buttonRemove.setVisible(false);
                    }

                    // Shown only while updateContent runs, so it is kept hidden here.
                    updateProgress.setVisible(false);

                    if (!updatePermissions) {
                        // Preselecting before the listeners below are added means this
                        // programmatic selection never opens the confirm dialog.
                        initScheme(group.getPermissions());
                    }

                    // Only SELECTED events act. Switching buttons also fires DESELECTED on the old
                    // one, which is ignored, so each change triggers a single update.
                    rbGroupWrite.addItemListener(evt -> {
                        if (evt.getStateChange() == ItemEvent.SELECTED) {
                            updateContent(MTPermissions.getGroupWrite());
                        }
                    });

                    rbGroupPrivate.addItemListener(evt -> {
                        if (evt.getStateChange() == ItemEvent.SELECTED) {
                            updateContent(MTPermissions.getGroupPrivate());
                        }
                    });

                    rbNoAccessControl.addItemListener(evt -> {
                        if (evt.getStateChange() == ItemEvent.SELECTED) {
                            updateContent(MTPermissions.getNoAccessControl());
                        }
                    });
                } catch (InterruptedException | ExecutionException e) {
                    // String.valueOf turns a null exception message into the text "null" instead
                    // of failing.
                    JOptionPane.showMessageDialog(PermissionGroupPanel.this, String.valueOf(e.getMessage()), langBundle.getString("ServerUsersEditor.title"), JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();

    }

    /**
     * Locks the radios and the remove button while an update runs; the update worker's done()
     * re-enables them in its finally block.
     */
    private void setEditable(boolean editable) {
        rbGroupPrivate.setEnabled(editable);
        rbGroupWrite.setEnabled(editable);
        rbNoAccessControl.setEnabled(editable);

        buttonRemove.setEnabled(editable);
    }

    /**
     * Runs for each SELECTED event unless ignoreSwitch is set. On OK it starts a worker that
     * stores the scheme and reports progress. On any other answer it puts the selection back to
     * the group's stored scheme, or leaves none selected while mismatches remain.
     */
    private void updateContent(MTPermissions permissions) {

        if (!ignoreSwitch) {

            // Modal dialog returning OK_OPTION, CANCEL_OPTION, or CLOSED_OPTION when closed;
            // anything but OK takes the else branch.
            int result = JOptionPane.showConfirmDialog(PermissionGroupPanel.this, langBundle.getString("PermGroupPanel.updateContentMsg"), langBundle.getString("PermGroupPanel.updateContent"), JOptionPane.OK_CANCEL_OPTION);
            synchronized (PermissionGroupPanel.this) {

                // Permissions have been changed and users wants to change content in all models?
                if (result == JOptionPane.OK_OPTION) {

                    lblAccessNotUpdated.setVisible(false);

                    setEditable(false);

                    // Reset to 0 so a value left over from an earlier run is not shown.
                    updateProgress.setValue(0);
                    updateProgress.setVisible(true);

                    new SwingWorker<Void, Integer>() {

                        @Override
                        protected Void doInBackground() throws Exception {

                            // The group is saved before any content row is touched, so a failure
                            // in the loops below leaves the new scheme saved while some rows keep
                            // the old value.
                            if (permissions != null) {
                                group.setPermissions(permissions);
                                group.save();

                                // Must update all models if they got access control issues
                                if (updatePermissions) {
                                    // Each mismatched row gets the new value, limited to this
                                    // group through fk_group; rows whose first column is not a
                                    // Long are skipped.
                                    int permission = permissions.getValue();
                                    modelIDs.stream().forEach(ids -> {
                                        if (ids.get(0) instanceof Long) {
                                            store.runUnsafeSQL(String.format("update model set permissions = %s where model_id = %s and fk_group = %s;", permission, ids.get(0), groupID));
                                        }
                                    });

                                    symbolIDs.stream().forEach(ids -> {
                                        if (ids.get(0) instanceof Long) {
                                            store.runUnsafeSQL(String.format("update symbol set permissions = %s where id = %s and fk_group = %s;", permission, ids.get(0), groupID));
                                        }
                                    });

                                    documentIDs.stream().forEach(ids -> {
                                        if (ids.get(0) instanceof Long) {
                                            store.runUnsafeSQL(String.format("update external_doc set permissions = %s where id = %s and fk_group = %s;", permission, ids.get(0), groupID));
                                        }
                                    });

                                    // Cleared only after all three loops finish, so an exception
                                    // thrown above keeps it true and the next confirmed choice
                                    // rewrites the rows again.
                                    updatePermissions = false;
                                }
                            }

                            // The model reports progress through this callback; each published
                            // value reaches process on the event thread, possibly batched with
                            // others.
                            model.updateContentPermissions(group, percent -> publish(percent));

                            // Keeps the progress bar on screen for 500 ms after the model
                            // finishes, before done() hides it.
                            Thread.sleep(500);
                            return null;
                        }

                        @Override
                        protected void process(List<Integer> chunks) {
                            chunks.forEach(value -> {
                                // Non-negative values are percentages, e.g. 40 shows the bar 40%
                                // full. A negative value such as -1 switches to indeterminate mode
                                // until the next non-negative one arrives.
                                if (value >= 0) {
                                    updateProgress.setIndeterminate(false);
                                    updateProgress.setValue(value);
                                } else {
                                    updateProgress.setIndeterminate(true);
                                }
                            });
                        }

                        @Override
                        protected void done() {
                            try {
                                get();
                            } catch (ExecutionException | InterruptedException ex) {

                                // On failure the selection returns to the stored scheme with
                                // ignoreSwitch set, so the SELECTED event from initScheme does not
                                // reopen the dialog. The error is then rethrown, and the finally
                                // block still hides the bar and unlocks the controls.
                                ignoreSwitch = true;
                                clearSelected();
                                if (!updatePermissions) {
                                    initScheme(group.getPermissions());
                                }
                                ignoreSwitch = false;
                                throw new RuntimeException(ex);
                            } finally {
                                updateProgress.setVisible(false);
                                setEditable(true);
                            }
                        }

                    }.execute();

                } else {
                    // No, do not change content in all models, change scheme in GUI
                    ignoreSwitch = true;
                    // Clearing first leaves no button selected while updatePermissions is still
                    // true; otherwise initScheme re-selects the stored scheme and ignoreSwitch
                    // absorbs its SELECTED event.
                    clearSelected();
                    if (!updatePermissions) {
                        initScheme(group.getPermissions());
                    }
                    ignoreSwitch = false;
                }

            }
        }
    }

    /**
     * Maps a scheme to its radio button; any value other than group private or no access control,
     * group write included, selects group write.
     */
    private void initScheme(MTPermissions permissions) {
        if (MTPermissions.equals(permissions, MTPermissions.getGroupPrivate())) {
            rbGroupPrivate.setSelected(true);
        } else if (MTPermissions.equals(permissions, MTPermissions.getNoAccessControl())) {
            rbNoAccessControl.setSelected(true);
        } else {
            rbGroupWrite.setSelected(true);
        }
    }

    private void clearSelected() {
        // ButtonGroup.clearSelection deselects all three radios, a state a user cannot reach by
        // clicking.
        this.buttonGroup1.clearSelection();
    }

    // <editor-fold defaultstate="collapsed" desc="Autocreated codes">
    private void initComponents() {

        // Builds the fixed layout; the English texts set here are replaced by localized ones in
        // the constructor.
        buttonGroup1 = new ButtonGroup();
        jPanel1 = new JPanel();
        lblDescription = new JLabel();
        rbGroupWrite = new JRadioButton();
        lblGroupWrite = new JLabel();
        lblGroupPrivate = new JLabel();
        lblAccessNotUpdated = new JLabel();
        // Warning label in red, hidden until the constructor worker finds mismatched content.
        lblAccessNotUpdated.setForeground(UIColorScheme.PELRABEX_RED);
        lblAccessNotUpdated.setVisible(false);
        rbGroupPrivate = new JRadioButton();
        rbNoAccessControl = new JRadioButton();
        lblNoAccessControl = new JLabel();
        jPanel4 = new JPanel();
        buttonRemove = new JButton();
        updateProgress = new JProgressBar();
        // Both stay hidden until the constructor worker has finished.
        buttonRemove.setVisible(false);
        updateProgress.setVisible(false);

        lblDescription.setFont(lblDescription.getFont().deriveFont(lblDescription.getFont().getSize() + 2f));
        lblDescription.setHorizontalAlignment(SwingConstants.CENTER);
        lblDescription.setText("<html> Users in the repository can work in any of the permission groups they are members of. Select the permissions to use for models created by users while working in this group.</html>");

        // Adding each of the three radios to buttonGroup1 makes selecting one deselect the others.
        buttonGroup1.add(rbGroupWrite);
        rbGroupWrite.setFont(rbGroupWrite.getFont().deriveFont(rbGroupWrite.getFont().getStyle() | Font.BOLD, rbGroupWrite.getFont().getSize() + 1));
        rbGroupWrite.setText("Group writeable");
        rbGroupWrite.setHorizontalAlignment(SwingConstants.LEFT);

        lblGroupWrite.setHorizontalAlignment(SwingConstants.LEFT);
        lblGroupWrite.setText("Members of the group can edit models, everyone else can only read");

        lblGroupPrivate.setHorizontalAlignment(SwingConstants.LEFT);
        lblGroupPrivate.setText("Models are only accessible to members of the group");

        buttonGroup1.add(rbGroupPrivate);
        rbGroupPrivate.setFont(rbGroupPrivate.getFont().deriveFont(rbGroupPrivate.getFont().getStyle() | Font.BOLD, rbGroupPrivate.getFont().getSize() + 1));
        rbGroupPrivate.setText("Private to group");
        rbGroupPrivate.setHorizontalAlignment(SwingConstants.LEFT);

        buttonGroup1.add(rbNoAccessControl);
        rbNoAccessControl.setFont(rbNoAccessControl.getFont().deriveFont(rbNoAccessControl.getFont().getStyle() | Font.BOLD, rbNoAccessControl.getFont().getSize() + 1));
        rbNoAccessControl.setText("No access control");
        rbNoAccessControl.setHorizontalAlignment(SwingConstants.LEFT);

        lblNoAccessControl.setHorizontalAlignment(SwingConstants.LEFT);
        lblNoAccessControl.setText("Everyone can read and edit models");

        jPanel4.setLayout(new FlowLayout(FlowLayout.LEFT));

        buttonRemove.setFont(buttonRemove.getFont().deriveFont(buttonRemove.getFont().getSize() + 3f));
        jPanel4.add(buttonRemove);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Horizontally every component shares one leading-aligned column between container gaps;
        // the preferred width of 615 on lblGroupWrite makes the column prefer at least that width.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(lblDescription, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addComponent(lblAccessNotUpdated, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addComponent(rbGroupWrite, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(lblGroupWrite, GroupLayout.DEFAULT_SIZE, 615, Short.MAX_VALUE)
                    .addComponent(rbGroupPrivate, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(lblGroupPrivate, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(rbNoAccessControl, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(lblNoAccessControl, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(updateProgress, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                )
                .addContainerGap()
            )
        );
        // Vertically the sections stack in fixed order, mostly 18 pixels apart. The description is
        // held at 87 pixels and the warning at 40, and the progress bar may stretch up to
        // Short.MAX_VALUE.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(lblDescription, GroupLayout.PREFERRED_SIZE, 87, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(lblAccessNotUpdated, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(rbGroupWrite)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblGroupWrite)
                .addGap(18, 18, 18)
                .addComponent(rbGroupPrivate)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblGroupPrivate)
                .addGap(18, 18, 18)
                .addComponent(rbNoAccessControl)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblNoAccessControl)
                .addGap(32, 32, 32)
                .addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(updateProgress, GroupLayout.DEFAULT_SIZE, 19, Short.MAX_VALUE)
                .addContainerGap()
            )
        );

        // The inner panel goes into this panel's default FlowLayout, so it keeps its preferred
        // size instead of filling the panel.
        add(jPanel1);

    } // </editor-fold>
    // Variables declaration - do not modify
    private ButtonGroup buttonGroup1;
    private JButton buttonRemove;
    private JPanel jPanel1;
    private JPanel jPanel4;
    private JLabel lblDescription;
    private JLabel lblGroupPrivate;
    private JLabel lblGroupWrite;
    private JLabel lblNoAccessControl;

    /**
     * Red warning whose visibility follows the mismatch check and is hidden again when an update
     * is confirmed.
     */
    private JLabel lblAccessNotUpdated;
    private JRadioButton rbGroupPrivate;
    private JRadioButton rbGroupWrite;
    private JRadioButton rbNoAccessControl;
    private JProgressBar updateProgress;
    // End of variables declaration
}
