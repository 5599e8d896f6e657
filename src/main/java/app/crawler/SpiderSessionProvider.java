/*
 * Gives each thread one provider that hands out persistence sessions from a JDO
 * PersistenceManagerFactory. The first call on a thread, or one after the kept session has closed,
 * opens a new manager and keeps its session; later calls wrap the kept manager in a new
 * CachedPersistenceSession.
 */
package app.crawler;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

/**
 * Persistence thread-bound session provider.
 * 
 */
public class SpiderSessionProvider {
	
	private PersistenceSession session;

	private static ThreadLocal<SpiderSessionProvider> holder;

	private SpiderSessionProvider() {
		
	}
	
	/**
	 * Double-checked lazy creation of the shared ThreadLocal; each thread then gets its own
	 * provider from initialValue.
	 */
	public static SpiderSessionProvider getInstance() {
		if (holder == null) {
			synchronized (SpiderSessionProvider.class) {
				if (holder == null) {
					holder = new ThreadLocal<SpiderSessionProvider>() {
						
						protected SpiderSessionProvider createInstance() {
							return new SpiderSessionProvider();
						}
						
						protected SpiderSessionProvider initialValue() {
							return createInstance();
						}
						
					};
				}
			}
		}
		return holder.get();
	}
	
	/**
	 * The factory argument is used only when a new manager is opened; while the kept session is
	 * open, a different factory passed in has no effect.
	 */
	public synchronized PersistenceSession getSession(PersistenceManagerFactory persistenceManagerFactory) {
		if (session == null) {
        	PersistenceManager localManager = persistenceManagerFactory.getPersistenceManager();
        	session = new JdoPersistenceSession(localManager);
        	return session;
        } else if (session.isClosed()) {
        	PersistenceManager localManager = persistenceManagerFactory.getPersistenceManager();
        	session = new JdoPersistenceSession(localManager);
        	return session;
        } else {
        	PersistenceManager localManager = session.getManager();
            return new CachedPersistenceSession(localManager);
        }
	}
	
}
