package app.crawler;

/**
 * The form service registered as API110: serves the stored crawl forms to spiders by digest.
 */
public class CrawlFormService implements CrawlDataRemoteService {

    private final AppContext context;

    public CrawlFormService(AppContext context) {
        this.context = context;
    }

    @Override
    public CrawlConfig fetchCrawlData(String hex) {
        // No rules version is given, so the form is found by digest alone.
        return context.getCrawlDataCache().findCachedForm(hex, null);
    }
}
