/*
 * Wraps JDO persistence for the crawler. Each public data method gets a PersistenceSession for the
 * configured factory, takes its PersistenceManager and hands it to a matching do* method that
 * makes the actual JDO call. Write methods run that call inside a transaction that is committed on
 * success and rolled back in the finally block if it is still active. Read and count methods run
 * without a transaction, and reads return detached copies of entities so the results stay usable
 * after the session is closed. The do* methods can also be called with a caller's own
 * PersistenceManager, and they bump two shared counters of writes and queries that callers can
 * read or reset.
 */
package app.crawler;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import javax.jdo.JDOHelper;
import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;

import com.evsaro.common.datastore.PersistentEntity;

/**
 * The JdoDataStore is an utility class to wrap {@link PersistenceManager}. In order
 * to use it you must set a PersistenceManagerFactory :
 * 
 * <pre>
 * JdoDataStore ds = new JdoDataStore();
 * ds.setPersistenceManagerFactory(pmf);
 * .....
 * Object data = ds.findById(Data.class, id);
 * </pre>
 * 
 * @see SpiderSessionProvider
 */
public class JdoDataStore implements PersistenceDao {

    /**
     * Starts as null and must be set before any data method runs, because every public wrapper
     * passes it to SpiderSessionProvider to get its session.
     */
    private PersistenceManagerFactory persistenceManagerFactory = null;

    /**
     * Running totals bumped by the do* methods. Writes count once per persist, delete or update
     * call, and queries count once per lookup or query. They are plain ints with no
     * synchronisation, and they only reset through the setters.
     */
    private int writeCount, queryCount;

    @Override
    public PersistenceManagerFactory getPersistenceManagerFactory() {
        return persistenceManagerFactory;
    }

    @Override
    public void setPersistenceManagerFactory(PersistenceManagerFactory persistenceManagerFactory) {
        this.persistenceManagerFactory = persistenceManagerFactory;
    }

    @Override
    public final void saveOrUpdateAll(final List<?> objects) {
        // Upserts the whole list in one transaction. If any element fails, the finally block rolls
        // back the elements already written.
        final PersistenceSession thisSession = SpiderSessionProvider.getInstance().getSession(
                persistenceManagerFactory);
        final PersistenceManager pm = thisSession.getPersistenceManager();
        try {
            thisSession.beginTransaction();
            Object refreshedObj;
            PersistentEntity po = null;
            // Each element must be a PersistentEntity, because the cast below fails otherwise and
            // that exception aborts and rolls back the whole batch.
            for (final Object object : objects) {
                try {
                    po = (PersistentEntity) object;
                    // An entity whose key is already stored has its fields copied onto the managed
                    // row, with nulls included so they overwrite. When the lookup throws
                    // JDOObjectNotFoundException, the object is made persistent as a new row
                    // instead.
                    refreshedObj = pm.getObjectById(object.getClass(), po.primaryKey());
                    copyFields(object, refreshedObj, true);
                } catch (final JDOObjectNotFoundException e) {
                    pm.makePersistent(object);
                }
                // Counts one write per list element, whichever branch ran.
                this.writeCount++;
            }
            thisSession.commitTransaction();
        } finally {
            // Still active here only when commit was never reached because an exception left the
            // try block, so the partial work is undone before the session is closed.
            if (thisSession.isTransactionActive()) {
                thisSession.rollbackTransaction();
            }
            thisSession.close();
        }
    }

    @Override
    public final void saveOrUpdate(final Object object) {
        final PersistenceSession thisSession = SpiderSessionProvider.getInstance().getSession(
                persistenceManagerFactory);
        final PersistenceManager pm = thisSession.getPersistenceManager();
        try {
            thisSession.beginTransaction();
            // Delegates to doPersist, which chooses between copying onto an existing row and
            // inserting a new one.
            doPersist(pm, object);
            thisSession.commitTransaction();
        } finally {
            if (thisSession.isTransactionActive()) {
                thisSession.rollbackTransaction();
            }
            thisSession.close();
        }
    }

