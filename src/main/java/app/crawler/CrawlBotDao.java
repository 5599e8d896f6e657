/*
 * Declares the storage and lookup operations for crawl bot records, pooled bots and spider
 * entries, plus checks run against a live bot at its URL.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_CrawlBotTable;

import java.util.List;
import java.util.Map;

public interface CrawlBotDao {
	Long insertBot(Crawler_CrawlBotTable bot);

	boolean removeById(Long id);

	boolean mergeBot(Crawler_CrawlBotTable bot);

	void refreshPool();

	List<Crawler_CrawlBotTable> listPoolBots();

	void reload();

	List<PoolEntry> listSpiders();

	boolean isSpiderReady();

	boolean hasSpiders();
	
	boolean removeByUrl(String name);
	
	public Integer countAll();

	/**
	 * 删除指定用户的bot
	 * 
	 * @param name
	 *            bot名称
	 */
	void markInvalid(String name);
	
	public List<Crawler_CrawlBotTable> listBots(String url, Integer offset, Integer count);
	
	public Integer countByUrl(String name);
	
	/**
	 * SpiderService calls checkWorks on a URL before getBotInfo, then reads the version, project
	 * and key entries from the returned map.
	 */
	void checkWorks(String botUrl);

	Map<String, String> getBotInfo(String botUrl, String rpcAuth);

	Long saveBot(Long id, String url, Integer rate, String ver, String project, String key, String rpcAuth, Boolean isSpiderPool);
	
	Crawler_CrawlBotTable getBot(Long id);

	boolean updateBot(Crawler_CrawlBotTable bot);
	
	List<Crawler_CrawlBotTable> listBotsByUrl(String name);

	List<Crawler_CrawlBotTable> listAll();
	
	boolean updateCallbackUrl(String url);
	
}
