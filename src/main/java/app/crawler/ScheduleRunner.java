package app.crawler;

import com.evsaro.common.cron.schedule.ScheduleBean;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Keeps schedule tasks by name, and on each runTasks pass walks the schedule beans from the
 * subclass. For each due bean it runs the named task under that task's lock, then calls afterTask.
 * Subclasses supply the beans, the time zone, the exclusions and per-site intervals. addTask
 * stores a task under the enum constant's name, so addTask(X.FOO) and putTask("FOO") use the same
 * key.
 */
public abstract class ScheduleRunner implements TaskRegistry {
	
	protected Map<String, ScheduleTask> tasks = new HashMap<String, ScheduleTask>();
	
	@Override
	public void addTask(Enum<?> key, ScheduleTask task) {
		putTask(key.name(), task);
	}
	
	@Override
	public void putTask(String name, ScheduleTask task) {
		tasks.put(name, task);
	}
	
	@Override
	public ScheduleTask getTask(String name) {
		return tasks.get(name);
	}

	@Override
	public void runTasks() {
		Calendar now = Calendar.getInstance();
		now.setTimeZone(getTimeZone());
		
		// 用调度时区的日期时间字段构造本地时间
		Calendar time = Calendar.getInstance();
		// If the schedule zone is 09:00 while the JVM zone differs, currentTime is a Date that
		// reads 09:00 in the JVM zone, and that is the value the due check receives.
		time.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE),
				now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
		Date currentTime = time.getTime();
		// The start is the real current instant, so the elapsed time below does not depend on time
		// zones.
		long startTime = now.getTimeInMillis();
		
		// 开始执行任务
		for (ScheduleBean bean : getBeans()) {
			if (isExcluded(bean.getId())) {
				continue;
			}
			
			Object obj = bean.getParameter("siteId");
			if (obj != null) {
				// The siteId parameter must be a Long; the site's interval replaces the bean's
				// interval before the due check.
				bean.setInterval(getSiteInterval((Long) obj));
			}
			
			ScheduleDueChecker checker = new ScheduleDueChecker();
			// A bean runs only when it is due, has a task name, and that name is registered; any
			// other bean falls through to the info log.
			if (checker.isDue(bean, getTimeZone(), currentTime) && bean.getTaskName() != null
					&& tasks.containsKey(bean.getTaskName())) {
				ScheduleTask task = tasks.get(bean.getTaskName());
				// When the lock fails, release and afterTask are both skipped for this bean.
				if (!task.lock(bean)) {
					AppLogger.warn("Lock schedule[" + bean.getTaskName() + "] failure.");
					continue;
				}
				try {
					// An exception is logged, the lock is still released in finally, and afterTask
					// still runs.
					task.execute(bean);
				} catch (Exception e) {
					ErrorLogger.error("Schedule[" + bean.getTaskName() + "] execute excepiton.", e);
				} finally {
					task.release(bean);
				}
				afterTask(bean);
				continue;
			}
			AppLogger.info("Invalid Schedule.");
		}
		// The value is in milliseconds, as the "ms" suffix in the log line shows.
		long seconds = System.currentTimeMillis() - startTime;
		AppLogger.info("执行时长：" + seconds + "ms.");
	}
	
	protected abstract List<ScheduleBean> getBeans();
	
	protected abstract void prepare(ScheduleHost host);
	
	protected abstract void afterTask(ScheduleBean bean);
	
	protected abstract TimeZone getTimeZone();
	
	protected abstract int getSiteInterval(Long siteId);
	
	protected abstract boolean isExcluded(Long id);

}
