/*
 * Stores, for each container URL id, the list of child URL ids found under it. The id is turned
 * into a key with buildKey and passed to the shared store under the CDCS domain name.
 */
package app.crawler;

import java.util.List;

/**
 * Child link <-> Container link store
 */
public final class CdcsKeyValueStore extends BaseKeyValueStore {

	public CdcsKeyValueStore(AppContext context) {
		super(context.getCacheManager());
	}

	@Override
	public String getDomainName() {
		return LogType.CDCS.name();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void putList(Long containerUrlId, List<Long> childNodeUrlIds) {
		String key = buildKey(containerUrlId);
		// The raw List cast hands the Long list to the store's untyped list API, and getList casts
		// back unchecked, so a wrong element type shows up only when an element is read.
		getStore().putList(key, (List) childNodeUrlIds);
	}

	public void putValue(Long containerUrlId, Long childNodeUrlId) {
		String key = buildKey(containerUrlId);
		getStore().putValue(key, childNodeUrlId);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List<Long> getList(Long containerUrlId) {
		String key = buildKey(containerUrlId);
		return (List) getStore().getList(key);
	}

	public void removeEntry(Long containerUrlId) {
		String key = buildKey(containerUrlId);
		getStore().remove(key);
	}
}
