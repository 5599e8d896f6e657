package app.crawler;

/**
 * Always returns the same crawl API, the local CrawlService, and ignores failure reports.
 */
public class LocalCrawlApiFactory implements CrawlApiFactory {
    private CrawlApi delegate;

    /**
     * One CrawlService is made here and handed out for every API type.
     */
    public LocalCrawlApiFactory(AppContext context) {
        super();
        this.delegate = new CrawlService(context);
    }

    /**
     * apiType is ignored, so every caller shares the one delegate.
     */
    @Override
    public CrawlApi createApi(String apiType) {
        return this.delegate;
    }

    @Override
    public void reportFailure(CrawlApi api, String message) {
        // nop
    }

    @Override
    public void removeState(Long siteId) {
        // nop
    }

    @Override
    public boolean isAvailable() {
        return false;
    }
}
