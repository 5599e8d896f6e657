/*
 * Migrates schedules from 2.2 to 2.3 by setting every schedule's nextTime to -1, reading them in
 * pages of 50 through one session that the finally block closes.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_ScheduleTable;

import java.util.List;

import javax.jdo.PersistenceManager;

public class ScheduleVersionUpgrade implements VersionUpgrade{

	@Override
	public String getFromVersion() {
		return "2.2";
	}

	@Override
	public String getToVersion() {
		return "2.3";
	}

	@Override
	public String upgrade(AppContext context) {
		final int pageSize = 50;
		PersistenceDao dataAccess = context.getDao();
		PersistenceSession session = SpiderSessionProvider.getInstance().getSession(dataAccess.getPersistenceManagerFactory());
		PersistenceManager pm = session.getManager();
		int pageNum = 0;
		List<Crawler_ScheduleTable> list;
		try {
			do{
				// The post-increment gives offsets 0, 50, 100 and so on; the loop stops at the
				// first null or empty page.
				list = context.getScheduleDao().listTasksPage(pm, pageNum++ * pageSize, pageSize);
				if(list != null && !list.isEmpty()) {
					for (Crawler_ScheduleTable schedule : list) {
						schedule.setNextTime(-1l);
						context.getDao().saveOrUpdate(schedule);
					}
				}
			}while (list != null && !list.isEmpty());
		} catch(Exception e) {
			// On failure the error is logged and null is returned instead of the success message.
			AppLogger.error(e.getMessage());
			return null;
		} finally{
			session.close();
		}
		return "Successfully updated to 2.3 version.";
	}

}
