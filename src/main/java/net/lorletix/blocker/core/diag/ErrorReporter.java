package net.lorletix.blocker.core.diag;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Il diario degli errori interni. Each report gets a short id: the sender sees the id, the log
 * holds the trace under the same id, and {@code /sbl errors} lists the latest ones.
 */
public final class ErrorReporter {

    /** How many reports recent() keeps. */
    private static final int KEEP = 50;

    public record Report(String id, String context, String message) {
    }

    private final Logger logger;
    /** Newest first. */
    private final Deque<Report> recent = new ArrayDeque<>();

    public ErrorReporter(Logger logger) {
        this.logger = logger;
    }

    /** Logs the error with its trace and returns the id shown to whoever hit it. */
    public String report(Throwable error, String context) {
        String id = String.format("%06x", ThreadLocalRandom.current().nextInt(0x1000000));
        String message = error.getMessage() == null ? error.getClass().getSimpleName()
                : error.getClass().getSimpleName() + ": " + error.getMessage();
        logger.log(Level.SEVERE, "Internal error [" + id + "] in " + context + ": " + message, error);
        synchronized (recent) {
            recent.addFirst(new Report(id, context, message));
            if (recent.size() > KEEP) {
                recent.removeLast();
            }
        }
        return id;
    }

    /** A failure that needs no trace: one line in the log. */
    public void note(String area, String message) {
        logger.warning("[" + area + "] " + message);
    }

    /** The latest reports, newest first. */
    public List<Report> recent() {
        synchronized (recent) {
            return new ArrayList<>(recent);
        }
    }
}
