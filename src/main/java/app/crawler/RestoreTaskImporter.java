/*
 * Runs a queued import task: loads the task's zip from the file store, feeds it through
 * ArchiveImporter with a collector seeded from the task, and commits. If the time budget runs out,
 * the collector's progress is resubmitted as a new task on the context's message queue; any other
 * failure reaches execute and is logged.
 */
package app.crawler;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipInputStream;

public final class RestoreTaskImporter extends AbstractTask {
	private AppContext context;

	public RestoreTaskImporter(AppContext context) {
		this.context = context;
	}

	@Override
	public void execute(CrawlerInfo aTask) {
		try {
			// The task must be an ImportTask; any other type fails the cast and is only logged.
			importZipFile((ImportTask) aTask);
		} catch (Exception e) {
			ErrorLogger
					.logError(
							MessageBundle.getString("restoreTask.data.failure"),
							e);
		}
	}

	/**
	 * Reads the task's zip archive from storage and imports it; when the
	 * import raises TimeBudgetExceededException the task is queued again.
	 * 
	 * @param task
	 */
	public void importZipFile(ImportTask task) {
		try {
			ImportCollector collector = new ImportCollector();

			collector.setUserId(task.getUserId());
			collector.setTaskName(task.getTaskName());
			collector.setCount(task.getCount());
			collector.setMaps(task.getMaps());

			byte[] data = null;
			try {

				AppLogger.info("Import Filename:" + task.getFilename()
						+ ", FileCounter: " + task.getFileCounter());

				data = context.getFileStore().readBytes(task.getFilename());

				ByteArrayInputStream byteInput = new ByteArrayInputStream(data);

				ZipInputStream zipInput = new ZipInputStream(byteInput);

				new ArchiveImporter().readArchive(zipInput, collector);

				zipInput.close();

				context.getTransaction().commit();

				AppLogger.info("Import finished. ");

			} catch (TimeBudgetExceededException e) {
				// The resubmitted task takes its user, name, count and maps from the collector,
				// which the importer may have advanced, rather than from the original task; no
				// commit runs on this path.
				getMessageBus().submit(
						new ImportTask.Builder().filename(task.getFilename())
								.userId(collector.getUserId())
								.taskName(collector.getTaskName())
								.count(collector.getCount()).maps(collector.getMaps()).build());
				AppLogger.info("Added new import task ");
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	protected MessageQueue getMessageBus() {
		return context.getMessageQueue();
	}

	// rethrows checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T {
		throw (T) thrown;
	}
}
