/*
 * Reads and writes crawler schedule rows through the DAO held by AppContext. It turns rows into
 * ScheduleBean objects for the scheduler, seeds the built-in maintenance tasks and edits per-site
 * crawl schedules. Schedule strings used here include 'every N minutes', 'every Day HH:mm' and a
 * single 'yyyy-MM-dd HH:mm' date, which goes with run mode 2. addTask and updateTask set nextTime
 * to -1, or to the parsed date for run mode 2, and updateLastRun later writes the next time the
 * caller computed. getCronInfo and saveCrawlCron convert between these strings and separate date
 * and time fields for one site.
 */
package app.crawler;

import com.evsaro.common.cron.schedule.ScheduleBean;
import com.evsaro.crawler.model.Crawler_ScheduleTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jdo.PersistenceManager;

public final class CronScheduleService {
	
	/**
	 * Supplies the DAO used by every query here and the time zone used to parse single-run dates.
	 */
	private AppContext services;
	
	public CronScheduleService(AppContext services) {
		super();
		this.services = services;
	}
	
	/**
	 * Passes start and start + limit to the DAO as the range bounds, so start 20 and limit 10 ask
	 * for 20 to 30. Both must be non-null because they are unboxed for the addition.
	 */
	public List<Crawler_ScheduleTable> listTasksPage(PersistenceManager pm, Integer start, Integer limit) {
		String query = "select from " + Crawler_ScheduleTable.class.getName();
		return services.getDao().doFindByQueryRange(pm, query, start, start + limit);
	}
	
	
	/**
	 * A null siteId drops the filter and returns every schedule; otherwise the id is appended to
	 * the query as a number.
	 */
	public List<Crawler_ScheduleTable> listTasks(Long siteId) {
		String query = "select from " + Crawler_ScheduleTable.class.getName();
		if(siteId != null) {
			query += " where siteId==" + siteId;
		}
		return services.getDao().findByQuery(query);
	}
	
	
	/**
	 * Returns maintenance schedules of type '1' or '2', the types initDefaultTasks seeds, asking
	 * the DAO for the range 0 to 100. Each bean whose task name has a map entry gets a localized
	 * description; other beans keep their stored desc.
	 */
	public List<ScheduleBean> listAutoTasks() {
		int start = 0;
		int limit = 100;
		String query = "select from " + Crawler_ScheduleTable.class.getName() + " where type == '1' || type == '2' ";
		List<Crawler_ScheduleTable> schedules = services.getDao().findByQueryRange(query, start, limit);
		List<ScheduleBean> tasks = new ArrayList<ScheduleBean>();
		if(schedules != null && !schedules.isEmpty()) {
			// Keys are TaskType names because initDefaultTasks stores TaskType.name() as taskName
			// and toBean copies it; EVERY_MINS_TASK has no entry, so its stored description stays.
			Map<String, String> descMap = new HashMap<String, String>();
			descMap.put(TaskType.PERSISTENT_CACHE.name(), Messages.getMessage("schedule.persistent.cache"));
			descMap.put(TaskType.RETRY_DEPOLY.name(), Messages.getMessage("schedule.data.deploy.retry"));
			descMap.put(TaskType.STATISTIC_INFO.name(), Messages.getMessage("schedule.statistic.info"));
			descMap.put(TaskType.REMOVE_DATA.name(), Messages.getMessage("schedule.invalid.data.remove"));
			for(Crawler_ScheduleTable task : schedules) {
				ScheduleBean taskBean = toBean(task);
				if(descMap.containsKey(taskBean.getTaskName())) {
					taskBean.setDesc(descMap.get(taskBean.getTaskName()));
				}
				tasks.add(taskBean);
			}
		}
		return tasks;
	}
	
	
	/**
	 * Selects rows whose nextTime is below the given time, so rows stored with nextTime -1 are due
	 * at the first check. The logged count covers every match, while only the range 0 to 100 is
	 * fetched and converted.
	 */
	public List<ScheduleBean> listDueTasks(long time) {
		int start = 0;
		int limit = 100;
		
		String query = "select from " + Crawler_ScheduleTable.class.getName() + " where nextTime < " + time;
		int countTask = services.getDao().countByQuery(query);
		if(countTask > 0) {
			AppLogger.info("Task count:" + countTask);
		}
		List<Crawler_ScheduleTable> schedules = services.getDao().findByQueryRange(query, start, limit);
		
		List<ScheduleBean> tasks = new ArrayList<ScheduleBean>();
		if(schedules != null && !schedules.isEmpty()) {
			for(Crawler_ScheduleTable task : schedules) {
				ScheduleBean taskBean = toBean(task);
				tasks.add(taskBean);
			}
		}
		return tasks;
	}
	
	
	/**
	 * Seeds five built-in tasks through saveSchedule, which matches on task name, so repeated
	 * calls change only differing schedule times or statuses instead of adding rows. New rows get
	 * run mode 1 and nextTime -1; only EVERY_MINS_TASK is type '2'.
	 */
	public void initDefaultTasks() {
		
		Crawler_ScheduleTable schedule = new Crawler_ScheduleTable();
		schedule.setScheduleTime("every 2 minutes");
		schedule.setTaskName(TaskType.PERSISTENT_CACHE.name());
		schedule.setType("1");
		schedule.setStatus("run");
		schedule.setRunMode(1);
		schedule.setNextTime(-1L); 
		schedule.setDesc("Cache persistent");
		saveSchedule(schedule);
		
		schedule = new Crawler_ScheduleTable();
		schedule.setScheduleTime("every 30 minutes");
		schedule.setTaskName(TaskType.RETRY_DEPOLY.name());
		schedule.setType("1");
		schedule.setStatus("run");
		schedule.setRunMode(1);
		schedule.setNextTime(-1L); 
		schedule.setDesc("Data publish retry");
		saveSchedule(schedule);
		
		schedule = new Crawler_ScheduleTable();
		schedule.setScheduleTime("every 24 hours");
		schedule.setTaskName(TaskType.REMOVE_DATA.name());
		schedule.setType("1");
		schedule.setStatus("run");
		schedule.setRunMode(1);
		schedule.setNextTime(-1L); 
		schedule.setDesc("Invalid data clear");
		saveSchedule(schedule);
		
		schedule = new Crawler_ScheduleTable();
		schedule.setScheduleTime("every Day 00:01");
		schedule.setTaskName(TaskType.STATISTIC_INFO.name());
		schedule.setType("1");
		schedule.setStatus("run");
		schedule.setRunMode(1);
		schedule.setNextTime(-1L); 
		schedule.setDesc("Every day statistic");
		saveSchedule(schedule);
		
		
		schedule = new Crawler_ScheduleTable();
		schedule.setScheduleTime("every 1 minutes");
		schedule.setTaskName(TaskType.EVERY_MINS_TASK.name());
		schedule.setType("2");
		schedule.setStatus("run");
		schedule.setRunMode(1);
		schedule.setDesc("Logs show checher");
		schedule.setNextTime(-1L); 
		saveSchedule(schedule);
		
		AppLogger.info("Cron init success.");
	}
	
	
	// Creates the schedule, or updates time and status of an existing one with the same task name
	private boolean saveSchedule(Crawler_ScheduleTable schedule) {
		Crawler_ScheduleTable oldSchedule = null;
		// Matches on taskName alone and takes the first hit; runMode, type, desc and nextTime of
		// an existing row keep their stored values.
		String query = "select from " + Crawler_ScheduleTable.class.getName() + " where taskName=='" + schedule.getTaskName() + "'";
		List<Crawler_ScheduleTable> schedules = services.getDao().findByQuery(query);
		if(schedules != null && !schedules.isEmpty()) {
			oldSchedule = schedules.get(0);
			boolean upd = false;
			if(!oldSchedule.getScheduleTime().equals(schedule.getScheduleTime())) {
				oldSchedule.setScheduleTime(schedule.getScheduleTime());
				upd = true;
			}
			if(!oldSchedule.getStatus().equals(schedule.getStatus())) {
				oldSchedule.setStatus(schedule.getStatus());
				upd = true;
			}
			// The DAO is written only when the time or status changed, and updateDate records that
			// change.
			if(upd) {
				oldSchedule.setUpdateDate(new Date());
				services.getDao().update(oldSchedule);
				AppLogger.info("Update schedule '" + schedule.getDesc() + "' success.");
			}
		} else {
			schedule.setCreateDate(new Date());
			services.getDao().saveOrUpdate(schedule);
			AppLogger.info("Create schedule '" + schedule.getDesc() + "' success.");
		}
		return true;
	}
	
	
	/**
	 * siteId is set as a field and, when non-null, also added to the bean's parameters under the
	 * key 'siteId'.
	 */
	public ScheduleBean toBean(Crawler_ScheduleTable table) {
		ScheduleBean bean = new ScheduleBean();
		bean.setId(table.getId());
		bean.setScheduleTime(table.getScheduleTime());
		bean.setTaskName(table.getTaskName());
		bean.setStatus(table.getStatus());
		if(table.getSiteId() != null) {
			bean.addParameter("siteId", table.getSiteId());
		}
		bean.setLastTime(table.getLastTime());
		bean.setRunMode(table.getRunMode());
		bean.setDesc(table.getDesc());
		bean.setSiteId(table.getSiteId());
		bean.setType(table.getType());
		return bean;
	}
	
	
	/**
	 * Returns true in every case; the DAO call's outcome is not checked.
	 */
	public boolean deleteTask(Long id) {
		services.getDao().deleteById(Crawler_ScheduleTable.class, id);
		return true;
	}
	
	
	/**
	 * Saves a new schedule and returns the id read back from the row after saveOrUpdate. runMode
	 * must be set because it is unboxed. For run mode 2 the single run time becomes nextTime in
	 * epoch milliseconds, read in the system time zone; an unparsable date returns null before
	 * anything is saved.
	 */
	public Long addTask(Crawler_ScheduleTable table) {
		table.setNextTime(-1L);
		// run mode 2: the schedule time is a single date "yyyy-MM-dd HH:mm"
		if(table.getRunMode().intValue() == 2) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			sdf.setTimeZone(services.getSystemConfig().getTimeZone());
			try {
				table.setNextTime(sdf.parse(table.getScheduleTime()).getTime());
			} catch (ParseException e) {
				e.printStackTrace();
				return null;
			}
		}
		services.getDao().saveOrUpdate(table);
		return table.getId();
	}
	
	
	/**
	 * Applies the same nextTime rules as addTask, then writes through updateById using updTable's
	 * id. Returns false without writing when a run-mode-2 date cannot be parsed.
	 */
	public boolean updateTask(Crawler_ScheduleTable updTable) {
		updTable.setNextTime(-1L);
		if(updTable.getRunMode().intValue() == 2) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			sdf.setTimeZone(services.getSystemConfig().getTimeZone());
			try {
				updTable.setNextTime(sdf.parse(updTable.getScheduleTime()).getTime());
			} catch (ParseException e) {
				e.printStackTrace();
				return false;
			}
		}
		services.getDao().updateById(Crawler_ScheduleTable.class, updTable.getId(), updTable);
		return true;
	}
	
	
	/**
	 * Builds a fresh row holding only lastTime and nextTime and hands it to updateById for the
	 * given id.
	 */
	public boolean updateLastRun(Long id, Date lastTime, Long nextTime) {
		Crawler_ScheduleTable updTable = new Crawler_ScheduleTable();
		updTable.setLastTime(lastTime);
		updTable.setNextTime(nextTime);
		services.getDao().updateById(Crawler_ScheduleTable.class, id, updTable);
		return true;
	}
	
	
	/**
	 * Loads every schedule and compares taskName and scheduleTime in memory. String.valueOf turns
	 * a null field of the argument into the text 'null', so a null name never equals a stored
	 * null.
	 */
	public boolean scheduleExists(Crawler_ScheduleTable schedule) {
		String query = "select from " + Crawler_ScheduleTable.class.getName();
		List<Crawler_ScheduleTable> schedules = services.getDao().findByQuery(query);
		if(schedules != null) {
			for(Crawler_ScheduleTable existing : schedules) {
				if(String.valueOf(schedule.getTaskName()).equals(existing.getTaskName())
						&& String.valueOf(schedule.getScheduleTime()).equals(existing.getScheduleTime())) {
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Sets each running CRAWL schedule of the site to 'stop' with one DAO update per row; nextTime
	 * is left as stored.
	 */
	public void stopCrawlTasks(Long siteId) {
		String query = "select from " + Crawler_ScheduleTable.class.getName() + " where taskName=='" + TaskType.CRAWL.name() + "' && status=='" + "run" + "' && siteId==" + siteId;
		List<Crawler_ScheduleTable> updates = services.getDao().findByQuery(query);
		if(updates != null && !updates.isEmpty()) {
			for(Crawler_ScheduleTable upd : updates) {
				upd.setStatus("stop");
				services.getDao().update(upd);
			}
		}
	}
	
	
	/**
	 * Reverses stopCrawlTasks by setting the site's stopped CRAWL schedules back to 'run'.
	 */
	public void startCrawlTasks(Long siteId) {
		String query = "select from " + Crawler_ScheduleTable.class.getName() + " where taskName=='" + TaskType.CRAWL.name() + "' && status=='" + "stop" + "' && siteId==" + siteId;
		List<Crawler_ScheduleTable> updates = services.getDao().findByQuery(query);
		if(updates != null && !updates.isEmpty()) {
			for(Crawler_ScheduleTable upd : updates) {
				upd.setStatus("run");
				services.getDao().update(upd);
			}
		}
	}
	
	
	// Splits the first matching running crawl schedule of a site into date and time fields
	public Map<String, String> getCronInfo(Long siteId) {
		String cronTime = "", cronDate = "";  Long cronId = null;
		String query = "select from " + Crawler_ScheduleTable.class.getName() + " where taskName=='" + TaskType.CRAWL.name() + "' && status=='" + "run" + "' && siteId==" + siteId;
		List<Crawler_ScheduleTable> schedules = services.getDao().findByQuery(query);
		if(schedules != null && !schedules.isEmpty()) {
			for(Crawler_ScheduleTable schedule : schedules) {
				String cron = schedule.getScheduleTime();
				// Each alternative fills its own groups: group 2 holds interval minutes, group 4 a
				// daily time, and groups 6 and 7 a single run's date and time. find() accepts a
				// match anywhere in the string. A string such as 'every 24 hours' matches none, so
				// that row is skipped and the loop moves on.
				Pattern pattern = Pattern.compile("(every (\\d+) minutes)|(every Day (\\d+:\\d+))|((\\d\\d\\d\\d-\\d\\d-\\d\\d) (\\d\\d:\\d\\d))");
				Matcher matcher = pattern.matcher(cron);
				if(matcher.find()) {
					cronId = schedule.getId(); 
					String min = matcher.group(2);
					if(min != null) {
						// interval in minutes shown as HH:mm
						int hour = Integer.parseInt(min)/60;
						int minute = Integer.parseInt(min)%60;
						String hourStr = hour + "";
						// Both parts are zero-padded; for example, 'every 90 minutes' gives 90/60
						// = 1 and 90%60 = 30, shown as '01:30'.
						if(hour < 10) {
							hourStr = "0" + hourStr;
						}
						if(minute < 10) {
							cronTime = hourStr + ":0" + minute;
						} else {
							cronTime = hourStr + ":" + minute;
						}
						break;
					} else {
						String time = matcher.group(4);
						if(time != null) {
							// '0000-00-00' marks a daily schedule, and saveCrawlCron reads the
							// same marker back.
							cronDate = "0000-00-00"; cronTime = time;
							break;
						} else {
							String date = matcher.group(6);
							time = matcher.group(7);
							cronDate = date; cronTime = time;
							break;
						}
					}
				}
			}
		}
		// With no match, both values stay empty strings and no cronId key is added.
		Map<String, String> cronMap = new HashMap<String, String>();
		cronMap.put("cronDate", cronDate); cronMap.put("cronTime", cronTime);
		if(cronId != null) {
			cronMap.put("cronId", String.valueOf(cronId));
		}
		return cronMap;
	}
	
	
	// Empty date: interval "HH:mm"; date "0000-00-00": daily at the time; otherwise a single run
	public Long saveCrawlCron(Long siteId, Long cronId, String cronDate, String cronTime) {
		// An empty or null time returns null without saving anything.
		if(cronTime == null || "".equals(cronTime)) return null;
		Integer runMode = 1;
		String schedule = null;
		if(cronDate == null || "".equals(cronDate)) {
			// Reads characters 0-1 and 3-4, so the time must be 'HH:mm'. For example, '01:30'
			// gives 60 + 30 = 90 and 'every 90 minutes', the inverse of getCronInfo. A shorter
			// string throws StringIndexOutOfBoundsException, and non-digits throw
			// NumberFormatException.
			String hour = cronTime.substring(0, 2);
			String minute = cronTime.substring(3, 5);
			int min = Integer.parseInt(hour) * 60 + Integer.parseInt(minute);
			schedule = "every " + min + " minutes";
		} else {
			if("0000-00-00".equals(cronDate)) {
				schedule = "every Day " + cronTime;
			} else {
				// Any other date means a one-off run; addTask or updateTask then parse 'date time'
				// with the pattern yyyy-MM-dd HH:mm.
				runMode = 2;
				schedule = cronDate + " " + cronTime;
			}
		}
		Crawler_ScheduleTable cron = new Crawler_ScheduleTable();
		cron.setId(cronId);
		cron.setSiteId(siteId);
		cron.setScheduleTime(schedule);
		cron.setTaskName(TaskType.CRAWL.name());
		// Type '0' keeps crawl schedules out of listAutoTasks, which reads only types '1' and '2'.
		cron.setType("0");
		cron.setStatus("run");
		cron.setRunMode(runMode);
		cron.setCreateDate(new Date());
		cron.setUpdateDate(cron.getCreateDate());
		// With an id, the row is overwritten through updateTask and the given id is returned.
		if(cronId != null) {
			updateTask(cron);
		} else {
			// Without an id, a row is added only if no running crawl schedule of the site already
			// has the same schedule string. On a duplicate, cronId stays null and null is
			// returned.
			String query = "select from " + Crawler_ScheduleTable.class.getName() + " where siteId==" + siteId + " & taskName=='" + TaskType.CRAWL.name() + "' && status=='" + "run" + "'";
			List<Crawler_ScheduleTable> existing = services.getDao().findByQuery(query);
			boolean found = false;
			if(existing != null) {
				for(Crawler_ScheduleTable e : existing) {
					if(schedule.equals(e.getScheduleTime())) {
						found = true;
						break;
					}
				}
			}
			if(!found) {
				cronId = addTask(cron);
			}
		}
		return cronId;
	}
	
}
