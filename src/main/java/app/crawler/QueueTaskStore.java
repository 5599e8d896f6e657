/*
 * Persists queue tasks as datastore rows, one per task, carrying the queue key, queue name and
 * creation time. existsByKey and dequeue filter on the key only. dequeue reads up to fetchCount
 * rows in id order and deletes them in the same transaction, so each stored task is handed out
 * once. The paused flag is only stored and reported, and isReady always returns true.
 */
package app.crawler;

import com.evsaro.common.jdo.model.QueueTaskTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.jdo.FetchGroup;
import javax.jdo.PersistenceManager;
import javax.jdo.Transaction;

/**
 * Stores queue tasks in the QueueTaskTable
 */
public class QueueTaskStore implements TaskStorage {

	private AppContext	context;
	private boolean			paused	= false;

	public QueueTaskStore(AppContext context) {
		this.context = context;
	}

	@Override
	public void enqueue(String queueKey, String queueName, Task queueTask) {
		QueueTaskTable table = new QueueTaskTable();
		table.setCreateDate(new Date());
		table.setQueueTask(queueTask);
		table.setQueueName(queueName);
		table.setQueueKey(queueKey);
		this.context.getDao().saveOrUpdate(table);
	}

	@Override
	public void enqueueAll(String queueKey, String queueName, List<Task> queueTasks) {
		// Each task is saved by its own call, so tasks saved before a failure remain stored.
		for (Task task : queueTasks) {
			this.enqueue(queueKey, queueName, task);
		}
	}

	@Override
	public boolean existsByKey(String key) {
		StringBuilder sb = new StringBuilder();
		sb.append("select from ").append(QueueTaskTable.class.getName()).append(" where queueKey=='").append(key).append("'");
		if (this.context.getDao().countByQuery(sb.toString()) > 0) {
			return true;
		}
		return false;
	}

	@Override
	synchronized
	public List<Task> dequeue(String key, String queueName, int fetchCount,
			long leaseDuration) {
		StringBuilder sb = new StringBuilder();
		sb.append("select from ").append(QueueTaskTable.class.getName()).append(" where queueKey=='").append(key).append("' order by id");
		List<Task> entities = null;
		List<QueueTaskTable> qtList = null;
		PersistenceSession session = SpiderSessionProvider.getInstance().getSession(this.context.getDao().getPersistenceManagerFactory());
		PersistenceManager pm = session.getPersistenceManager();
		Transaction tx = pm.currentTransaction();
		try {
			tx.begin();
			FetchGroup fgroup = pm.getFetchGroup(QueueTaskTable.class, "serializedField");
			fgroup.addMember("queueTask");
			pm.getFetchPlan().addGroup("serializedField");
			// The fetch group adds the serialized queueTask field to the fetch plan so it is
			// loaded with the query, before the rows are deleted and the session closed.
			qtList = this.context.getDao().doFindByQueryRange(pm, sb.toString(), 0, fetchCount);
			if (qtList != null && !qtList.isEmpty()) {
				entities = new ArrayList<Task>();
				Task queueTask = null;
				for (QueueTaskTable qt : qtList) {
					queueTask = qt.getQueueTask();
					entities.add(queueTask);
				}
				context.getDao().doDeleteAll(pm, qtList);
			}
			// If anything throws before commit, the transaction is rolled back, so the rows are
			// neither deleted nor returned.
			tx.commit();
		} finally {
			if (tx.isActive()) {
				tx.rollback();
			}
			session.close();
		}
		// Returns null, not an empty list, when no rows match the key.
		return entities;
	}

	@Override
	public boolean getPaused() {
		return this.paused;
	}

	@Override
	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	@Override
	public boolean isReady() {
		return true;
	}
}
