/*
 * Builds a backup zip archive in memory for a BackupTask and stores it under the task's backup
 * name. Any archive already stored under that name is copied entry by entry into a fresh zip
 * stream first, then ArchiveImporter appends data for the task's sites. If the time budget runs
 * out, the partial archive is saved under the same name and an equivalent task is resubmitted, so
 * the next run starts by copying that partial archive and continues from it. The ZipWriter is the
 * shared state: copyExistingZip attaches the streams every later step writes to, so it must run
 * first.
 */
package app.crawler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Date;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class BackupExporter extends AbstractTask {
	private AppContext services;

	public BackupExporter(AppContext factory) {
		this.services = factory;
	}

	@Override
	public void execute(CrawlerInfo crawlInfo) {
		BackupTask task = (BackupTask) crawlInfo;
		Map parameters = task.getParams();
		ZipWriter writer = new ZipWriter();
		writer.setTaskId(Integer.valueOf(task.getTaskId()));
		try {
			// If nothing is stored under the name, the read yields null and the writer starts as
			// an empty archive.
			this.copyExistingZip(writer, task.getBackupName());
			ArchiveImporter archiveImporter = new ArchiveImporter(task.getSiteIds(), task.getOptions());
			archiveImporter.process(writer, task.getSiteIds(), task.getFilterPass(), parameters);
			this.storeAndIndex(writer, task.getBackupName(), task.getSiteIds(), task.getRecordId());
			LogUtil.info(new StringBuilder()
					.append("Export finished. ").append(writer.getCount()).toString());
		} catch (TimeBudgetExceededException ex) {
			// The partial archive goes through writeBytes, with no status update or reindex, so
			// the record is only finalised by a later run.
			this.closeAndStore(writer, task.getBackupName());
			ErrorLogger.logError(ex);
			// The resubmitted task copies the name, record, sites, options, filter and params, so
			// it rebuilds the same export.
			BackupTask msg = new BackupTask.Builder().setBackupName(task.getBackupName())
					.setRecordId(task.getRecordId()).setSiteIds(task.getSiteIds()).setOptions(task.getOptions())
					.setFilterPass(task.getFilterPass()).setActionType(ActionType.BACKUP.name()).setParams(parameters)
					.build();

			this.getMessageBus().submit(msg);
		} catch (Exception ex) {
			ErrorLogger.logError(ex);
			// Any other failure records status "2" with the exception message, against "1" on
			// success, and still reindexes the name.
			this.services.getBackupRecordDao().updateStatus(task.getRecordId(), task.getSiteIds(), task.getBackupName(),
					"2", ex.getMessage());
			this.services.getIndexService().reindex(task.getBackupName());
		}
	}

	/**
	 * Closing the zip stream writes the archive's central directory, so the buffer holds a
	 * complete zip. A close failure is only logged and the bytes are written anyway.
	 */
	private void closeAndStore(ZipWriter zipWriter, String fileName) {
		try {
			zipWriter.getZipStream().close();
		} catch (IOException ex) {
			ErrorLogger.logError(ex);
		}
		byte[] rawBytes = zipWriter.getByteStream().toByteArray();
		this.services.getFileStore().writeBytes(fileName, rawBytes);
	}

	/**
	 * Same closing step as closeAndStore, but the archive is stored under two freshly generated
	 * ids, the record is marked "1" and the name is reindexed.
	 */
	private void storeAndIndex(ZipWriter zipWriter, String fileName,
			Long[] siteIds, Long recordId) {
		try {
			zipWriter.getZipStream().close();
		} catch (IOException ex) {
			ErrorLogger.logError(ex);
		}
		this.services.getFileStore().storeFile(IdGenerator.nextId(), IdGenerator.nextId(),
				fileName, zipWriter.getByteStream().toByteArray());
		this.services.getBackupRecordDao().updateStatus(recordId, siteIds, fileName, "1", null);
		this.services.getIndexService().reindex(fileName);
	}

	/**
	 * A new buffer and zip stream are attached to the writer before any copying. An IOException
	 * while reading the old archive is rethrown unchecked, which sends execute to its failure
	 * path.
	 */
	private void copyExistingZip(ZipWriter zipWriter, String path) {
		byte[] archiveBytes = this.services.getFileStore().readBytes(path);
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		ZipOutputStream os = new ZipOutputStream(byteStream);
		zipWriter.attachZip(os);
		zipWriter.attachBuffer(byteStream);
		if (archiveBytes != null) {
			ByteArrayInputStream archiveInput = new ByteArrayInputStream(archiveBytes);
			try {
				ZipInputStream imZip = new ZipInputStream(archiveInput);
				ZipEntry zipEntry;
				while ((zipEntry = imZip.getNextEntry()) != null) {
					// Directory entries are recreated without data.
					os.putNextEntry(zipEntry);
					if (!zipEntry.isDirectory()) {
						byte[] buffer = new byte[1024];
						int len = 0;
						int count = 0;
						while ((len = imZip.read(buffer)) != -1) {
							count += len;
							os.write(buffer, 0, len);
							// Reads return at most 1024 bytes, so the count passes 10000 after
							// about ten full reads (10240). The stream is flushed at that point
							// and the count restarts.
							if (count > 10000) {
								os.flush();
								count = 0;
							}
						}
						os.flush();
					}
					os.closeEntry();
				}
				imZip.close();
			} catch (IOException ex) {
				ErrorLogger.logError(ex);
				throw new UncheckedIOException(ex);
			}
		}
	}

	/**
	 * A name "site" becomes "/backup/site_" plus today's date as yyyyMMdd in the configured time
	 * zone, then ".zip". The file store resolves that to the returned path.
	 */
	public String buildBackupPath(String name) {
		StringBuilder buf = new StringBuilder();
		buf.append("/backup/").append(name).append('_')
				.append(DateUtil.formatDateInZone(new Date(), "yyyyMMdd", this.services.getSystemConfig().getTimeZone()))
				.append(".zip");

		return this.services.getFileStore().resolvePath(buf.toString());
	}

	@Override
	protected MessageQueue getMessageBus() {
		return this.services.getMessageQueue();
	}
}
