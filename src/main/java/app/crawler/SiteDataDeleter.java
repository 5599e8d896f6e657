/*
 * Deletes a site: one runBatch call queues seven cleanup messages on the message queue, each
 * carrying the site ID and a different row handler. The handlers cover URLs, crawl info, crawl
 * data, data rules, deploy data, schedules and data logs. It then removes the site row itself
 * directly through the site DAO.
 */
package app.crawler;

import java.util.Map;

/**
 * 删除站点数据。
 */
public final class SiteDataDeleter extends AbstractCleaner implements CleanupJob {


    @Override
    public boolean runBatch(
        final int epoch, final Map<String, Object> options
    ) {
        // The option must be a String; a non-numeric value later makes Long.valueOf throw.
        final String siteId = (String) options.get("siteId");
        final MessageQueue queue =
            context.getMessageQueue();
        QueryParams params = new QueryParams();
        params.putParam("siteId", siteId);
        // The where value 1==1 is an always-true condition.
        params.putParam("where", "1==1");
        params.setRowHandler(new CrawlUrlCleaner());
        queue.submit(params);
        params = newParams(siteId);
        params.setRowHandler(new CrawlInfoCleaner());
        queue.submit(params);
        params = newParams(siteId);
        params.setRowHandler(new CrawlDataCleaner());
        queue.submit(params);
        params = newParams(siteId);
        params.setRowHandler(new DataRulesCleaner());
        queue.submit(params);
        params = newParams(siteId);
        params.setRowHandler(new DeployCleaner());
        queue.submit(params);
        params = newParams(siteId);
        params.setRowHandler(new ScheduleRemover());
        queue.submit(params);
        params = newParams(siteId);
        params.setRowHandler(new CrawlDataLogCleaner());
        queue.submit(params);
        // This delete runs right after the messages are submitted, in the same call.
        context.getSiteDao().deleteById(
            Long.valueOf(siteId)
        );
        AppLogger.info(Messages.getMessage("data.remove.count", 1));
        // Returns false after a single pass.
        return false;
    }


    @Override
    public void run(final Map<String, Object> options) {
    }

    /** Each cleaner gets its own message: the queue keeps the message, not a copy. */
    private static QueryParams newParams(final String siteId) {
        final QueryParams params = new QueryParams();
        params.putParam("siteId", siteId);
        params.putParam("where", "1==1");
        return params;
    }

}
