package app.crawler;

/**
 * Modes (queue names) of the messages on the {@link MessageQueue}.
 */
public enum QueryMode {
    /**
     * The constant names are the queue names, so renaming one changes its queue.
     */
    DEFAULT, R3
}
