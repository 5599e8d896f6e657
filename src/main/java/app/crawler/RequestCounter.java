/*
 * Keeps a per-site request count in a key-value store under the RQTC domain. getCount reads it,
 * returning 0 when absent, and hasCount tests whether it exists. incrementCount adds a delta while
 * holding a lock on an interned key string, so updates to the same site from threads in this
 * process run one at a time.
 */
package app.crawler;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

public class RequestCounter extends BaseKeyValueStore {
	/**
	 * Interning returns one shared String for equal keys, so it can serve as a lock object. Weak
	 * interning lets unused keys be reclaimed.
	 */
	private Interner<String> counterInterner = Interners.newWeakInterner();

	public RequestCounter(AppContext factory) {
		super(factory.getCacheManager());
	}

	@Override
	public String getDomainName() {
		return LogType.RQTC.name();
	}

	public long getCount(Long siteId) {
		Object cachedCount = this.getStore().get(this.buildKey(siteId));
		if (cachedCount == null) {
			return 0L;
		}
		// Assumes the stored value is a Long.
		return ((Long) cachedCount).longValue();
	}

	public boolean incrementCount(Long siteId, int delta) {
		String key = this.buildKey(siteId);
		Object count = this.counterInterner.intern(key);
		synchronized (count) {
			final ValueStore store = this.getStore();
			ValueEntry entry = store.getEntry(key);
			Long currentValue = Long.valueOf(0L);
			Long cachedValue = store.get(key);
			if (cachedValue != null) {
				currentValue = cachedValue;
			}
			Long newValue = Long.valueOf(currentValue.longValue() + delta);
			boolean isSuccess = false;
			// For example, the first increment by 3 stores 3 and returns false, which is the same
			// result as a failed replace.
			if (entry == null) {
				// a fresh value is stored but not reported as a replacement
				store.put(key,newValue);
				return false;
			}
			// The entry's own key and value are written back first. The entry is then swapped for
			// the new value, for example 4 plus delta 1 gives 5, and the swap's result is
			// returned.
			entry.accept(new ValueEntry.ValueVisitor() {

				@Override
				public void visit(String k, Object val) {
					store.put(k, val);
				}
			});
			if (store.replace(key, entry, newValue)) {
				isSuccess = true;
			}
			return isSuccess;
		}
	}

	public boolean hasCount(Long siteId) {
		String key = this.buildKey(siteId);
		return this.getStore().containsKey(key);
	}
}
