/*
 * The main window as services use it: status icons and progress, notifications, opening a model,
 * switching workspace, highlighting a component with a message, and a busy flag. open and
 * getShellFrame declare IllegalStateException, and lockUi calls getShellFrame, so it can raise the
 * same exception.
 */
package se.pelrabex.extensions.ui;

import java.util.concurrent.Future;

import javax.swing.JComponent;
import javax.swing.JFrame;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTWorkspace;

/** The program's main window as services see it. */
public interface Shell {

	void showIcon(StatusIcon icon);

	void removeIcon(StatusIcon icon);

	void showProgress(StatusProgress progress);

	void showProgress(Future f, String text);

	void addNotification(ShellNotification notification);

	void open(MTModelHeader model) throws IllegalStateException;

	JFrame getShellFrame() throws IllegalStateException;

	void setBusy(boolean isBusy);

	void switchWorkspace(MTWorkspace workspace);

	void highlightComponent(JComponent component, String message, Integer messageWidth);

	ShellState getState();

	/** Blocks input to the shell's window while locked. */
	default void lockUi(boolean lock) {
		// With no frame there is nothing to lock and the call does nothing; otherwise the glass
		// pane's visibility simply follows the lock flag.
		JFrame frame = getShellFrame();
		if (frame != null) {
			frame.getGlassPane().setVisible(lock);
		}
	}

	interface StatusIcon {
	}

	interface StatusProgress {
	}

	enum ShellState {
		MODELING
	}
}
