/*
 * The constructor builds the dialog with OK disabled, then loads the server's users and the
 * current user's repositories through a WorkChain and hands them to fill. fill adds one check box
 * per user to each of the three role columns and enables OK once a repository exists. On OK,
 * importDraft reads the checked boxes, moves the draft through a second WorkChain, then closes the
 * dialog and either logs the failure or calls the callback. The check boxes in each column must
 * stay in the order of the users list, because box i is read as user i.
 */
package se.pelrabex.mt.workflow;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.ModelReference;
import se.pelrabex.mt.store.MTServerImpl;
import se.pelrabex.mt.tools.concurrent.WorkChain;

/**
 * Imports a draft of the store's current server: the user checks its maintainers, reviewers and approvers among
 * the server's users and, with access to more than one repository, picks the target. OK moves the draft into
 * maintenance in the target's active workspace with those roles, then calls the callback with them.
 */
public class ImportDraftsPopup extends JDialog {

	/** Gets the users chosen for each role, once the draft is in maintenance. */
	public interface AssignmentCallback {

		/**
		 * This dialog always passes all three sets present, possibly empty.
		 */
		void assigned(Optional<Set<MTUserHeader>> maintainers, Optional<Set<MTUserHeader>> reviewers, Optional<Set<MTUserHeader>> approvers);
	}

	private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
	private static final Logger LOG = Logger.getLogger(ImportDraftsPopup.class.getName());

	/**
	 * The store's server must be an MTServerImpl, or the cast throws while the dialog is being
	 * created.
	 */
	private final MTServerImpl server = (MTServerImpl) ExtensionFramework.getStore().getServer();
	private final long modelID;
	private final AssignmentCallback onImported;
	private final JPanel maintainers = new JPanel();
	private final JPanel reviewers = new JPanel();
	private final JPanel approvers = new JPanel();
	private final JComboBox<String> repositoryTitles = new JComboBox<>();
	private final JPanel repositoryRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
	private final JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
	/**
	 * Both lists stay empty until fill replaces them with the loaded choices.
	 */
	private List<MTUser> users = List.of();
	private List<MTRepository> repositories = List.of();

	public ImportDraftsPopup(JFrame owner, Draft draft, AssignmentCallback onImported) {
		this(owner, draft.getId(), draft.getTitle(), onImported);
	}

	public ImportDraftsPopup(JFrame owner, ModelReference draftReference, AssignmentCallback onImported) {
		this(owner, draftReference.getID(), draftReference.getTitle(), onImported);
	}

	private ImportDraftsPopup(JFrame owner, long modelID, String title, AssignmentCallback onImported) {
		super(owner, String.format(langBundle.getString("ImportDraftsPopup.title"), title), true);
		this.modelID = modelID;
		this.onImported = onImported;

		repositoryRow.add(new JLabel(langBundle.getString("ImportDraftsPopup.repository")));
		repositoryRow.add(repositoryTitles);
		// Hidden until fill finds more than one repository to choose from.
		repositoryRow.setVisible(false);
		JPanel roles = new JPanel(new GridLayout(1, 3, 8, 0));
		roles.add(column(maintainers, "ImportDraftsPopup.maintainers"));
		roles.add(column(reviewers, "ImportDraftsPopup.reviewers"));
		roles.add(column(approvers, "ImportDraftsPopup.approvers"));
		JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
		cancel.addActionListener(e -> dispose());
		ok.addActionListener(e -> importDraft());
		// OK stays disabled until fill has a repository, so importDraft never indexes an empty
		// repository list.
		ok.setEnabled(false);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);

		JPanel content = new JPanel(new BorderLayout(0, 8));
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		content.add(repositoryRow, BorderLayout.NORTH);
		content.add(roles, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		setSize(600, 360);

		// fill receives the users and the current user's repositories as one Choices value.
		WorkChain.<Choices>start()
			.make(() -> new Choices(server.findUsers(false), server.findRepositories(server.findCurrentUser())))
			.send(this::fill)
			.done();
	}

	private record Choices(List<MTUser> users, List<MTRepository> repositories) {
	}

	private JScrollPane column(JPanel checkBoxes, String titleKey) {
		checkBoxes.setLayout(new BoxLayout(checkBoxes, BoxLayout.Y_AXIS));
		JScrollPane scrollPane = new JScrollPane(checkBoxes);
		scrollPane.setBorder(BorderFactory.createTitledBorder(langBundle.getString(titleKey)));
		return scrollPane;
	}

	private void fill(Choices choices) {
		users = choices.users();
		repositories = choices.repositories();
		// Each user gets one box per column, added in list order; chosen relies on box i matching
		// users.get(i).
		for (JPanel checkBoxes : List.of(maintainers, reviewers, approvers)) {
			users.forEach(user -> checkBoxes.add(new JCheckBox(user.getFullName())));
		}
		repositories.forEach(repository -> repositoryTitles.addItem(repository.getTitle()));
		// With one repository the row stays hidden, but the combo box still selects its only item,
		// so importDraft picks it.
		repositoryRow.setVisible(repositories.size() > 1);
		ok.setEnabled(!repositories.isEmpty());
		// The boxes are added after the dialog was laid out, so validate lays them out.
		validate();
	}

	/** The users whose boxes are checked in that column. */
	private Set<MTUserHeader> chosen(JPanel checkBoxes) {
		// A LinkedHashSet keeps the chosen users in the order of the users list.
		Set<MTUserHeader> chosen = new LinkedHashSet<>();
		for (int i = 0; i < users.size(); i++) {
			// The cast assumes the column panel holds only the check boxes that fill added.
			if (((JCheckBox) checkBoxes.getComponent(i)).isSelected()) {
				chosen.add(users.get(i));
			}
		}
		return chosen;
	}

	private void importDraft() {
		// Titles were added in the order of repositories, so the selected index points at the
		// matching repository.
		MTRepository target = repositories.get(repositoryTitles.getSelectedIndex());
		Set<MTUserHeader> maintainerSet = chosen(maintainers);
		Set<MTUserHeader> reviewerSet = chosen(reviewers);
		Set<MTUserHeader> approverSet = chosen(approvers);
		// Disabling OK stops a second click from starting a second move.
		ok.setEnabled(false);
		WorkChain.start().make(() -> {
			server.moveToMaintenance(modelID, target, maintainerSet, reviewerSet, approverSet);
			return true;
		}).send((moved, error) -> {
			// The dialog closes on success and on failure; a failure is only logged, and the
			// callback is then not called.
			dispose();
			if (error.isPresent()) {
				LOG.log(Level.WARNING, "Could not import the draft.", error.get());
			} else {
				// The callback gets the sets read before the move, so later changes to the boxes
				// cannot alter them.
				onImported.assigned(Optional.of(maintainerSet), Optional.of(reviewerSet), Optional.of(approverSet));
			}
		}).done();
	}
}
