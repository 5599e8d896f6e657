package app.crawler;

/**
 * Hands out instances of a plugin class that is loaded from its jars.
 */
public interface PooledPlugin<T> {

    /** Names the plugin: the URL of its jar, the jars to add (relative to that URL's base) and its class. */
    void initialize(String pluginPath, String[] classPathSuffixes, String className);

    void shutdown();

    void logPoolStats();

    void clearPool();

    void returnObject(T plugin);

    /**
     * An instance from borrowObject is meant to come back through returnObject.
     */
    T borrowObject();
}
