package app.crawler;

import com.evsaro.crawler.model.Crawler_DeployTable;

import java.io.Serializable;

/**
 * A deploy target of a site as the deployer uses it: a stored {@code Crawler_DeployTable}. Every stored target
 * deploys as data comes ({@link StatPeriod#ACTIVE}).
 */
public class DeployTarget implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Crawler_DeployTable table;

    public DeployTarget(Crawler_DeployTable table) {
        this.table = table;
    }

    public Crawler_DeployTable getTable() {
        return table;
    }

    public Long getDeployId() {
        return table.getId();
    }

    public Long getSiteId() {
        return table.getSiteId();
    }

    public String getSiteName() {
        // The stored target's name, from the deploy row.
        return table.getName();
    }

    public String getWhen() {
        // Always ACTIVE, whatever the row holds; findDeployTables applies the same rule.
        return StatPeriod.ACTIVE.name();
    }

    public Long getRulesVerId() {
        return table.getRulesVerId();
    }

    public String getDeployType() {
        return table.getDeployType();
    }

    /** The site that a type "4" target adds the URL to. */
    public Long getUrlSiteId() {
        return table.getSiteIdByURL();
    }

    /** The data field that holds the URL of a type "4" target. */
    public String getFieldName() {
        return table.getLabelByURL();
    }
}