    @Override
    public final void persistAll(final List<?> objects) {
        final PersistenceSession thisSession = SpiderSessionProvider.getInstance().getSession(
                persistenceManagerFactory);
        final PersistenceManager pm = thisSession.getPersistenceManager();
        try {
            thisSession.beginTransaction();
            // One makePersistentAll call for the whole list, which doPersistAll counts as a single
            // write.
            doPersistAll(pm, objects);
            thisSession.commitTransaction();
        } finally {
            if (thisSession.isTransactionActive()) {
                thisSession.rollbackTransaction();
            }
            thisSession.close();
        }
    }

    @Override
    public final Object deleteByObject(final Object object) {
        Object lastDeleted = null;
        final PersistenceSession thisSession = SpiderSessionProvider.getInstance().getSession(
                persistenceManagerFactory);
        final PersistenceManager pm = thisSession.getPersistenceManager();
        try {
            thisSession.beginTransaction();
            // Returns the detached copy made by doDeleteById, so the caller still sees the deleted
            // object's field values after commit.
            lastDeleted = doDeleteByObject(pm, object);
            thisSession.commitTransaction();
        } finally {
            if (thisSession.isTransactionActive()) {
                thisSession.rollbackTransaction();
            }
            thisSession.close();
        }
        return lastDeleted;
    }

    @Override
    public final Object deleteById(final Class objClass, final Object idObj) {
        Object objectToDelete = null;
        final PersistenceSession thisSession = SpiderSessionProvider.getInstance().getSession(
                persistenceManagerFactory);
        final PersistenceManager pm = thisSession.getPersistenceManager();
        try {
            thisSession.beginTransaction();
            // Looks the object up by class and id, detaches a copy and deletes the stored row in
            // the same transaction.
            objectToDelete = doDeleteById(pm, objClass, idObj);
            thisSession.commitTransaction();
        } finally {
            if (thisSession.isTransactionActive()) {
                thisSession.rollbackTransaction();
            }
            thisSession.close();
        }
        return objectToDelete;
    }

    @Override
    public final Long deleteByQuery(final String query) {
        Long deleted = null;
        final PersistenceSession thisSession = SpiderSessionProvider.getInstance().getSession(
                persistenceManagerFactory);
        final PersistenceManager pm = thisSession.getPersistenceManager();
        try {
            thisSession.beginTransaction();
            // The whole query string is handed to JDO as a query, and the returned count is what
            // deletePersistentAll reports.
            deleted = doDeleteByQuery(pm, query);
            thisSession.commitTransaction();
        } finally {
            if (thisSession.isTransactionActive()) {
                thisSession.rollbackTransaction();
            }
            thisSession.close();
        }
        return deleted;
    }

    @Override
    public final Long deleteByQueryWithParams(final String query, final Object... params) {
        Long deleted = null;
        final PersistenceSession thisSession = SpiderSessionProvider.getInstance().getSession(
                persistenceManagerFactory);
        final PersistenceManager pm = thisSession.getPersistenceManager();
        try {
            thisSession.beginTransaction();
            // Parameters are bound to the query positionally through
            // deletePersistentAll(Object...).
            deleted = doDeleteByQueryWithParams(pm, query, params);
            thisSession.commitTransaction();
        } finally {
            if (thisSession.isTransactionActive()) {
                thisSession.rollbackTransaction();
            }
            thisSession.close();
        }
        return deleted;
    }

    @Override
    public final Long executeUpdate(final String query, final Object... params) {
        // Holds whatever count JDO returns for the update or delete statement, despite the
        // variable's name.
        Long deleted = null;
        final PersistenceSession thisSession = SpiderSessionProvider.getInstance().getSession(
                persistenceManagerFactory);
        final PersistenceManager pm = thisSession.getPersistenceManager();
        try {
            thisSession.beginTransaction();
            deleted = doExecuteUpdate(pm, query, params);
            thisSession.commitTransaction();
        } finally {
            if (thisSession.isTransactionActive()) {
                thisSession.rollbackTransaction();
            }
            thisSession.close();
        }
        return deleted;
    }

