package app.crawler;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * Base of the cleanup jobs that the {@link QueryParams} runner of {@link MessageQueue} runs. They travel inside
 * their message, so the context is not serialized but taken again from {@link ConfigFactory}.
 */
public abstract class AbstractCleaner implements Serializable {

    private static final long serialVersionUID = 1L;

    protected transient AppContext context = ConfigFactory.getInstance().getAppContext();

    /**
     * Deserialization skips the transient context, so it is fetched again here; without this the
     * field would stay null after the message travels.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        context = ConfigFactory.getInstance().getAppContext();
    }
}
