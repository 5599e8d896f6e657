package app.crawler;

/**
 * Where the last deploy run stopped: the next start index, the site and state it was deploying, and whether it was
 * cancelled. Nothing here takes a run up again, so it is only logged.
 */
public class DeployState {

    /**
     * The index is where the next run would start; cancelled changes only the logged word.
     */
    public void updateCrawlerState(int index, Long siteId, String state, boolean cancelled) {
        AppLogger.info("Deploy " + (cancelled ? "cancelled" : "finished") + " at " + index + " (site " + siteId
                + ", " + state + ")");
    }
}
