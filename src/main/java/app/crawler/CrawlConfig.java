package app.crawler;

import java.io.Serializable;

/**
 * The crawl form of a site: what a spider needs to crawl it. Stored serialized in Crawler_CrawlInfoCacheTable.
 */
public class CrawlConfig implements Serializable {

    private static final long serialVersionUID = 1L;
}
