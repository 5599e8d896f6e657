package app.crawler;

/**
 * The form service (API110) that spiders call over Hessian for the crawl form of a digest.
 */
public interface CrawlDataRemoteService {

    /**
     * Called remotely, so the returned form must stay serializable.
     */
    CrawlConfig fetchCrawlData(String hex);
}
