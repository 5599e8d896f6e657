/*
 * Deletes deployment rows in batches, optionally only those for one site, inside a transaction.
 * After the commit it walks the deleted rows and removes each one's parent HTTP request when the
 * request store reports that request as not active. It returns true only when at least one row was
 * deleted in this call.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_DeployTable;

import java.util.List;
import java.util.Map;

import javax.jdo.PersistenceManager;

public final class DeployCleaner extends AbstractCleaner implements CleanupJob {
	
	@Override
	public boolean runBatch(int batchSize, Map<String, Object> params) {
		int totalRemoved = 0;
		String siteId = (String) params.get("siteId");
		String selectSQL = "select from " + Crawler_DeployTable.class.getName();
		// A missing or empty siteId leaves the query unfiltered, so every deploy row is a
		// candidate.
		if (siteId != null && !"".equals(siteId)) {
			selectSQL += " where siteId==" + siteId;
		}

		List<?> deploys = null;
		PersistenceDao dao = context.getDao();
		PersistenceSession session = SpiderSessionProvider.getInstance().getSession(dao.getPersistenceManagerFactory());
		PersistenceManager pm = session.getManager();
		try {
			// A batchSize of 0 loads every matching row; any other value loads the first batchSize
			// rows.
			if (batchSize == 0) {
				deploys = dao.doFindByQuery(pm, selectSQL);
			} else {
				deploys = dao.doFindByQueryRange(pm, selectSQL, 0, batchSize);
			}
			// The transaction starts after the read, so it covers only the delete.
			session.beginTransaction();
			if (deploys != null && !deploys.isEmpty()) {
				dao.doDeleteAll(pm, deploys);
				totalRemoved += deploys.size();
			}
			session.commitTransaction();
		} catch (Exception e) {
			ErrorLogger.logException(e);
			return false;
		} finally {
			if (session.isActive()) {
				session.rollback();
			}
			session.close();
		}
		
		// Parent cleanup runs only after a successful commit and reads fields from the objects
		// that were just deleted.
		if (deploys != null && !deploys.isEmpty()) {
			Crawler_DeployTable deploy;
			int size = deploys.size();
			for (int i = 0; i < size; i++) {
				deploy = (Crawler_DeployTable) deploys.get(i);
				
				Long parentId = deploy.getHttpRequestId();
				// The store is asked whether parentId is still active, with the deploy's own id
				// passed along.
				if (parentId != null && !context.getHttpRequestStore().isActive(parentId, null, deploy.getId())) {
					context.getHttpRequestStore().removeRequestById(parentId);
				}
			}
		}
		AppLogger.debug(MessageBundle.format("data.remove.count", totalRemoved));
		return totalRemoved != 0;
	}
	
	/**
	 * run does nothing; all work happens in runBatch.
	 */
	@Override
	public void run(Map<String, Object> params) {}

}
