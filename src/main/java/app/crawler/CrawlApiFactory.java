package app.crawler;

public interface CrawlApiFactory {

	public CrawlApi findState(String siteUuid);

	public void updateState(CrawlApi state, String data);

	public void removeState(Long siteId);

	public boolean isAvailable();

}
