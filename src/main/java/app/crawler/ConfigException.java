package app.crawler;

/**
 * Thrown when a setting the program needs cannot be read.
 */
public class ConfigException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, so callers must handle a setting that cannot be read.
     */
    public ConfigException(String message) {
        super(message);
    }
}
