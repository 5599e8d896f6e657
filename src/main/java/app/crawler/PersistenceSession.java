package app.crawler;

import javax.jdo.PersistenceManager;

/**
 * A JDO PersistenceManager and its transaction, as handed out by {@link SpiderSessionProvider}.
 * The short names (getManager, begin, commit, isActive, rollback) are aliases of the long ones.
 */
public interface PersistenceSession {

    PersistenceManager getPersistenceManager();

    void beginTransaction();

    void commitTransaction();

    boolean isTransactionActive();

    void rollbackTransaction();

    void close();

    boolean isClosed();

    /**
     * The short names only forward to the abstract ones. Implementers supply the long names;
     * overriding a short one would let the two disagree.
     */
    default PersistenceManager getManager() {
        return getPersistenceManager();
    }

    default void begin() {
        beginTransaction();
    }

    default void commit() {
        commitTransaction();
    }

    default boolean isActive() {
        return isTransactionActive();
    }

    default void rollback() {
        rollbackTransaction();
    }
}
