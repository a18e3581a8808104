/*
 * Lays out a bold title with a bottom rule above a transparent, borderless scroll pane whose view
 * stacks components vertically 4 px apart. Subclasses can supply settings actions, which the
 * constructor turns into a drop-down button at the title's right end. Content is added with
 * addContent or addAction and cleared with removeAllContent. After such changes, revalidateContent
 * makes the new layout show.
 */
package se.pelrabex.mt.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.mt.ui.buttons.UIDropDownButton;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/** A titled column of links and other content; its settings actions, if any, drop down from a button in the title. */
public class UIColumnPanel extends JPanel {

    /**
     * It is protected so that subclasses can work on the stacked components directly.
     */
    protected final JPanel content = new JPanel(new VerticalLayout(4));
    private final JScrollPane scrollPane = new JScrollPane(content);

    public UIColumnPanel(String title) {
        super(new BorderLayout(0, 8));
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 16f));
        JPanel header = new JPanel(new BorderLayout());
        header.setOpaque(false);
        header.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, UIColorScheme.PELRABEX_GRAY_MEDIUM));
        header.add(titleLabel, BorderLayout.CENTER);
        // This runs before a subclass's own field initializers, so an override must not rely on
        // the subclass's fields, which still hold their default values here.
        List<Action> settings = getSettingsActions();
        if (!settings.isEmpty()) {
            UIDropDownButton button = new UIDropDownButton("\u2026");
            settings.forEach(button::addAction);
            header.add(button, BorderLayout.EAST);
        }
        // Every layer is made transparent so the panel's background shows through, and removing
        // the scroll pane's border leaves the header rule as the only line.
        content.setOpaque(false);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        scrollPane.setBorder(null);
        add(header, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
    }

    /** The actions of the settings menu; none by default. Called once, from the constructor. */
    protected List<Action> getSettingsActions() {
        return List.of();
    }

    public JScrollPane getScrollPane() {
        return scrollPane;
    }

    public void addContent(Component c) {
        content.add(c);
    }

    /** Adds a link for the action, with its small icon. */
    public void addAction(Action action) {
        // The icon is null when the action has none, which gives a text-only link.
        addAction(action, (Icon) action.getValue(Action.SMALL_ICON));
    }

    public void addAction(Action action, Icon icon) {
        addContent(new UIHyperlinkLabel(action, icon));
    }

    public void removeAllContent() {
        // The removed components stay on screen until revalidateContent is called.
        content.removeAll();
    }

    public void revalidateContent() {
        content.revalidate();
        content.repaint();
    }
}
