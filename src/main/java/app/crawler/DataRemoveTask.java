/*
 * Scheduled job that submits two delete requests to the message queue: one for crawl data handled
 * by CrawlDataCleaner, and one for crawl logs handled by CrawlDataLogCleaner. Both select rows
 * created on or before seven days ago, and the deletion itself is done by whatever consumes the
 * queue.
 */
package app.crawler;

import com.evsaro.common.cron.schedule.ScheduleBean;

import java.util.Date;

/**
 * 定时数据删除
 */
public final class DataRemoveTask extends BaseScheduleTask 
{
	
	/**
	 * 构造
	 * @param context 应用程序上下文
	 */
	public DataRemoveTask(AppContext context){
		super(context);
	}
	
	@Override
	public void execute(ScheduleBean scheduleBean){
		AppLogger.info("Invalid data remove.");
		
		/* 清理7天以前的数据*/
		removeExpiredCrawlData(); 
		
		/* 清理7天以前的数据*/
		removeExpiredCrawlLogs();
	}
	
	private void removeExpiredCrawlData(){
		
		// The cutoff is computed separately in each method, so the two requests can differ by the
		// time between the calls.
		Date startTime = DateUtil.daysFromNow(-7);
		
		Object[] whereParams = {startTime};
		
		QueryParams queryParams = new QueryParams();
		// JDOQL filter with a declared Date parameter, whose value comes from whereParams in
		// declaration order.
		queryParams.putParam("where", "createDate <= startTimeParam parameters java.util.Date startTimeParam");
		queryParams.putParam("whereParams", whereParams);
		queryParams.setRowHandler(new CrawlDataCleaner());
		
		this.context.getMessageQueue().submit(queryParams);
	}
	
	private void removeExpiredCrawlLogs(){
		
		Date startTime = DateUtil.daysFromNow(-7);
		
		Object[] whereParams = {startTime};
		
		QueryParams queryParams = new QueryParams();
		queryParams.putParam("where", "createDate <= startTimeParam parameters java.util.Date startTimeParam");
		queryParams.putParam("whereParams", whereParams);
		queryParams.setRowHandler(new CrawlDataLogCleaner());
		
		this.context.getMessageQueue().submit(queryParams);
	}

}
