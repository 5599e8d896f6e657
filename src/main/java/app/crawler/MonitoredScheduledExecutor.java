/*
 * Scheduled executor whose fixed-rate and fixed-delay tasks are still rescheduled after a run
 * throws. Each such task is wrapped so that the throwable is logged and swallowed; a plain
 * ScheduledThreadPoolExecutor suppresses all later runs of a periodic task that throws.
 */
package app.crawler;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Provide safe run method, avoid stop run jobs when scheduler got exception.
 */
public class MonitoredScheduledExecutor extends ScheduledThreadPoolExecutor {

    public MonitoredScheduledExecutor(int corePoolSize) {
        super(corePoolSize);
    }
    
    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        command = wrapTask(command);
        return super.scheduleAtFixedRate(command, initialDelay, period, unit);
    }
    
    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        command = wrapTask(command);
        return super.scheduleWithFixedDelay(command, initialDelay, delay, unit);
    }
    
    /**
     * Only the two periodic schedule methods wrap their task; schedule, execute and submit pass
     * tasks through unwrapped.
     */
    private Runnable wrapTask(Runnable command) {
        return new SafeRunnable(command);
    }
    
    private class SafeRunnable implements Runnable {
        private Runnable task;
        
        public SafeRunnable(Runnable task) {
            this.task = task;
        }
        
        @Override
        public void run() {
            try {
                task.run();
            } catch(Throwable e) {
                AppLogger.error(task + ", " + e.getMessage());
            }
        }
        
    }
    
}
