package app.crawler;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MonitoredScheduledExecutor extends ScheduledThreadPoolExecutor {

	public MonitoredScheduledExecutor(int corePoolSize) {
		super(corePoolSize);
	}

	@Override
	public ScheduledFuture<?> scheduleAtFixedRate(Runnable task,
			long initialDelay, long period, TimeUnit unit) {
		return super.scheduleAtFixedRate(wrapTask(task), initialDelay, period,
				unit);
	}

	@Override
	public ScheduledFuture<?> scheduleWithFixedDelay(Runnable task,
			long initialDelay, long delay, TimeUnit unit) {
		return super.scheduleWithFixedDelay(wrapTask(task), initialDelay,
				delay, unit);
	}

	private Runnable wrapTask(Runnable task) {
		return new TaskWrapper(task);
	}

	private class TaskWrapper implements Runnable {
		private Runnable task;

		public TaskWrapper(Runnable task) {
			this.task = task;
		}

		@Override
		public void run() {
			try {
				task.run();
			} catch (Throwable ex) {
				// handle any possible exception here
				AppLogger.error(task + ", " + ex.getMessage());
			}
		}
	}

}
