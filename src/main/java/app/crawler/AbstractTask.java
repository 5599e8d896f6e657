package app.crawler;

/**
 * A handler of the messages that {@link MessageQueue} dispatches by their action name.
 */
public abstract class AbstractTask {

    /**
     * Handles one message that the queue dispatched to this task.
     */
    public abstract void execute(CrawlerInfo info);

    protected abstract MessageQueue getMessageBus();
}
