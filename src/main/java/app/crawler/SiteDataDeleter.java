package app.crawler;

import java.util.Map;

/**
 * 删除站点数据。
 */
public final class SiteDataDeleter extends AbstractCleaner implements CronJob {


    @Override
    public boolean shouldRun(
        final int epoch, final Map<String, Object> options
    ) {
        final String siteId = (String) options.get("siteId");
        final MessageQueue queue =
            StorageService.getQueueService().getMessageQueue();
        final QueryParams params = new QueryParams();
        params.putParam("siteId", siteId);
        params.putParam("where", "1==1");
        params.setRowHandler(new CrawlUrlCleaner());
        queue.submit(params);
        params.setRowHandler(new CrawlInfoCleaner());
        queue.submit(params);
        params.setRowHandler(new CrawlDataCleaner());
        queue.submit(params);
        params.setRowHandler(new DataRulesCleaner());
        queue.submit(params);
        params.setRowHandler(new DeployCleaner());
        queue.submit(params);
        params.setRowHandler(new ScheduleRemover());
        queue.submit(params);
        params.setRowHandler(new CrawlDataLogCleaner());
        queue.submit(params);
        StorageService.getSiteDao().deleteSite(
            Long.valueOf(siteId)
        );
        StorageService.getStatistics().addCount(
            -1, StatisticType.CS.name(), null
        );
        AppLogger.info(Messages.getMessage("data.remove.count", 1));
        return false;
    }


    @Override
    public void run(final Map<String, Object> options) {
    }

}
