package app.crawler;

import com.evsaro.common.cron.schedule.ScheduleBean;

/**
 * The task of a schedule; {@link ScheduleRunner} runs it between lock and release.
 */
public interface ScheduleTask {

    boolean lock(ScheduleBean bean);

    void execute(ScheduleBean bean);

    /**
     * Undoes what lock took; ScheduleRunner calls it after execute.
     */
    void release(ScheduleBean bean);
}
