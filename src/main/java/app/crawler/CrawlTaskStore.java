package app.crawler;

import java.util.List;

/**
 * Stores crawl tasks and their state. Status and result lookups need both the user id and the task
 * id.
 */
public interface CrawlTaskStore {

	/**
	 * 设置crawler状态
	 * 
	 * @param status
	 */
	void setCrawlerState(int status);

	/**
	 * 添加爬取任务
	 * 
	 * @param taskId
	 *            任务id
	 * @param versionId
	 * @param URL
	 * @param userid
	 */
	void addCrawlTask(int taskId, Long versionId, String URL, String userid);

	/**
	 * 查询任务状态
	 * 
	 * @param userid
	 *            用户id
	 * @param taskId
	 *            任务id
	 * @return
	 */
	String queryStatus(Long userid, Long taskId);

	/**
	 * 查询任务结果
	 * 
	 * @param userid
	 * @param taskid
	 * @return
	 */
	String queryResult(Long userid, Long taskid);
	
	public void saveTasks(Long tenantId, String userId, List<DeployTarget> deployTargets, Long rid);

}
