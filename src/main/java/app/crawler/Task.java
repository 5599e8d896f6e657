package app.crawler;

import java.io.Serializable;

/**
 * A task of the local task queues: the message it carries to {@link MessageQueue#dispatch}.
 */
public class Task implements Serializable {

    /**
     * Changing this makes tasks serialized under the old value unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Serializing a task also serializes this message, so the message must be serializable too.
     */
    private final CrawlerInfo message;

    public Task(CrawlerInfo message) {
        this.message = message;
    }

    public CrawlerInfo getMessage() {
        return message;
    }
}
