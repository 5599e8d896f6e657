package app.crawler;

/**
 * Where the last deploy run stopped: the next start index, the site and state it was deploying, and whether it was
 * cancelled, so that a later run can take it up.
 */
public class DeployState {

    private int index;

    private Long siteId;

    private String state;

    private boolean cancelled;

    public synchronized void updateCrawlerState(int index, Long siteId, String state, boolean cancelled) {
        this.index = index;
        this.siteId = siteId;
        this.state = state;
        this.cancelled = cancelled;
        AppLogger.info("Deploy " + (cancelled ? "cancelled" : "finished") + " at " + index + " (site " + siteId
                + ", " + state + ")");
    }
}
