/*
 * Builds the panel shown for one group: its title in bold, with a row of two buttons below it. One
 * button opens the repository-access dialog with the group as an access group. The other opens the
 * permission-group dialog with the group as a permission group. Each click builds a new dialog and
 * asks the model for the repository list again, so the dialog loads current data.
 */
package galvovan.repository.users;

import galvovan.language.Babel;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.pelrabex.extensions.store.MTAccessGroup;
import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class GroupPanel extends JPanel {

    public GroupPanel(MTGroup group, ServerUsersModel model) {
        ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
        // The title is bolded here and placed into the localized format string below, which the
        // label renders as HTML.
        String groupName = "<b>" + group.getTitle() + "</b>";
        JButton repoAccessButton = new JButton(langBundle.getString("GiveAccessButton"));
        repoAccessButton.setIcon(new HiDpiIcon(URLS.createURL("icon:t24/object_cube.png")));
        repoAccessButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The cast requires the group to be an MTAccessGroup; it goes in as a one-element
                // list, so it is also the accessor used for pre-ticking.
                AddAccessorsDialog dialog = new AddAccessorsDialog(model, MTAccessGroup.class, List.of((MTAccessGroup) group),
                    model.getRepositories());
                dialog.setPreferredArrowDirection(ShapeTools.Direction.TOP);
                // Anchors the popup an eighth of the way across the button at its bottom edge,
                // with the arrow pointing up at it.
                dialog.show(repoAccessButton, repoAccessButton.getWidth() / 8, repoAccessButton.getHeight(), true);
            }
        });
        JButton permGroupButton = new JButton(langBundle.getString("UseAsPermGroupButton"));
        permGroupButton.setIcon(new HiDpiIcon(URLS.createURL("icon:t24/lock_options.png")));
        permGroupButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Here the same group must be an MTPermissionGroup, and the description is then
                // swapped for the permission-group wording.
                AddAccessorsDialog dialog = new AddPermGroupsDialog(model, List.of((MTPermissionGroup) group),
                    model.getRepositories());
                dialog.setDescription(Babel.getInstance().getLanguageBundle().getString("UseAsPermGroup"));
                dialog.setPreferredArrowDirection(ShapeTools.Direction.TOP);
                dialog.show(permGroupButton, permGroupButton.getWidth() / 8, permGroupButton.getHeight(), true);

            }
        });
        JLabel label = new JLabel("<html>" + String.format(langBundle.getString("GroupPanel.Title"), groupName) + "</html>");
        label.setFont(new Font(label.getFont().getFontName(), label.getFont().getStyle(), 16));
        GridBagLayout layout = new GridBagLayout();
        // Equal weights split extra width evenly, so the two buttons sit on either side of the
        // centre.
        layout.columnWeights = new double[]{.5, .5};
        setLayout(layout);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        // The title spans both columns, with 65 pixels above it and 100 below.
        gridBagConstraints.insets = new Insets(65, 0, 100, 0);
        add(label, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        // With the left button anchored right in its column, the right one anchored left, and
        // 2-pixel insets on each, the buttons meet at the centre with a 4-pixel gap.
        gridBagConstraints.insets = new Insets(0, 0, 0, 2);
        add(repoAccessButton, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 2, 0, 0);
        // Vertical weight on the last row takes all extra height, which keeps the content at the
        // top.
        gridBagConstraints.weighty = 1;
        add(permGroupButton, gridBagConstraints);
    }
}
