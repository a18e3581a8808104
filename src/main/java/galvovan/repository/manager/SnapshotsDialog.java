package galvovan.repository.manager;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.mt.store.MTRepositoryImpl;
import se.pelrabex.mt.store.MTWorkspaceImpl;
import se.pelrabex.mt.tools.concurrent.WorkChain;

/** The workspaces of a repository: a snapshot copies the active workspace's models; snapshots can be locked, unlocked and removed. */
class SnapshotsDialog extends JDialog {

	private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
	private static final Logger LOG = Logger.getLogger(SnapshotsDialog.class.getName());

	private final MTRepositoryImpl repository;
	private final DefaultListModel<MTWorkspaceImpl> workspaces = new DefaultListModel<>();
	private final JList<MTWorkspaceImpl> list = new JList<>(workspaces);
	private final JButton lock = new JButton(langBundle.getString("SnapshotsDialog.lock"));
	private final JButton unlock = new JButton(langBundle.getString("SnapshotsDialog.unlock"));
	private final JButton remove = new JButton(langBundle.getString("SnapshotsDialog.remove"));

	SnapshotsDialog(Window owner, MTRepositoryImpl repository) {
		super(owner, String.format(langBundle.getString("SnapshotsDialog.title"), repository.getTitle()), ModalityType.APPLICATION_MODAL);
		this.repository = repository;
		list.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected, boolean focus) {
				MTWorkspaceImpl workspace = (MTWorkspaceImpl) value;
				String text = workspace.getTitle() + (workspace.isActive() ? " " + langBundle.getString("SnapshotsDialog.active") : "")
						+ (workspace.isLocked() ? " " + langBundle.getString("SnapshotsDialog.locked") : "");
				return super.getListCellRendererComponent(l, text, index, selected, focus);
			}
		});
		list.addListSelectionListener(e -> updateButtons());
		JButton create = new JButton(langBundle.getString("SnapshotsDialog.create"));
		create.addActionListener(e -> {
			Object title = JOptionPane.showInputDialog(this, langBundle.getString("SnapshotsDialog.name"), getTitle(), JOptionPane.QUESTION_MESSAGE, null, null, "");
			if (title != null && !title.toString().isBlank()) {
				change(() -> repository.createSnapshot(title.toString().trim()));
			}
		});
		lock.addActionListener(e -> setLocked(true));
		unlock.addActionListener(e -> setLocked(false));
		remove.addActionListener(e -> {
			MTWorkspaceImpl workspace = list.getSelectedValue();
			change(() -> {
				workspace.remove();
				return null;
			});
		});
		JButton close = new JButton(langBundle.getString("SnapshotsDialog.close"));
		close.addActionListener(e -> dispose());
		JPanel buttons = new JPanel();
		buttons.add(create);
		buttons.add(lock);
		buttons.add(unlock);
		buttons.add(remove);
		buttons.add(close);
		JScrollPane scroll = new JScrollPane(list);
		scroll.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
		getContentPane().add(scroll, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(520, 340);
		setLocationRelativeTo(owner);
		change(() -> null);
	}

	private void setLocked(boolean locked) {
		List<MTWorkspaceImpl> chosen = list.getSelectedValuesList();
		change(() -> {
			chosen.forEach(workspace -> workspace.setLocked(locked));
			return null;
		});
	}

	private void updateButtons() {
		MTWorkspaceImpl workspace = list.getSelectedValue();
		lock.setEnabled(workspace != null && !workspace.isLocked());
		unlock.setEnabled(workspace != null && workspace.isLocked());
		remove.setEnabled(workspace != null && !workspace.isActive());
	}

	/** Runs the change off the EDT, then lists the workspaces again. */
	private void change(Callable<?> work) {
		WorkChain.<List<MTWorkspace>>start().make(() -> {
			work.call();
			return repository.findWorkspaces();
		}).send((found, error) -> {
			if (error.isPresent()) {
				LOG.log(Level.WARNING, "Could not change the snapshots.", error.get());
				JOptionPane.showMessageDialog(this, String.valueOf(error.get().getMessage()), getTitle(), JOptionPane.ERROR_MESSAGE);
				return;
			}
			workspaces.clear();
			found.forEach(workspace -> workspaces.addElement((MTWorkspaceImpl) workspace));
			updateButtons();
		}).done();
	}
}
