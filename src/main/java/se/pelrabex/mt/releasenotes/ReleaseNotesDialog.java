/*
 * Compares the running version's string with the stored releaseNotesVersion property and returns
 * at once if they match. Otherwise it stores the new version first, then shows a non-modal
 * information dialog whose title is ReleaseNotes.title formatted with the version. The property is
 * saved before the dialog opens, so the notes are not shown again for that version even if the
 * dialog is closed unread.
 */
package se.pelrabex.mt.releasenotes;

import galvovan.Application;
import galvovan.ApplicationProperties;
import galvovan.language.Babel;

import java.awt.Frame;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/** The release notes, shown once per new version (the last shown one is the application property releaseNotesVersion). */
public class ReleaseNotesDialog {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    public static void showIfNeeded(Frame owner) {
        String version = Application.getVersion().toString();
        if (version.equals(ApplicationProperties.getProperty("releaseNotesVersion"))) {
            return;
        }
        ApplicationProperties.setProperty("releaseNotesVersion", version);
        ApplicationProperties.storeProperties();
        JOptionPane pane = new JOptionPane(langBundle.getString("ReleaseNotes.text"), JOptionPane.INFORMATION_MESSAGE);
        JDialog dialog = pane.createDialog(owner, MessageFormat.format(langBundle.getString("ReleaseNotes.title"), version));
        dialog.setModal(false);
        dialog.setVisible(true);
    }
}
