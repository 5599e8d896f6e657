package app.crawler;

/**
 * A change of the stored data from one version of the crawler to the next.
 */
public interface VersionUpgrade {

    /**
     * The versions of the stored data before and after this upgrade.
     */
    String getFromVersion();

    String getToVersion();

    /** Upgrades the stored data and returns a message for the user, or null when the upgrade failed. */
    String upgrade(AppContext context);
}
