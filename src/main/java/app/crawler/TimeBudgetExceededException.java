package app.crawler;

/**
 * The time budget of a task is used up: the task stops where it is and is queued again to go on from there.
 */
public class TimeBudgetExceededException extends Exception {

    /**
     * Checked, so every caller has to handle or declare it.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The task is queued again and goes on from where it stopped.
     */
    public TimeBudgetExceededException() {
        super("The time budget of the task is used up.");
    }
}
