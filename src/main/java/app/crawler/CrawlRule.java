package app.crawler;

import java.io.Serializable;

/**
 * A rule of a site as a fetch session carries it: its name, label type and value.
 */
public class CrawlRule implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final String labelType;

    private final String value;

    /**
     * All three fields are final, so a rule keeps the values it was built with.
     */
    public CrawlRule(String name, String labelType, String value) {
        this.name = name;
        this.labelType = labelType;
        this.value = value;
    }
}
