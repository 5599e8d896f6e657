package app.crawler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands messages to the program's own handlers. {@link #submit} puts a message on the local task queue that its
 * mode ({@link CrawlerInfo#getUrl()}) names, else on the default queue; the queue's runner calls {@link #dispatch},
 * which runs a {@link QueryParams} cleanup or hands the message to the {@link AbstractTask} registered for its
 * action name ({@link CrawlerInfo#getName()}); the handler's time budget ({@link AppContext#isCancelled()}) starts
 * then.
 */
public class MessageQueue {

    public static final String DEFAULT_QUEUE = "default";

    private final AppContext context;

    private final Map<String, AbstractTask> handlers = new ConcurrentHashMap<String, AbstractTask>();

    public MessageQueue(AppContext context) {
        this.context = context;
    }

    /** Registers the handler of an action name ({@code ActionType.X.name()}); returns the one it replaces. */
    public AbstractTask register(String action, AbstractTask handler) {
        // ConcurrentHashMap rejects nulls, so a null action or handler throws
        // NullPointerException.
        return handlers.put(action, handler);
    }

    public void submit(CrawlerInfo message) {
        TaskQueueConfig config = context.getTaskConfig();
        // A null or unknown mode falls back to the default queue. With no default queue defined,
        // entry stays null and the next line throws.
        QueueDefinition entry = message.getUrl() == null ? null : config.getQueues().get(message.getUrl());
        if (entry == null) {
            entry = config.getQueues().get(DEFAULT_QUEUE);
        }
        // The store is chosen by the entry's queue name, not by the mode.
        config.getStoreByName(entry.getQueueName()).addTask(entry, new Task(message));
    }

    public void dispatch(CrawlerInfo message) {
        // A cleanup runs whole within this call. It bypasses the registered handlers, and no time
        // budget is started for it.
        if (message instanceof QueryParams) {
            QueryParams params = (QueryParams) message;
            CleanupJob handler = params.getRowHandler();
            // runBatch is repeated with the context's batch size while it returns true. After
            // that, run finishes with the same parameters.
            while (handler.runBatch(context.getBatchSize(), params.getParamMap())) {
            }
            handler.run(params.getParamMap());
            return;
        }
        // An action with no handler is logged and dropped, not retried.
        AbstractTask handler = handlers.get(message.getName());
        if (handler == null) {
            AppLogger.warn("No handler for message " + message.getName());
            return;
        }
        // The budget starts only once a handler is found, just before it runs.
        RequestContext.getInstance().markStarted(context);
        handler.execute(message);
    }
}
