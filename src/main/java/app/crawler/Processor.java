package app.crawler;

import java.util.List;
import java.util.Map;

/**
 * One step of the extraction-processor chain: it works on an item and hands it on through the callback.
 */
public interface Processor {

    /**
     * Raw types let one processor serve chains of any item type.
     */
    @SuppressWarnings("rawtypes")
    void process(Object item, List items, List rItems, Map params, ProcessCallback pCallback);
}
