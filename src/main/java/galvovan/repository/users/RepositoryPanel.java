/*
 * Builds the view shown for a repository node: a bold, localized title spanning two columns above
 * two buttons placed side by side. One button opens GroupUserRepoAccessButtonListener to grant
 * access to the repository. The other opens GroupPermissionGroupButtonListener to add a permission
 * group, and both get the same repository, store and model.
 */
package galvovan.repository.users;

import galvovan.language.Babel;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class RepositoryPanel extends JPanel {
    public RepositoryPanel(MTRepository repository, MTStore store, ServerUsersModel model) {
        super();
        ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
        String repoName = "<b>" + repository.getTitle() + "</b>";
        JButton repoAccessButton = new JButton(langBundle.getString("GiveAccessButton"));
        repoAccessButton.setIcon(new HiDpiIcon(URLS.createURL("icon:t24/object_cube.png")));
        repoAccessButton.addActionListener(new GroupUserRepoAccessButtonListener(repoAccessButton, store, model, repository));
        JButton permGroupButton = new JButton(langBundle.getString("AddPermGroupButton"));
        permGroupButton.setIcon(new HiDpiIcon(URLS.createURL("icon:t24/lock_options.png")));
        permGroupButton.addActionListener(new GroupPermissionGroupButtonListener(permGroupButton, store, model, repository));
        JLabel label = new JLabel("<html>"
                + String.format(langBundle.getString("RepositoryPanel.Title"), repoName)
                + "</html>");
        label.setFont(new Font(label.getFont().getFontName(), label.getFont().getStyle(), 16));
        GridBagLayout layout = new GridBagLayout();
        // need even width of components
        layout.columnWeights = new double[] {.5, .5};
        setLayout(layout);
        // Title label
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // Spanning both columns lets the title center across the whole panel rather than above one
        // button.
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.insets = new java.awt.Insets(65, 0, 100, 0);
        add(label, gridBagConstraints);
        // Give repo access button
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        // Two pixels of inset on each side of the center line leave a four-pixel gap between the
        // buttons.
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 2);
        add(repoAccessButton, gridBagConstraints);
        // Create group of permissions button
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 2, 0, 0);
        // The button row takes all spare vertical space, which keeps the title and buttons at the
        // top of the panel.
        gridBagConstraints.weighty = 1;
        add(permGroupButton, gridBagConstraints);
    }
}
