package se.pelrabex.mt.ui.icons;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.Timer;

/** An animated 'busy' ticker: a row of bars, one after the other drawn at full height, in the component's foreground colour. */
public class UIBarsLoadIcon implements Icon {

    private final Dimension size;
    private final int bars;
    private final Timer timer = new Timer(150, null);
    private Component[] repaintTargets = new Component[0];
    private int frame;

    public UIBarsLoadIcon(Dimension size, int bars) {
        this.size = size;
        this.bars = bars;
        timer.addActionListener(evt -> {
            frame++;
            for (Component target : repaintTargets) {
                target.repaint();
            }
        });
    }

    public boolean isRunning() {
        return timer.isRunning();
    }

    /** Starts the ticker; each frame repaints the given components. */
    public void start(Component[] repaintTargets) {
        this.repaintTargets = repaintTargets;
        timer.start();
    }

    /** Stops the ticker after the delay, then calls the listener. */
    public void stop(int delayMillis, ActionListener onStopped) {
        Timer delay = new Timer(delayMillis, evt -> {
            timer.stop();
            onStopped.actionPerformed(evt);
        });
        delay.setRepeats(false);
        delay.start();
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        int slot = size.width / bars;
        g.setColor(c.getForeground());
        for (int i = 0; i < bars; i++) {
            int height = i == frame % bars ? size.height : size.height / 2;
            g.fillRect(x + i * slot + slot / 4, y + (size.height - height) / 2, slot / 2, height);
        }
    }

    @Override
    public int getIconWidth() {
        return size.width;
    }

    @Override
    public int getIconHeight() {
        return size.height;
    }
}
