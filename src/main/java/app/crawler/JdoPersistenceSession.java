package app.crawler;

import javax.jdo.PersistenceManager;

/**
 * The outermost session of a thread: it owns its PersistenceManager and closes it.
 */
public class JdoPersistenceSession implements PersistenceSession {

    private final PersistenceManager pm;

    public JdoPersistenceSession(PersistenceManager pm) {
        this.pm = pm;
    }

    @Override
    public PersistenceManager getPersistenceManager() {
        return pm;
    }

    @Override
    public void beginTransaction() {
        // JDO throws if a transaction is already active on this manager.
        pm.currentTransaction().begin();
    }

    @Override
    public void commitTransaction() {
        pm.currentTransaction().commit();
    }

    @Override
    public boolean isTransactionActive() {
        return pm.currentTransaction().isActive();
    }

    @Override
    public void rollbackTransaction() {
        // JDO throws if no transaction is active, so check isTransactionActive first.
        pm.currentTransaction().rollback();
    }

    @Override
    public void close() {
        // JDO refuses to close a manager with an active transaction, so commit or roll back first.
        pm.close();
    }

    @Override
    public boolean isClosed() {
        return pm.isClosed();
    }
}
