package app.crawler;

import com.evsaro.crawler.model.Crawler_WebhooksTable;

import java.util.Date;

/**
 * Keeps webhook settings and send statistics; each updateStats call carries the counts of one send
 * round and the time to record them under.
 */
public interface WebhookDao {

    /**
     * 加载Webhook 配置缓存
     */
    public abstract WebhookCacheEntry getHookConfig(Long key);

    /**
     * 根据Webhook Id查找
     */
    public Crawler_WebhooksTable getWebhook(Long key);

    /**
     * 按名称查找
     */
    public Long saveWebhook(Long id, String url);

    /**
     * 更新Webhook发送统计记录
     * 
     * @param hookId Webhook Id
     * @param datetime 更新统计时间
     * @param success 本次成功发送数
     * @param fail 本次失败次数
     * @param timeout 本次超时次数
     * @param retry 本次重试次数
     * @param enqueue 本次加入队列数
     */
    void updateStats(Long hookId, Date datetime, Integer success, Integer fail, Integer timeout, Integer retry,
            Integer enqueue);

}
