/*
 * Factory contract for creating crawl APIs by type, reporting failures and clearing per-site
 * state.
 */
package app.crawler;

public interface CrawlApiFactory {

	public CrawlApi createApi(String apiType);

	public void reportFailure(CrawlApi api, String message);

	public void removeState(Long siteId);

	public boolean isAvailable();

}
