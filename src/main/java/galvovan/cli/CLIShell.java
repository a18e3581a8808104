/*
 * Satisfies the Shell interface without any window: display, editing, notification and workspace
 * calls return at once with no effect, and state queries give fixed answers. The only live
 * dependency is the store passed to the constructor, which supplies the current language; no call
 * order matters because no method changes state.
 */
package galvovan.cli;

import java.util.concurrent.Future;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JFrame;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellNotification;

public class CLIShell implements Shell {

	/**
	 * Held only to answer getCurrentLanguage; no other method reads it.
	 */
	private final MTStore store;

	public CLIShell(MTStore store) {
		this.store = store;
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
	public void open(MTModelHeader model) throws IllegalStateException {
	}

	public void open(Page page) throws IllegalStateException {
	}

	public void edit(
		Object toEdit, int x, int y, String requestedContext, Consumer onSave
	) {
	}

	public void edit(Object toEdit, String requestedContext, Consumer onSave) {
	}

	public void editProperties(MTModelHeader model)
		throws IllegalStateException {
	}

	public void close(MTModelHeader model) throws IllegalStateException {
	}

	public void close(Page page) throws IllegalStateException {
	}

	public MTLanguage getCurrentLanguage() throws IllegalStateException {
		return store.getCurrentLanguage();
	}

	@Override
	public JFrame getShellFrame() throws IllegalStateException {
		// No frame exists here, so callers receive null and must check for it before use.
		return null;
	}

	public boolean isBusy() {
		// Always false, even after setBusy(true), because setBusy stores nothing.
		return false;
	}

	@Override
	public void setBusy(boolean isBusy) {
	}

	@Override
	public void switchWorkspace(MTWorkspace workspace) {
	}

	@Override
	public void highlightComponent(
		JComponent component, String message, Integer messageWidth
	) {
	}

	@Override
	public ShellState getState() {
		// Fixed at MODELING regardless of any earlier calls.
		return ShellState.MODELING;
	}
}
