package app.crawler;

public interface CrawlApiFactory {

	public CrawlApi createApi(String apiType);

	public void updateState(CrawlApi state, String data);

	public void removeState(Long siteId);

	public boolean isAvailable();

}
