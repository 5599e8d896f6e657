package app.crawler;

/**
 * Reads the crawler's version, the system property {@code system.property.version}.
 */
public class VersionReader {

    private final AppContext context;

    public VersionReader(AppContext context) {
        this.context = context;
    }

    /**
     * Only the empty string throws; a null value is returned as it is.
     */
    public String readVersion() throws ConfigException {
        String version = context.getSystemConfig().getProperty("system.property.version");
        if ("".equals(version)) {
            throw new ConfigException("system.property.version is not set");
        }
        return version;
    }
}
