/*
 * Implements the Shell as the window of an open repository. showRepository fills a title-sorted
 * model list from the store's current workspace and can open one model. A double click on the
 * list, or a call to open, shows a model's details in a tab, reusing the tab if the model is
 * already open. Closing the window or pressing the Repository Manager button hides the window,
 * closes the store's repository connection and reopens the Repository Manager. The icon, progress,
 * notification, workspace-switch and highlight methods do nothing; setBusy covers the frame with a
 * wait-cursor glass pane.
 */
package galvovan;

import galvovan.language.Babel;
import galvovan.repository.manager.RepositoryManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Future;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.mt.store.MTStoreImpl;
import se.pelrabex.mt.store.RepositoryConnectionImpl;

/**
 * The program's Shell: the window of the open repository (a JFrame it holds, since Frame.getState clashes with
 * Shell.getState). It lists the models of the current workspace
 * (a double click opens one) and shows each opened model in a tab; its way back is the Repository Manager.
 */
public class WorkspaceWindow implements Shell {

	private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

	private final JFrame frame = new JFrame(langBundle.getString("WorkspaceWindow.title"));
	private final JLabel repositoryTitle = new JLabel();
	/**
	 * Holds the models of the last showRepository call; each call clears and refills it.
	 */
	private final DefaultListModel<MTModel> models = new DefaultListModel<>();
	private final JList<MTModel> modelList = new JList<>(models);
	private final JTabbedPane tabs = new JTabbedPane();

	public WorkspaceWindow() {
		repositoryTitle.setFont(repositoryTitle.getFont().deriveFont(Font.BOLD, 16f));
		JButton back = new JButton(langBundle.getString("WorkspaceWindow.repositoryManager"));
		back.addActionListener(e -> backToRepositoryManager());
		JPanel top = new JPanel(new BorderLayout());
		top.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		top.add(repositoryTitle, BorderLayout.CENTER);
		top.add(back, BorderLayout.EAST);

		modelList.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focused) {
				// The list holds MTModel objects, so the renderer passes the title on instead of
				// the object itself.
				return super.getListCellRendererComponent(list, ((MTModel) value).getTitle(), index, selected, focused);
			}
		});
		modelList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Only a double click opens a model; the null check covers a double click while
				// nothing is selected.
				if (e.getClickCount() == 2 && modelList.getSelectedValue() != null) {
					open(modelList.getSelectedValue());
				}
			}
		});
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(modelList), tabs);
		// The list pane starts 260 pixels wide inside the 1000-pixel-wide frame.
		split.setDividerLocation(260);
		frame.add(top, BorderLayout.NORTH);
		frame.add(split, BorderLayout.CENTER);

		JPanel glass = new JPanel();
		glass.setOpaque(false);
		glass.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// An empty mouse listener makes the glass pane take mouse events, so while it is visible
		// clicks do not reach the components below.
		glass.addMouseListener(new MouseAdapter() {
		});
		frame.setGlassPane(glass);

		// The close button does not dispose the frame; windowClosing leads back to the Repository
		// Manager, and the same frame is shown again for the next repository.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				backToRepositoryManager();
			}
		});
		frame.setSize(1000, 700);
		frame.setLocationRelativeTo(null);
	}

	/** Shows the store's current repository with its models, and opens the model with that UUID unless it is null. */
	public void showRepository(String modelUUID) {
		MTStore store = ExtensionFramework.getStore();
		MTWorkspace workspace = store.getCurrentWorkspace();
		// Expects the store to have a current repository and workspace.
		repositoryTitle.setText(store.getCurrentRepository().getTitle());
		// The previous repository's tabs are removed before the list is refilled, so none of its
		// models stays open.
		tabs.removeAll();
		models.clear();
		List<MTModel> found = store.getModelStore().findModels(workspace.findModelIDs());
		// Sorts with natural String order, which puts uppercase before lowercase; for example
		// "Zeta" comes before "alpha".
		found.sort(Comparator.comparing(MTModel::getTitle));
		found.forEach(models::addElement);
		// When the lookup gives null, no tab opens and only the list is shown.
		MTModelHeader model = modelUUID == null ? null : workspace.findModel(modelUUID);
		if (model != null) {
			open(model);
		}
		// The frame is made visible last, after the list and any tab are in place.
		frame.setVisible(true);
	}

	/** Closes the repository (the store is left without a current one) and shows the Repository Manager. */
	private void backToRepositoryManager() {
		frame.setVisible(false);
		// The connection is null when no repository is connected; then only the Repository Manager
		// opens.
		RepositoryConnectionImpl connection = ((MTStoreImpl) ExtensionFramework.getStore()).getRepositoryConnection();
		if (connection != null) {
			connection.close();
		}
		RepositoryManager.instance().open(frame);
	}

	/** Shows the model's title, type and workflow state in its tab. */
	@Override
	public void open(MTModelHeader model) {
		// Each tab's component is named with its model's UUID, so an open model is found and
		// selected instead of getting a second tab.
		for (int i = 0; i < tabs.getTabCount(); i++) {
			if (model.getUUID().equals(tabs.getComponentAt(i).getName())) {
				tabs.setSelectedIndex(i);
				return;
			}
		}
		// A header that is not an MTModel has no type or workflow state, so both of those get
		// empty text.
		String type = model instanceof MTModel m ? m.getType().getName() : "";
		String state = model instanceof MTModel m ? String.valueOf(m.getWorkflowState()) : "";
		// The modelInfo pattern receives the title as {0}, the type name as {1} and the workflow
		// state as {2}.
		JLabel info = new JLabel(MessageFormat.format(langBundle.getString("WorkspaceWindow.modelInfo"), model.getTitle(), type, state));
		info.setName(model.getUUID());
		info.setVerticalAlignment(JLabel.TOP);
		info.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
		tabs.addTab(model.getTitle(), info);
		tabs.setSelectedComponent(info);
	}

	/** Shows a wait cursor and blocks the mouse while busy; lockUi does the same (Shell's default shows the glass pane). */
	@Override
	public void setBusy(boolean isBusy) {
		// The glass pane set up in the constructor shows the wait cursor and swallows clicks while
		// it is visible.
		frame.getGlassPane().setVisible(isBusy);
	}

	@Override
	public JFrame getShellFrame() {
		return frame;
	}

	@Override
	public ShellState getState() {
		// Always reports the modeling state, whatever the window shows.
		return ShellState.MODELING;
	}

	@Override
	public void showIcon(StatusIcon icon) {
	}

	@Override
	public void removeIcon(StatusIcon icon) {
	}

	@Override
	public void showProgress(StatusProgress progress) {
	}

	@Override
	public void showProgress(Future f, String text) {
	}

	@Override
	public void addNotification(ShellNotification notification) {
	}

	@Override
	public void switchWorkspace(MTWorkspace workspace) {
	}

	@Override
	public void highlightComponent(JComponent component, String message, Integer messageWidth) {
	}
}
