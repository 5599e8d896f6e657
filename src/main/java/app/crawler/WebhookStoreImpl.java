/*
 * Stores webhook URLs by id, with a cache keyed by the id's string form in front of reads.
 * saveWebhook inserts or updates the row and then evicts the cache entry, so the next
 * getHookConfig reloads it from the DAO and caches it again. updateStats skips webhooks without a
 * URL, moves a counter up or down depending on fails, and passes the counter's result along with
 * the figures to the statistics API.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_WebhooksTable;

import java.util.Date;

/**
 * <li>Webhook Dao implements.
 */
public class WebhookStoreImpl implements WebhookDao {
	
	private AppContext context;
	
	/**
	 * Constructor
	 */
	public WebhookStoreImpl(AppContext context) {
		this.context = context;
	}
	
	@Override
	public Crawler_WebhooksTable getWebhook(Long id) {
		return context.getDao().findById(Crawler_WebhooksTable.class, id);
	}

	@Override
	public Long saveWebhook(Long id, String url) {
		PersistenceDao dao = context.getDao();
		Crawler_WebhooksTable webhook = dao.findById(Crawler_WebhooksTable.class, id);
		boolean insert = false;
		if (webhook == null) {
			insert = true;
			webhook = new Crawler_WebhooksTable();
		}
		// The create date is reset on every save, updates included.
		webhook.setCreateDate(new Date());
		// The caller's id is used as the key, and it must be non-null because the cache eviction
		// calls id.toString().
		webhook.setId(id);
		webhook.setUrl(url);
		if (insert) {
			dao.saveOrUpdate(webhook);
		} else {
			dao.update(webhook);
		}
		context.getCacheManager().webhookCache().remove(id.toString());
		return webhook.getId();
	}

	@Override
	public WebhookCacheEntry getHookConfig(Long id) {
		WebhookCacheEntry config = context.getCacheManager().webhookCache().get(id.toString());
		// A missing row is not cached, so each lookup of an unknown id goes to the DAO again.
		if (config == null) {
			Crawler_WebhooksTable webhook = getWebhook(id);
			if (webhook != null) {
				config = toCacheEntry(webhook);
				context.getCacheManager().webhookCache().put(id.toString(), config);
			}
		}
		return config;
	}

	private WebhookCacheEntry toCacheEntry(Crawler_WebhooksTable webhook) {
		// Only the URL is copied into the cache entry.
		WebhookCacheEntry entry = new WebhookCacheEntry();
		entry.setUrl(webhook.getUrl());
		return entry;
	}

	@Override
	public void updateStats(Long id, Date date, Integer totals, Integer succeeds, Integer fails,
			Integer retries, Integer enqueued) {
		WebhookCacheEntry entry = getHookConfig(id);
		if (entry == null || entry.getUrl() == null
				|| "".equals(entry.getUrl())) {
			return;
		}

		int amount = 1;
		// fails must be non-null because it is unboxed; 0 gives +1 and 2 gives -1.
		if (fails.intValue() > 0) {
			amount = -1;
		}
		// The counter is keyed by the WEBHOOKS action name and the webhook id, and its returned
		// value is passed to the statistics update.
		Integer stores = context.getCounterStore().increment(amount, ActionType.WEBHOOKS.name(), String.valueOf(id));

		// 更新统计信息
		StatisticsApi dao = context.getStatisticsApi();
		dao.updateStats(id, entry.getUrl(), date, fails, stores, totals, succeeds, retries, enqueued);
	}
	
}
