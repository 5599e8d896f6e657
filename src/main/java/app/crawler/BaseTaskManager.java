package app.crawler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Reads the queue definitions of a queue.xml (App Engine's format).
 */
public abstract class BaseTaskManager {

    protected Map<String, QueueDefinition> loadQueues(InputStream inputStream) {
        Map<String, QueueDefinition> queues = new ConcurrentHashMap<String, QueueDefinition>();
        // The stream is closed here, even though the caller opened it.
        try (InputStream in = inputStream) {
            // Only direct "queue" children of the root are read; other elements are ignored.
            for (Object item : new SAXReader().read(in).getRootElement().elements("queue")) {
                Element queue = (Element) item;
                QueueDefinition entry = new QueueDefinition(queue.elementTextTrim("name"), queue.elementTextTrim("mode"),
                        queue.elementTextTrim("rate"), queue.elementTextTrim("max-concurrent-requests"));
                // Definitions with the same key keep the last one read.
                queues.put(entry.getKey(), entry);
            }
        } catch (IOException | DocumentException e) {
            // Read and parse failures surface unchecked, as DataException.
            throw new DataException(e);
        }
        return queues;
    }
}
