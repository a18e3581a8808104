package galvovan.gui;

import java.awt.Component;
import java.awt.FlowLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/** The bar at the bottom of a window: status icons, then texts by key. */
public class StatusBar extends JPanel {

	private final Map<String, JLabel> texts = new HashMap<>();

	public StatusBar() {
		super(new FlowLayout(FlowLayout.LEFT, 8, 2));
		setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UIColorScheme.PELRABEX_GRAY_LIGHT));
	}

	/** Shows the icon if it is a component. */
	public void showIcon(Shell.StatusIcon icon) {
		if (icon instanceof Component) {
			add((Component) icon);
			revalidate();
		}
	}

	/** Shows the text under the key, replacing the key's earlier text. */
	public void showText(String key, String text) {
		texts.computeIfAbsent(key, k -> (JLabel) add(new JLabel())).setText(text);
		revalidate();
	}
}
