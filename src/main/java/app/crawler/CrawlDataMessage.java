package app.crawler;

import java.util.List;
import java.util.Map;

/**
 * A message for {@link CrawlDataHandler}: the URL to crawl and its crawl state as string parameters, the rows
 * already extracted, the queue it goes on and the crawl log it counts to.
 */
public final class CrawlDataMessage extends PoolEntryBase {

    private static final long serialVersionUID = 1L;

    private List<?> crawlLists;

    public static Builder builder() {
        return new Builder();
    }

    public List<?> getCrawlLists() {
        return crawlLists;
    }

    @Override
    public Object getExtra() {
        // The extra of this entry is the rows already extracted.
        return crawlLists;
    }

    /** Builds a {@link CrawlDataMessage}. */
    public static final class Builder {

        /**
         * build returns this same instance, so one builder makes exactly one message. Calls after
         * build change the message already built.
         */
        private final CrawlDataMessage message = new CrawlDataMessage();

        public Builder setActionType(ActionType actionType) {
            // Reuses the base entry's fields: the action type goes in the key, the queue name in
            // the URL and the crawl log id in the id.
            message.setKey(actionType.name());
            return this;
        }

        public Builder setQueueName(String queueName) {
            message.setUrl(queueName);
            return this;
        }

        @SuppressWarnings("unchecked")
        public Builder setParams(Map<?, ?> params) {
            // Unchecked cast. The map must hold only string keys and values, or a later read of
            // the headers fails with ClassCastException.
            message.setHeaders((Map<String, String>) params);
            return this;
        }

        public Builder setCrawlLists(List<?> crawlLists) {
            message.crawlLists = crawlLists;
            return this;
        }

        public Builder setDataLogId(Long dataLogId) {
            message.setId(dataLogId);
            return this;
        }

        public CrawlDataMessage build() {
            return message;
        }
    }
}
