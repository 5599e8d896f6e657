package app.crawler;

/**
 * The time budget of a task is used up: the task stops where it is and is queued again to go on from there.
 */
public class CrawlException2 extends Exception {

    private static final long serialVersionUID = 1L;

    public CrawlException2() {
        super("The time budget of the task is used up.");
    }
}
