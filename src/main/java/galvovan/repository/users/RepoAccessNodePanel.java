/*
 * Shows a repository title above a button wired to GroupUserRepoAccessButtonListener, and a
 * GridBagLayout stacks the two in one column near the top.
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

/*
 * A panel for a repository that only has access via groups
 */
public class RepoAccessNodePanel extends JPanel {
    
    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    public RepoAccessNodePanel(MTRepository repository, MTStore store, ServerUsersModel model) {
        
        // The bold title fills the placeholder of the localized format string; the html wrapper
        // lets the label render the bold markup.
        String title = "<b>" + repository.getTitle() + "</b>";
        
        JButton button = new JButton(langBundle.getString("GiveAccessButton"));
        button.setIcon(new HiDpiIcon(URLS.createURL("icon:t24/object_cube.png")));
        button.addActionListener(new GroupUserRepoAccessButtonListener(button, store, model, repository));

        JLabel label = new JLabel("<html>" + String.format(langBundle.getString("RepoAccessNodePanel.Title"), title) + "</html>");
        label.setFont(new Font(label.getFont().getFontName(), label.getFont().getStyle(), 16));
        
        GridBagLayout layout = new GridBagLayout();
        this.setLayout(layout);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        // 65 pixels above and 100 below the label set its distance from the top edge and from the
        // button.
        gridBagConstraints.insets = new Insets(65, 0,100, 0);
        this.add(label, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        // The button's row takes all extra height, and the north anchor keeps the button just
        // below the label instead of centring it.
        gridBagConstraints.weighty = 1.0f;

        this.add(button, gridBagConstraints);

    }

}
