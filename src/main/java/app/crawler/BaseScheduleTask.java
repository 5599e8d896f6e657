package app.crawler;

import com.evsaro.common.cron.schedule.ScheduleBean;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the schedule tasks: a schedule runs once at a time.
 */
public abstract class BaseScheduleTask implements ScheduleTask {

    /**
     * Shared by all subclasses and instances, so a schedule id runs once at a time across the
     * whole JVM.
     */
    private static final Set<Long> RUNNING = ConcurrentHashMap.newKeySet();

    protected final AppContext context;

    public BaseScheduleTask(AppContext context) {
        this.context = context;
    }

    @Override
    public boolean lock(ScheduleBean bean) {
        // A schedule without an id is never locked and may run concurrently; release must follow
        // only a lock that succeeded.
        return bean.getId() == null || RUNNING.add(bean.getId());
    }

    @Override
    public void release(ScheduleBean bean) {
        if (bean.getId() != null) {
            RUNNING.remove(bean.getId());
        }
    }
}
