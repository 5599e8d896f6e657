package app.crawler;

import javax.jdo.PersistenceManager;

/**
 * A nested session over the PersistenceManager of the thread's open session. It closes nothing,
 * and it begins, commits and rolls back only a transaction of its own: inside an active
 * transaction its work joins that transaction.
 */
public class CachedPersistenceSession implements PersistenceSession {

    private final PersistenceManager pm;

    /**
     * True only while this session began the transaction; it decides who commits and who rolls
     * back.
     */
    private boolean ownTransaction;

    public CachedPersistenceSession(PersistenceManager pm) {
        this.pm = pm;
    }

    @Override
    public PersistenceManager getPersistenceManager() {
        return pm;
    }

    @Override
    public void beginTransaction() {
        if (!pm.currentTransaction().isActive()) {
            pm.currentTransaction().begin();
            ownTransaction = true;
        }
    }

    @Override
    public void commitTransaction() {
        if (ownTransaction) {
            // The flag is cleared only after the commit succeeds, so after a failed commit a
            // rollback can still end the transaction.
            pm.currentTransaction().commit();
            ownTransaction = false;
        }
    }

    @Override
    public boolean isTransactionActive() {
        // An outer transaction reads as inactive here, because it is not this session's.
        return ownTransaction && pm.currentTransaction().isActive();
    }

    @Override
    public void rollbackTransaction() {
        if (ownTransaction) {
            // Cleared first, so that a failing rollback does not leave the session believing it
            // still owns a transaction.
            ownTransaction = false;
            pm.currentTransaction().rollback();
        }
    }

    @Override
    public void close() {
    }

    @Override
    public boolean isClosed() {
        return pm.isClosed();
    }
}
