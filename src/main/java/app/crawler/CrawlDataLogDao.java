package app.crawler;

import com.evsaro.crawler.model.Crawler_CrawlDataLogTable;

import java.util.Date;
import java.util.List;

/**
 * 抓取日志(CrawlDataLog)数据访问对象
 */
public interface CrawlDataLogDao {

	/**
	 * 添加抓取日志
	 *
	 * @param taskId 任务 ID
	 * @param type 日志类型
	 * @param message 消息内容
	 * @return Long 日志ID
	 */
	Long addLog(Long taskId, String type, String message);

	/**
	 * 保存抓取日志
	 *
	 * @param log 日志数据
	 * @return Long 日志 ID
	 */
	Long saveLog(Crawler_CrawlDataLogTable log);

	/**
	 * 获取抓取日志
	 *
	 * @param id 日志 ID
	 * @return Crawler_CrawlDataLogTable 日志信息
	 */
	Crawler_CrawlDataLogTable findLog(Long id);

	/**
	 * 获取抓取日志列表
	 *
	 * @param taskId 任务 ID
	 * @param offset 记录位置偏移量
	 * @param limit 记录条数
	 * @return List<Crawler_CrawlDataLogTable> 列表
	 */
	List<Crawler_CrawlDataLogTable> listLogs(Long taskId, int offset, Integer limit);

	/**
	 * 统计抓取数据日志数量
	 *
	 * @param taskId 任务 ID
	 * @param type 日志类型
	 * @return int 数据行数
	 */
	int countLogs(Long taskId, String type);

	/**
	 * 清理抓取日志
	 *
	 * @param taskId 任务 ID
	 */
	void addRunningTask(Long taskId);

	/**
	 * 清理任务日志
	 *
	 * @param taskId 任务 ID
	 */
	void resetLog(Long taskId);

	/**
	 * 移除抓取数据日志
	 *
	 * @param taskId 任务 ID
	 */
	void removeRunningTask(Long taskId);

	/**
	 * 删除抓取任务日志
	 *
	 * @param taskId 任务 ID
	 */
	void finishLog(Long taskId);

	/**
	 * 获取抓取任务日志列表
	 *
	 * @param taskId 任务 ID
	 * @param offset 记录位置偏移量
	 * @param limit 记录条数
	 * @return List<Crawler_CrawlDataLogTable> 日志列表
	 */
	List<Crawler_CrawlDataLogTable> listLogsByStatus(Long taskId, int offset, Integer limit);

	/**
	 * 获取所有站点未完成的抓取数据日志列表
	 *
	 * @param offset 记录位置偏移量
	 * @param limit 最新记录条数
	 * @return List<Crawler_CrawlDataLogTable> 列表结果
	 */
	List<Crawler_CrawlDataLogTable> listUnfinishedLogs(int offset, Integer limit);

	/**
	 * 设置抓取任务最后执行时间
	 *
	 * @param logId 日志ID
	 * @param checkTime 检查时间
	 */
	void finishLog(Long logId, Date checkTime);

	/**
	 * 获取抓取任务最新日志
	 *
	 * @param taskId 任务ID
	 * @return Crawler_CrawlDataLogTable 任务数据
	 */
	Crawler_CrawlDataLogTable getLatestLog(Long taskId);

	/**
	 * 获取抓取任务 ID 列表
	 *
	 * @param taskId 任务 ID
	 * @return List<Long> 抓取任务 ID
	 */
	List<Long> listIds(Long taskId);

	/**
	 * 判断抓取任务是否正在运行
	 *
	 * @param taskId 任务 ID
	 * @return boolean 是否正在运行
	 */
	boolean areChildrenFinished(Long taskId);

	/**
	 * 添加抓取历史记录
	 *
	 * @param taskId 任务 ID
	 * @param from 来源
	 * @param name 任务名称
	 * @param url url地址
	 * @return Long 记录ID
	 */
	Long addTaskRecord(Long taskId, Long from, String name, String url);

	/**
	 * 添加抓取任务
	 *
	 * @param from 来源
	 * @param name 任务名称
	 * @param url url地址
	 * @param isChain 是否先访问
	 * @return Long 记录ID
	 */
	Long addTask(Long from, String name, String url, boolean isChain);

	/**
	 * 设置任务状态
	 *
	 * @param taskId 任务 ID
	 * @param status 状态
	 */
	void setStatus(Long taskId, int status);

	/**
	 * 获取任务数量
	 *
	 * @param taskId 任务 ID
	 * @return long 任务数量
	 */
	long countRunningTasks(Long taskId);
}
