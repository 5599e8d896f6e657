package app.crawler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The program's shared key-value cache: single values, and lists that grow one value at a time.
 */
public class ValueStore {

    private final ConcurrentMap<String, Object> map = new ConcurrentHashMap<String, Object>();

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) map.get(key);
    }

    /**
     * An absent key gives no entry, so replace can only update a key that is there.
     */
    public ValueEntry getEntry(String key) {
        Object value = map.get(key);
        return value == null ? null : new ValueEntry(key, value);
    }

    /**
     * Raw casts: a value of another type than the caller expects fails with ClassCastException at
     * the caller's assignment.
     */
    public void put(String key, Object value) {
        map.put(key, value);
    }

    /** Sets the value only if the key still holds the value of the entry read before. */
    public boolean replace(String key, ValueEntry entry, Object value) {
        // Fails, without a change, when another thread changed the value after the entry was read.
        return map.replace(key, entry.getValue(), value);
    }

    public boolean containsKey(String key) {
        return map.containsKey(key);
    }

    public void remove(String key) {
        map.remove(key);
    }

    /**
     * Copies the list, so later changes to the caller's list do not show in the store.
     */
    public void putList(String key, List<Object> values) {
        map.put(key, new ArrayList<Object>(values));
    }

    /** Appends a value to the list under the key. */
    @SuppressWarnings("unchecked")
    public void putValue(String key, Object value) {
        // Atomic per key. Each append stores a new copy, so a list already returned by getList
        // does not change. A non-list value under the key throws ClassCastException.
        map.compute(key, (k, old) -> {
            List<Object> list = old == null ? new ArrayList<Object>() : new ArrayList<Object>((List<Object>) old);
            list.add(value);
            return list;
        });
    }

    @SuppressWarnings("unchecked")
    public List<Object> getList(String key) {
        return (List<Object>) map.get(key);
    }
}
