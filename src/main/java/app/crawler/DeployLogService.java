package app.crawler;

/**
 * The deploy side of crawled data. A saved record waits as pending data (status 0) for the deployer;
 * {@link #enqueue} counts it as queued in on the deploy task's log.
 */
public class DeployLogService {

    private final AppContext context;

    public DeployLogService(AppContext context) {
        this.context = context;
    }

    public void enqueue(Long siteId, Long crawlDataId, String exportQueueName, String deployQueueName,
            Long channelId, Long deployLogId) {
        context.getStatisticsApi().recordCount(1, LogTarget.IN.name(), deployLogId);
    }
}
