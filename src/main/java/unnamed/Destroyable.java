package unnamed;

/** Receive the end of the application lifecycle. */
public interface Destroyable {
    void stateControlDestroy();
}
