package unnamed;

/** Timer event handler. */
final class TickHandler implements Tickable {

    /** Application host. */
    private AppHost host;

    /** Timer task. */
    private ScheduledTask timerTask = null;

    /** New timer handler. */
    TickHandler(final AppHost host, final ScrollableView view) {
        // Only the host is kept; each tick does nothing.
        this.host = host;
    }

    /** No action on tick. */
    public final void tick() {
    }
}
