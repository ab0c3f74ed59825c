/*
 * One shared Runnable, reached through INSTANCE because the constructor is private; its run only
 * writes a log line.
 */
package app.stats;

import app.logging.AppLog;

/**
 * Stand-in for the visit report to an analytics service that cannot be had here: the event is
 * only logged through AppLog, as the click handlers do for "xhReport".
 */
public final class VisitTask implements Runnable {
    public static final VisitTask INSTANCE = new VisitTask();

    private VisitTask() {
    }

    @Override
    public void run() {
        AppLog.info("xhReport", "visit");
    }
}
