/*
 * Adapts a Tickable to java.util.TimerTask; delay and period are only stored here.
 */
package unnamed;

import java.util.TimerTask;

/** Timed event. */
public final class ScheduledTask extends TimerTask {

    public int delay;
    public int period;
    private Tickable callback;

    public ScheduledTask(final Tickable callback, final int delay, final int period) {
        this.callback = callback;
        this.delay = delay;
        this.period = period;
    }

    /** Run the callback, ignoring its errors. */
    public final void run() {
        // Catching every Throwable stops a failing tick from ending the Timer's thread.
        try {
            callback.tick();
        } catch (final Throwable t) {
            final String msg = "timer " + t.toString();
        }
    }
}
