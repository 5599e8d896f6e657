package app.crawler;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A map held in memory, shared by the threads of the program.
 */
public class MemoryCache<K, V> {

    /**
     * Each call is atomic on its own, but containsKey followed by get or put is not. Another
     * thread may change the entry in between.
     */
    private final Map<K, V> map = Collections.synchronizedMap(new HashMap<K, V>());

    public V get(K key) {
        return map.get(key);
    }

    public void put(K key, V value) {
        map.put(key, value);
    }

    public V remove(K key) {
        return map.remove(key);
    }

    public boolean containsKey(K key) {
        return map.containsKey(key);
    }
}
