/*
 * Exports a fixed readme text as one entry of an export zip and takes no part in queries or
 * import.
 */
package app.crawler;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;

import javax.jdo.PersistenceManager;

public final class ReadmeExporter extends PagedXmlDataSupport implements
		DataHandler {
	private static final long serialVersionUID = -3539565557162896348L;

	public static final String README_NAME = "readme.txt";

	private final static String README_TEXT = MessageBundle.getString("imex.readme");

	/**
	 * All three query hooks return null; writeData uses none of them.
	 */
	@Override
	public String buildIdQuery(Long id) {
		return null;
	}

	@Override
	public String buildIdsQuery(Long[] ids) {
		return null;
	}

	@Override
	protected List<?> queryPage(PersistenceDao dao, PersistenceManager pm,
			Long[] ids, Map<String, Integer> skipMap) {
		return null;
	}

	@Override
	public String getKey() {
		return README_NAME;
	}

	@Override
	public void writeData(ZipWriter zipWriter, Long[] ids,
			Map<String, Integer> checkpointMap, boolean withSensitive) throws IOException {
		ZipEntry ze = new ZipEntry(README_NAME);
		zipWriter.putNextEntry(ze);
		zipWriter.write(README_TEXT.getBytes("UTF-8"));
		zipWriter.closeEntry();
		zipWriter.flush();
		// Drops this handler's key from the shared checkpoint map once the entry is written and
		// flushed.
		checkpointMap.remove(README_NAME);
	}

	/**
	 * Import is a no-op; the readme carries no data.
	 */
	@Override
	public void importData(String xml, Long id,
			Map<String, Map<Long, Long>> idMaps) {

	}

	/**
	 * Turns a cancelled context into TimeBudgetExceededException for the caller to handle.
	 */
	@Override
	public void throwIfCancelled() throws TimeBudgetExceededException {
		if (context.isCancelled()) {
			throw new TimeBudgetExceededException();
		}
	}
}
