package app.crawler;

/**
 * The start URLs of the sites: a start URL joins the site's URLs to crawl.
 */
public class StartUrlDao {

    private final AppContext context;

    public StartUrlDao(AppContext context) {
        this.context = context;
    }

    public void saveStartUrl(Long siteId, String url) {
        // The start URL is stored with no log id, origin or log action. The result of addUrl is
        // dropped.
        context.getSiteUrlStore().addUrl(url, siteId, null, null, null);
    }
}