    @Override
    public final Long deleteRangeByQuery(final String query, final int firstIndex, final int lastIndex,
            final Object... params) {
        // Starts at 0L, so callers get a non-null Long even when nothing matches the range.
        Long deleted = 0L;
        final PersistenceSession thisSession = SpiderSessionProvider.getInstance().getSession(
                persistenceManagerFactory);
        final PersistenceManager pm = thisSession.getPersistenceManager();
        try {
            thisSession.beginTransaction();
            // Loads the objects in the range and deletes them, returning how many were loaded.
            deleted = doDeleteRange(pm, query, firstIndex, lastIndex, params);
            thisSession.commitTransaction();
        } finally {
            if (thisSession.isTransactionActive()) {
                thisSession.rollbackTransaction();
            }
            thisSession.close();
        }
        return deleted;
    }

    @Override
    public final Long executeUpdateByList(final String query, final List<?> params) {
        // Starts at 0L, but doExecuteUpdateByList's result replaces it unchanged, including a null
        // result.
        Long deleted = 0L;
        final PersistenceSession thisSession = SpiderSessionProvider.getInstance().getSession(
                persistenceManagerFactory);
        final PersistenceManager pm = thisSession.getPersistenceManager();
        try {
            thisSession.beginTransaction();
            deleted = doExecuteUpdateByList(pm, query, params);
            thisSession.commitTransaction();
        } finally {
            if (thisSession.isTransactionActive()) {
                thisSession.rollbackTransaction();
            }
            thisSession.close();
        }
        return deleted;
    }

    @Override
    public final Object update(final Object object) {
        Object updateObj = null;
        final PersistenceSession thisSession = SpiderSessionProvider.getInstance().getSession(
                persistenceManagerFactory);
        final PersistenceManager pm = thisSession.getPersistenceManager();
        try {
            thisSession.beginTransaction();
            // doUpdate copies every private field, nulls included, onto the stored row with the
            // same primary key and returns that managed row.
            updateObj = doUpdate(pm, object);
            thisSession.commitTransaction();
        } finally {
            if (thisSession.isTransactionActive()) {
                thisSession.rollbackTransaction();
            }
            thisSession.close();
        }
        return updateObj;
    }

    @Override
    public final Object updateById(final Class objClass, final Object idObj, final Object updateObj) {
        Object updatedObj = null;
        final PersistenceSession thisSession = SpiderSessionProvider.getInstance().getSession(
                persistenceManagerFactory);
        final PersistenceManager pm = thisSession.getPersistenceManager();
        try {
            thisSession.beginTransaction();
            // Unlike update, this copy skips null fields, so a partially filled updateObj only
            // overwrites the values it actually carries.
            updatedObj = doUpdateById(pm, objClass, idObj, updateObj);
            thisSession.commitTransaction();
        } finally {
            if (thisSession.isTransactionActive()) {
                thisSession.rollbackTransaction();
            }
            thisSession.close();
        }
        return updatedObj;
    }

    @Override
    public final void updateSiteId(final Class<?> objClass, final Long siteId, final Object updateObj) {
        try {
            // Builds a JDOQL bulk update on the class's full name and runs it through
            // executeUpdate in its own transaction. The object's current siteId, read by calling
            // getSiteId reflectively, is passed as the first parameter and the siteId argument as
            // the second.
            executeUpdate("update " + objClass.getName() + " set siteId = :newSiteId where siteId == :oldSiteId",
                    objClass.getMethod("getSiteId").invoke(updateObj), siteId);
        } catch (final ReflectiveOperationException e) {
            // A missing or failing getSiteId is only logged, so the method returns normally and no
            // update is run.
            ErrorLogger.logException(e);
        }
    }

