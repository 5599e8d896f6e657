package app.crawler;

import java.util.List;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

/**
 * The persistence operations of {@link JdoDataStore}: save, update, delete, find and count
 * through the thread-bound session, and the do* variants that run on a caller's PersistenceManager.
 * Finders return null, not an empty list, when nothing matches.
 */
public interface PersistenceDao {

    /**
     * The factory behind the thread-bound session that the methods without a PersistenceManager
     * argument use.
     */
    PersistenceManagerFactory getPersistenceManagerFactory();

    void setPersistenceManagerFactory(PersistenceManagerFactory persistenceManagerFactory);

    void saveOrUpdateAll(List<?> objects);

    void saveOrUpdate(Object object);

    void persistAll(List<?> objects);

    <T> T deleteByObject(T object);

    <T> T deleteById(Class<?> objClass, Object idObj);

    Long deleteByQuery(String query);

    Long deleteByQueryWithParams(String query, Object... params);

    Long executeUpdate(String query, Object... params);

    Long deleteRangeByQuery(String query, int firstIndex, int lastIndex, Object... params);

    Long executeUpdateByList(String query, List<?> params);

    <T> T update(T object);

    <T> T updateById(Class<?> objClass, Object idObj, Object updateObj);

    /** Moves every row of objClass whose siteId is siteId to the siteId of updateObj. */
    void updateSiteId(Class<?> objClass, Long siteId, Object updateObj);

    <T> T findById(Class<?> objClass, Object idObj);

    <T> List<T> findByQueryWithParams(String query, Object... args);

    <T> List<T> findByQuery(String query);

    <T> List<T> findByQueryRange(String query, int firstIndex, int lastIndex);

    <T> List<T> findByQueryRangeWithParams(String query, int firstIndex, int lastIndex, Object... params);

    <T> List<T> findByQueryWithList(String query, List<?> params);

    <T> List<T> findByQueryWithListRange(String query, List<?> params, int firstIndex, int lastIndex);

    int countByQueryRange(String query, int from, int to, Object... args);

    int countByQuery(String query);

    int countByQueryWithParams(String query, Object... params);

    /**
     * The do* methods work on the manager the caller passes. Calls that share one manager can
     * share its transaction.
     */
    void doPersist(PersistenceManager pm, Object object);

    void doPersistAll(PersistenceManager pm, List<?> items);

    <T> T doDeleteByObject(PersistenceManager pm, T object);

    <T> T doDeleteById(PersistenceManager pm, Class<?> objClass, Object idObj);

    Long doDeleteByQuery(PersistenceManager pm, String query);

    Long doDeleteByQueryWithParams(PersistenceManager pm, String query, Object... params);

    Long doExecuteUpdate(PersistenceManager pm, String query, Object... params);

    Long doExecuteUpdateByList(PersistenceManager pm, String query, List<?> params);

    Long doDeleteRange(PersistenceManager pm, String query, int firstIndex, int lastIndex, Object... params);

    void doDeleteAll(PersistenceManager pm, List<?> objects);

    <T> T doUpdate(PersistenceManager pm, T object);

    <T> T doUpdateById(PersistenceManager pm, Class<?> objClass, Object idObj, Object object);

    int doCountByQuery(PersistenceManager pm, String query);

    int doCountByQueryWithParams(PersistenceManager pm, String query, Object... params);

    int doCountByQueryRange(PersistenceManager pm, String query, int firstIndex, int lastIndex, Object... params);

    <T> T findByIdQuietly(PersistenceManager pm, Class<?> objClass, Object idObj);

    <T> List<T> doFindByQueryRange(PersistenceManager pm, String query, int firstIndex, int lastIndex);

    <T> List<T> doFindByQueryRangeWithParams(PersistenceManager pm, String query, int firstIndex, int lastIndex,
            Object... params);

    <T> List<T> doFindByQueryWithParams(PersistenceManager pm, String query, Object... params);

    <T> List<T> doFindByQuery(PersistenceManager pm, String query);

    <T> List<T> doFindByQueryWithList(PersistenceManager pm, String query, List<?> params);

    <T> List<T> doFindByQueryWithListRange(PersistenceManager pm, String query, List<?> params, int firstIndex,
            int lastIndex);

    /**
     * The write and query counts can be set from outside, so a caller can reset them between units
     * of work.
     */
    int getWriteCount();

    void setWriteCount(int writeCount);

    int getQueryCount();

    void setQueryCount(int queryCount);
}
