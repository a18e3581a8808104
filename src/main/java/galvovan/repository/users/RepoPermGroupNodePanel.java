/*
 * Builds the placeholder view for a repository's permission-group node: a bold, localized title
 * over a button that hands the repository, store and model to GroupPermissionGroupButtonListener.
 */
package galvovan.repository.users;

import galvovan.language.Babel;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class RepoPermGroupNodePanel extends JComponent {

    public RepoPermGroupNodePanel(MTRepository repository, MTStore store, ServerUsersModel model) {
        super();
        ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
        // The bold tag works only because the label text is wrapped in html below, and the
        // localized pattern must contain one format placeholder for the title.
        String title = "<b>" + repository.getTitle() + "</b>";
        JButton button = new JButton(langBundle.getString("AddPermGroupButton"));
        button.setIcon(new HiDpiIcon(URLS.createURL("icon:t24/lock_options.png")));
        button.addActionListener(new GroupPermissionGroupButtonListener(button, store, model, repository));
        JLabel label = new JLabel("<html>"
                + String.format(langBundle.getString("RepoPermGroupNodePanel.Title"), title)
                + "</html>");
        label.setFont(new Font(label.getFont().getFontName(), label.getFont().getStyle(), 16));
        GridBagLayout layout = new GridBagLayout();
        setLayout(layout);
        // Title label
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        // A 65-pixel top inset and a 100-pixel bottom inset push the title down and separate it
        // from the button.
        gridBagConstraints.insets = new java.awt.Insets(65, 0, 100, 0);
        add(label, gridBagConstraints);
        // Add permission group button
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        // Giving this last row all the extra vertical space, together with the NORTH anchor, keeps
        // the label and button at the top instead of centered.
        gridBagConstraints.weighty = 1;
        add(button, gridBagConstraints);
    }
}