    @Override
    public final Object findById(final Class objClass, final Object idObj) {
        Object result = null;
        final PersistenceSession thisSession = SpiderSessionProvider.getInstance().getSession(
                persistenceManagerFactory);
        final PersistenceManager pm = thisSession.getPersistenceManager();
        try {
            // Runs outside a transaction, and an id that is not found comes back as null instead
            // of throwing.
            result = findByIdQuietly(pm, objClass, idObj);
            if (result != null) {
                // Detaching before the session closes gives the caller a copy whose fields can
                // still be read and later passed back to saveOrUpdate or update.
                result = pm.detachCopy(result);
            }
        } finally {
            thisSession.close();
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final List findByQueryWithParams(final String query, final Object... args) {
        // The do* query methods return null rather than an empty list, so callers must check for
        // null and never receive an empty list.
        List<?> foundObjects = null;
        final PersistenceSession thisSession = SpiderSessionProvider.getInstance().getSession(
                persistenceManagerFactory);
        final PersistenceManager pm = thisSession.getPersistenceManager();
        try {
            foundObjects = doFindByQueryWithParams(pm, query, args);
            // Only the first element is tested, so entity results are detached while projection
            // results such as scalars are returned as they came. get(0) is reached only for a
            // non-empty list because the do* method turns empty results into null.
            if (foundObjects != null && foundObjects.get(0) instanceof PersistentEntity) {
                foundObjects = (List<?>) pm.detachCopyAll(foundObjects);
            }
        } finally {
            thisSession.close();
        }
        return foundObjects;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final List findByQuery(final String query) {
        List<?> foundObjects = null;
        final PersistenceSession thisSession = SpiderSessionProvider.getInstance().getSession(
                persistenceManagerFactory);
        final PersistenceManager pm = thisSession.getPersistenceManager();
        try {
            foundObjects = doFindByQuery(pm, query);
            // Same detach rule as findByQueryWithParams: a non-null result is never empty here,
            // and it is detached only when its first element is a PersistentEntity.
            if (foundObjects != null && foundObjects.get(0) instanceof PersistentEntity) {
                foundObjects = (List<?>) pm.detachCopyAll(foundObjects);
            }
        } finally {
            thisSession.close();
        }
        return foundObjects;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final List findByQueryRange(final String query, final int firstIndex, final int lastIndex) {
        List<?> foundObjects = null;
        final PersistenceSession thisSession = SpiderSessionProvider.getInstance().getSession(
                persistenceManagerFactory);
        final PersistenceManager pm = thisSession.getPersistenceManager();
        try {
            // firstIndex is inclusive and lastIndex exclusive under JDO's setRange, so (0, 20)
            // asks for at most the first 20 results.
            foundObjects = doFindByQueryRange(pm, query, firstIndex, lastIndex);
            if (foundObjects != null && foundObjects.get(0) instanceof PersistentEntity) {
                foundObjects = (List<?>) pm.detachCopyAll(foundObjects);
            }
        } finally {
            thisSession.close();
        }
        return foundObjects;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final List findByQueryRangeWithParams(final String query, final int firstIndex, final int lastIndex,
            final Object... params) {
        List foundObjects = null;
        final PersistenceSession thisSession = SpiderSessionProvider.getInstance().getSession(
                persistenceManagerFactory);
        final PersistenceManager pm = thisSession.getPersistenceManager();
        try {
            // Combines the range with positional parameters. A null result means nothing matched,
            // either in the range or at all.
            foundObjects = doFindByQueryRangeWithParams(pm, query, firstIndex, lastIndex, params);
            if (foundObjects != null && foundObjects.get(0) instanceof PersistentEntity) {
                foundObjects = (List) pm.detachCopyAll(foundObjects);
            }
        } finally {
            thisSession.close();
        }
        return foundObjects;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final List findByQueryWithList(final String query, final List params) {
        List<?> foundObjects = null;
        final PersistenceSession thisSession = SpiderSessionProvider.getInstance().getSession(
                persistenceManagerFactory);
        final PersistenceManager pm = thisSession.getPersistenceManager();
        try {
            // Query failures are logged inside doFindByQueryWithList and come back as null, so
            // this caller cannot tell an error from an empty result.
            foundObjects = doFindByQueryWithList(pm, query, params);
            if (foundObjects != null && foundObjects.get(0) instanceof PersistentEntity) {
                foundObjects = (List<?>) pm.detachCopyAll(foundObjects);
            }
        } finally {
            thisSession.close();
        }
        return foundObjects;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final List findByQueryWithListRange(final String query, final List params, final int firstIndex,
            final int lastIndex) {
        List<?> foundObjects = null;
        final PersistenceSession thisSession = SpiderSessionProvider.getInstance().getSession(
                persistenceManagerFactory);
        final PersistenceManager pm = thisSession.getPersistenceManager();
        try {
            // Like findByQueryWithList, but limited to the range from firstIndex (inclusive) to
            // lastIndex (exclusive).
            foundObjects = doFindByQueryWithListRange(pm, query, params, firstIndex, lastIndex);
            if (foundObjects != null && foundObjects.get(0) instanceof PersistentEntity) {
                foundObjects = (List<?>) pm.detachCopyAll(foundObjects);
            }
        } finally {
            thisSession.close();
        }
        return foundObjects;
    }

    @Override
    public final int countByQueryRange(final String query, final int from, final int to, final Object... args) {
        // The Integer is auto-unboxed on return. Count queries take no transaction, only a session
        // that is closed in finally.
        Integer count = 0;
        final PersistenceSession thisSession = SpiderSessionProvider.getInstance().getSession(
                persistenceManagerFactory);
        final PersistenceManager pm = thisSession.getPersistenceManager();
        try {
            count = doCountByQueryRange(pm, query, from, to, args);
        } finally {
            thisSession.close();
        }
        return count;
    }

    @Override
    public final int countByQuery(final String query) {
        Integer count = 0;
        final PersistenceSession thisSession = SpiderSessionProvider.getInstance().getSession(
                persistenceManagerFactory);
        final PersistenceManager pm = thisSession.getPersistenceManager();
        try {
            // Returns 0 when the count query yields null.
            count = doCountByQuery(pm, query);
        } finally {
            thisSession.close();
        }
        return count;
    }

    @Override
    public final int countByQueryWithParams(final String query, final Object... params) {
        Integer count = 0;
        final PersistenceSession thisSession = SpiderSessionProvider.getInstance().getSession(
                persistenceManagerFactory);
        final PersistenceManager pm = thisSession.getPersistenceManager();
        try {
            // Positional parameters are bound with executeWithArray inside
            // doCountByQueryWithParams.
            count = doCountByQueryWithParams(pm, query, params);
        } finally {
            thisSession.close();
        }
        return count;
    }

    @Override
    public final void doPersist(final PersistenceManager pm, final Object object) {
        // Only PersistentEntity instances carry a key here, so any other object skips straight to
        // makePersistent as a new row.
        final Object key = object instanceof PersistentEntity ? ((PersistentEntity) object).primaryKey() : null;
        // An object that JDO already manages is made persistent directly. A keyed object that JDO
        // does not manage is first matched against the stored row with the same key.
        if (key != null && !JDOHelper.isPersistent(object)) {
            try {
                // a row read before: save its fields onto the stored row, as the datastore's put by key did
                copyFields(object, pm.getObjectById(object.getClass(), key), true);
                this.writeCount++;
                return;
            } catch (final JDOObjectNotFoundException e) {
                // not stored yet
            }
        }
        // Reached for objects without a key, already-persistent objects, and keys with no stored
        // row. For example, a new entity whose primaryKey() returns null is inserted here.
        pm.makePersistent(object);
        this.writeCount++;
    }

    @Override
    public final void doPersistAll(final PersistenceManager pm, final List<?> items) {
        // The whole list counts as one write, unlike saveOrUpdateAll, which counts each element.
        pm.makePersistentAll(items);
        this.writeCount++;
    }

    @Override
    public final Object doDeleteByObject(final PersistenceManager pm, final Object object) {
        // The object must be a PersistentEntity, since its primaryKey() supplies the id for the
        // lookup.
        return doDeleteById(pm, object.getClass(), ((PersistentEntity) object).primaryKey());
    }

    @Override
    public final Object doDeleteById(final PersistenceManager pm, final Class objClass, final Object idObj) {
        Object objectToDelete = pm.getObjectById(objClass, idObj);
        this.queryCount++;
        if (objectToDelete == null) {
            ErrorLogger.logError("Delete error, object with id \"" + idObj + "\" not found ! ");
        }
        // The copy is taken before deletePersistent so the returned object still holds the field
        // values once the row is gone.
        final Object deletedObject = pm.detachCopy(objectToDelete);
        pm.deletePersistent(objectToDelete);
        this.writeCount++;
        return deletedObject;
    }

    @Override
    public final Long doDeleteByQuery(final PersistenceManager pm, final String query) {
        // The string is parsed as a single JDOQL query, and deletePersistentAll removes every
        // match without loading them through this class.
        final Query q = pm.newQuery(query);
        this.writeCount++;
        return q.deletePersistentAll();
    }

    @Override
    public final Long doDeleteByQueryWithParams(final PersistenceManager pm, final String query,
            final Object... params) {
        final Query q = pm.newQuery(query);
        this.writeCount++;
        // params are bound in order to the query's parameters.
        return q.deletePersistentAll(params);
    }

    @Override
    public final Long doExecuteUpdate(final PersistenceManager pm, final String query, final Object... params) {
        final Query q = pm.newQuery(query);
        this.writeCount++;
        // The cast assumes the query is an update or delete statement whose result is a Long
        // count.
        return (Long) q.executeWithArray(params);
    }

    @Override
    public final Long doExecuteUpdateByList(final PersistenceManager pm, final String query, final List<?> params) {
        final Query q = pm.newQuery(query);
        this.writeCount++;
        // The list is passed to execute as one argument, not spread out, so the query must expect
        // a single parameter that takes the list.
        return (Long) q.execute(params);
    }

    @Override
    public final Long doDeleteRange(final PersistenceManager pm, final String query, final int firstIndex,
            final int lastIndex, final Object... params) {
        final Query q = pm.newQuery(query);
        // The range limits how many objects are loaded and deleted: with (10, 20), at most ten
        // results starting at the eleventh are removed.
        q.setRange(firstIndex, lastIndex);
        final List<?> foundObjects = (List<?>) q.executeWithArray(params);
        this.queryCount++;
        Long deleted = 0L;
        if (foundObjects != null && !foundObjects.isEmpty()) {
            // The reported count is the number of objects loaded, which is also the number passed
            // to deletePersistentAll.
            deleted = (long) foundObjects.size();
            pm.deletePersistentAll(foundObjects);
            this.writeCount++;
        }
        // Releases the query's result set after the loaded objects have been deleted.
        q.closeAll();
        return deleted;
    }

    @Override
    public final void doDeleteAll(final PersistenceManager pm, final List<?> objects) {
        // Deletes the given objects directly and counts the whole list as one write.
        pm.deletePersistentAll(objects);
        this.writeCount++;
    }

    @Override
    public final Object doUpdate(final PersistenceManager pm, final Object object) {
        // The stored row is found by the incoming object's own class and primary key, so the
        // object must be a PersistentEntity.
        Object objectToUpdate = pm.getObjectById(object.getClass(), ((PersistentEntity) object).primaryKey());
        this.queryCount++;
        if (objectToUpdate == null) {
            ErrorLogger.logError("Update error, object with id \"" + ((PersistentEntity) object).primaryKey()
                    + "\" not found ! ");
        }
        // includeNulls is true, so a null field on the incoming object clears the matching field
        // on the stored row.
        copyFields(object, objectToUpdate, true);
        pm.makePersistent(objectToUpdate);
        this.writeCount++;
        return objectToUpdate;
    }

    @Override
    public final Object doUpdateById(final PersistenceManager pm, final Class objClass, final Object idObj,
            final Object object) {
        Object objectToUpdate = pm.getObjectById(objClass, idObj);
        this.queryCount++;
        if (objectToUpdate == null) {
            ErrorLogger.logError("Update error, object with id \"" + idObj + "\" not found ! ");
        }
        // includeNulls is false, so only non-null fields of the incoming object replace values on
        // the stored row with the given id.
        copyFields(object, objectToUpdate, false);
        // Called on the managed row the values were copied onto, not on the incoming object.
        pm.makePersistent(objectToUpdate);
        this.writeCount++;
        return objectToUpdate;
    }

    /**
     * Count the objects for a given query.
     * 
     * @param pm PersistenceManager
     * @param query the query string
     * @return integer representing the number of objects found
     */
    @Override
    public final int doCountByQuery(final PersistenceManager pm, final String query) {
        Long count = 0L;
        final Query q = pm.newQuery(query);
        // Turns the query into an aggregate, so execute returns a single Long instead of a list of
        // objects.
        q.setResult("count(this)");
        final Object o = q.execute();
        this.queryCount++;
        if (o != null) {
            count = (Long) o;
        }
        q.closeAll();
        // A null aggregate leaves the count at 0. intValue narrows the Long to int for the return
        // type.
        return count.intValue();
    }

    /**
     * Count the objects for a given query with parameters.
     * 
     * @param pm PersistenceManager
     * @param query the query string with parameters
     * @param params the parameters to include in the query
     * @return integer representing the number of objects found
     */
    @Override
    public final int doCountByQueryWithParams(final PersistenceManager pm, final String query, final Object... params) {
        Long count = 0L;
        final Query q = pm.newQuery(query);
        q.setResult("count(this)");
        // Same count aggregate as doCountByQuery, with the parameters bound positionally.
        final Object o = q.executeWithArray(params);
        this.queryCount++;
        if (o != null) {
            count = (Long) o;
        }
        q.closeAll();
        return count.intValue();
    }

    /**
     * Count the objects for a given query with parameters, restricted to a range.
     * 
     * @param pm PersistenceManager
     * @param query the query string with parameters
     * @param firstIndex the start of the range
     * @param lastIndex the end of the range
     * @param params the parameters to include in the query
     * @return integer representing the number of objects found
     */
    @Override
    public final int doCountByQueryRange(final PersistenceManager pm, final String query, final int firstIndex,
            final int lastIndex, final Object... params) {
        Long count = 0L;
        final Query q = pm.newQuery(query);
        q.setResult("count(this)");
        // The range is applied together with the count aggregate, and the Long result is returned
        // as the count.
        q.setRange(firstIndex, lastIndex);
        final Object o = q.executeWithArray(params);
        this.queryCount++;
        if (o != null) {
            count = (Long) o;
        }
        q.closeAll();
        return count.intValue();
    }

    @Override
    public final Object findByIdQuietly(final PersistenceManager pm, final Class objClass, final Object idObj) {
        Object result = null;
        try {
            // Any exception from the lookup, not only not-found, is logged at info level and turns
            // into a null result.
            result = pm.getObjectById(objClass, idObj);
        } catch (final Exception dne) { // do not throw an exception when the object is not found
            // just log it
            AppLogger.info(objClass.getName() + ", Object by id'" + idObj + "' not found. msg:"
                    + dne.getMessage());
        }
        // Counts the lookup whether or not it found anything.
        this.queryCount++;
        return result;
    }

    @Override
    public final List doFindByQueryRange(final PersistenceManager pm, final String query, final int firstIndex,
            final int lastIndex) {
        final Query q = pm.newQuery(query);
        q.setRange(firstIndex, lastIndex);
        final List<?> foundObjects = (List<?>) q.execute();
        this.queryCount++;
        // Empty results become null, which the public find methods rely on before they test the
        // first element.
        if (foundObjects != null && !foundObjects.isEmpty()) {
            return foundObjects;
        }
        return null;
    }

    @Override
    public final List doFindByQueryRangeWithParams(final PersistenceManager pm, final String query,
            final int firstIndex, final int lastIndex, final Object... params) {
        final Query q = pm.newQuery(query);
        q.setRange(firstIndex, lastIndex);
        // Combines the range from firstIndex (inclusive) to lastIndex (exclusive) with positional
        // parameters. An empty result is returned as null.
        final List<?> foundObjects = (List<?>) q.executeWithArray(params);
        this.queryCount++;
        if (foundObjects != null && !foundObjects.isEmpty()) {
            return foundObjects;
        }
        return null;
    }

    @Override
    public final List doFindByQueryWithParams(final PersistenceManager pm, final String query, final Object... params) {
        // The query is built and run in one step with no range. Empty results are returned as
        // null.
        final List<?> foundObjects = (List<?>) pm.newQuery(query).executeWithArray(params);
        this.queryCount++;
        if (foundObjects != null && !foundObjects.isEmpty()) {
            return foundObjects;
        }
        return null;
    }

    @Override
    public final List doFindByQuery(final PersistenceManager pm, final String query) {
        // Runs the query with no parameters, and an empty result becomes null.
        final List<?> foundObjects = (List<?>) pm.newQuery(query).execute();
        this.queryCount++;
        if (foundObjects != null && !foundObjects.isEmpty()) {
            return foundObjects;
        }
        return null;
    }

    @Override
    public final List doFindByQueryWithList(final PersistenceManager pm, final String query, final List params) {
        List<?> foundObjects = null;
        try {
            // The list is handed to execute as a single argument. The query counter only moves
            // when execution succeeds.
            foundObjects = (List<?>) pm.newQuery(query).execute(params);
            this.queryCount++;
        } catch (final Exception e) {
            // Query errors are swallowed here, so callers see null exactly as they would for no
            // matches.
            ErrorLogger.logErrorWithCause("Failed to query the data.", e);
        }
        if (foundObjects != null && !foundObjects.isEmpty()) {
            return foundObjects;
        }
        return null;
    }

    @Override
    public final List doFindByQueryWithListRange(final PersistenceManager pm, final String query, final List params,
            final int firstIndex, final int lastIndex) {
        List<?> foundObjects = null;
        try {
            final Query q = pm.newQuery(query);
            // The range is set before execution. Failures are logged and reported as null, the
            // same as an empty result.
            q.setRange(firstIndex, lastIndex);
            foundObjects = (List<?>) q.execute(params);
            this.queryCount++;
        } catch (final Exception e) {
            ErrorLogger.logErrorWithCause("Failed to query the data.", e);
        }
        if (foundObjects != null && !foundObjects.isEmpty()) {
            return foundObjects;
        }
        return null;
    }

    /**
     * Copy private field values from one object to another through its setters;
     * null values are copied only when includeNulls is set
     */
    private static void copyFields(final Object source, final Object destination, final boolean includeNulls) {
        // Both the fields and the setters come from the source's class, so the destination must be
        // an instance of that class for invoke to succeed. Fields declared in superclasses are not
        // copied.
        final Class c = source.getClass();
        Object value;
        for (final Field field : c.getDeclaredFields()) {
            try {
                // The modifiers must equal PRIVATE exactly, so private static, private final and
                // non-private fields are all skipped.
                if ((field.getModifiers()) == Modifier.PRIVATE) {
                    field.setAccessible(true);
                    value = field.get(source);
                    if (value != null || includeNulls) {
                        // The setter name capitalises the field's first letter, so field siteId
                        // maps to setSiteId taking the field's declared type.
                        c.getDeclaredMethod(
                                "set" + field.getName().substring(0, 1).toUpperCase() + field.getName().substring(1),
                                field.getType()).invoke(destination, value);
                    }
                }
            } catch (final Exception e) {
                // Each failing field, such as one with no matching setter, is logged and skipped,
                // so the remaining fields are still copied.
                ErrorLogger.logException(e); // Whatever, skip
            }
        }
    }

    @Override
    public int getWriteCount() {
        // The total since the last reset, counting one per persist, delete or update call, or one
        // per element in saveOrUpdateAll.
        return this.writeCount;
    }

    @Override
    public void setWriteCount(final int writeCount) {
        // Lets callers reset or seed the counter, for example setting it to 0 before measuring a
        // batch.
        this.writeCount = writeCount;
    }

    @Override
    public int getQueryCount() {
        // Counts lookups and query executions made by the do* methods, including failed lookups in
        // findByIdQuietly.
        return this.queryCount;
    }

    @Override
    public void setQueryCount(final int queryCount) {
        // Overwrites the running query total, for example with 0 to start a fresh measurement.
        this.queryCount = queryCount;
    }

}
