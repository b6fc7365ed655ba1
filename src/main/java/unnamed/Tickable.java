package unnamed;

/** Receive timed events. */
public interface Tickable {
    /**
     * Called on the Timer thread by ScheduledTask, which swallows anything thrown.
     */
    void tick();
}
