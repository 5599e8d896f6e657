package app.crawler;

import java.util.List;
import java.util.Map;

/**
 * Hands an item on to the next step of the extraction-processor chain.
 */
public interface ProcessCallback<T> {

    /**
     * Same lists and params that Processor.process gets, typed by item type T.
     */
    void next(T item, List<T> items, List<List<T>> rItems, Map<String, String> params);
}
