package app.crawler;

import com.evsaro.crawler.model.Crawler_CrawlDataDeployTable;

import java.util.List;

/**
 * The deploy side of crawled data. {@link #enqueue} counts a saved record as queued in on the deploy task's log and
 * hands it to the deployer for the site's deploy targets, then counts it out. A record that a target refused gets a deploy
 * record ({@code Crawler_CrawlDataDeployTable}) that the deployer's re-run retries until it succeeds.
 */
public class DeployLogService {

    private final AppContext context;

    public DeployLogService(AppContext context) {
        this.context = context;
    }

    public void enqueue(Long siteId, Long crawlDataId, String exportQueueName, String deployQueueName,
            Long channelId, Long deployLogId) {
        // IN is counted before the targets are looked up, and OUT after, even when the site has no
        // targets.
        context.getStatisticsApi().recordCount(1, LogTarget.IN.name(), deployLogId);
        List<DeployTarget> targets = context.getDeployDao().findDeployTargets(siteId, null);
        // No tasks are saved for a site with no targets.
        if (!targets.isEmpty()) {
            context.getTaskStore().saveTasks(crawlDataId, null, targets, deployLogId);
        }
        context.getStatisticsApi().recordCount(1, LogTarget.OUT.name(), deployLogId);
    }

    public List<Crawler_CrawlDataDeployTable> listDeployTables(int from, int to) {
        // Ordered by id, so successive ranges follow a fixed order.
        return context.getDao().findByQueryRange("select from " + Crawler_CrawlDataDeployTable.class.getName()
                + " order by id", from, to);
    }

    public void addDeployTable(Long crawlDataId, Long siteId, Long logId, String when, Long rulesVerId) {
        Crawler_CrawlDataDeployTable deploy = new Crawler_CrawlDataDeployTable();
        deploy.setCrawlDataId(crawlDataId);
        deploy.setSiteId(siteId);
        deploy.setCrawlDataLogId(logId);
        deploy.setWhen(when);
        deploy.setRulesVerId(rulesVerId);
        context.getDao().saveOrUpdate(deploy);
    }

    public void removeDeployTable(Crawler_CrawlDataDeployTable deploy) {
        context.getDao().deleteById(Crawler_CrawlDataDeployTable.class, deploy.getId());
    }

    /** The record stays for the next re-run. */
    public void markDeployFailed(Crawler_CrawlDataDeployTable deploy) {
        // Only logs; the record is left unchanged, so the next re-run retries it.
        AppLogger.info("Deploy of crawl data " + deploy.getCrawlDataId() + " failed again; it stays for a re-run.");
    }

    public void markDeploySucceeded(Crawler_CrawlDataDeployTable deploy) {
        // Deleting the record is what stops later re-runs from retrying it.
        removeDeployTable(deploy);
    }
}
