package se.pelrabex.mt.tools.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

/**
 * Work off the event dispatch thread followed by callbacks on it:
 * {@code WorkChain.start().make(work).send(callback).done()}.
 */
public class WorkChain<T> {

    private static final Logger LOG = Logger.getLogger(WorkChain.class.getName());

    private Callable<? extends T> work;
    private final List<BiConsumer<? super T, Optional<Throwable>>> receivers = new ArrayList<>();

    private WorkChain() {
    }

    public static <T> WorkChain<T> start() {
        return new WorkChain<>();
    }

    /** Sets the work that {@link #done()} runs on a background thread. */
    @SuppressWarnings("unchecked")
    public <R extends T> WorkChain<R> make(Callable<R> work) {
        this.work = work;
        return (WorkChain<R>) this;
    }

    /** Receives the result, or the error in the Optional, on the event dispatch thread. */
    public WorkChain<T> send(BiConsumer<? super T, Optional<Throwable>> resultOrError) {
        receivers.add(resultOrError);
        return this;
    }

    /** Receives the result on the event dispatch thread if the work succeeded; an error is logged. */
    public WorkChain<T> send(Consumer<? super T> result) {
        return send((value, error) -> {
            if (error.isPresent()) {
                LOG.log(Level.WARNING, "Background work failed.", error.get());
            } else {
                result.accept(value);
            }
        });
    }

    /** Runs the work and then the receivers, in the order they were given. */
    public void done() {
        new SwingWorker<T, Void>() {

            @Override
            protected T doInBackground() throws Exception {
                return work.call();
            }

            @Override
            protected void done() {
                T result = null;
                Throwable error = null;
                try {
                    result = get();
                } catch (ExecutionException ex) {
                    error = ex.getCause();
                } catch (InterruptedException ex) {
                    error = ex;
                }
                for (BiConsumer<? super T, Optional<Throwable>> receiver : receivers) {
                    receiver.accept(result, Optional.ofNullable(error));
                }
            }
        }.execute();
    }
}
