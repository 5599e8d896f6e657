package app.crawler;

/**
 * Action names of the messages on the {@link MessageQueue}.
 */
public enum ActionType {
    /**
     * Messages carry name() as their key, so renaming a constant changes the key they are
     * dispatched by.
     */
    BACKUP, CRAWL_DATA, CRAWL_SITE, CRAWL_URL, IMPORT, REMOVE_DATA, WEBHOOKS
}
