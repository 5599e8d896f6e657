package app.crawler;

/**
 * Withdraws this server's registration from a spider ({@link CrawlerAdminApi#removeSpider} on its {@code API202}).
 */
public final class CrawlerRegistry {

    private CrawlerRegistry() {
    }

    public static void unregister(AppContext context, String url) {
        CrawlerAdminApi spider = new RpcClientFactory(context).createProxy(CrawlerAdminApi.class,
                url + "_ah/remote/" + "API202", null);
        // The key must be exactly the one this server registered with, or nothing is removed.
        spider.removeSpider(context.getServerUrl() + context.getApiPath() + "/");
    }
}
