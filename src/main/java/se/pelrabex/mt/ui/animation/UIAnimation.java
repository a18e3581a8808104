package se.pelrabex.mt.ui.animation;

import java.util.function.BiConsumer;

import javax.swing.Timer;

/** Runs a value from one int to another over a time on the EDT, passing each frame's value and whether it is the last. */
public class UIAnimation {

    private final BiConsumer<Integer, Boolean> onFrame;
    private final Timer timer = new Timer(15, null);
    private int from;
    private int to;
    private int durationMillis;
    private long startNanos;

    public UIAnimation(BiConsumer<Integer, Boolean> onFrame) {
        this.onFrame = onFrame;
        timer.addActionListener(evt -> frame());
    }

    public void start(int from, int to, int durationMillis) {
        this.from = from;
        this.to = to;
        this.durationMillis = durationMillis;
        startNanos = System.nanoTime();
        timer.restart();
    }

    public boolean isRunning() {
        return timer.isRunning();
    }

    private void frame() {
        double progress = Math.min(1, (System.nanoTime() - startNanos) / 1e6 / Math.max(1, durationMillis));
        boolean done = progress >= 1;
        if (done) {
            timer.stop();
        }
        onFrame.accept(from + (int) Math.round((to - from) * progress), done);
    }
}
