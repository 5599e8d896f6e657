package app.crawler;

import com.evsaro.crawler.bean.RuleBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Crawls a URL with a crawl form: fetches the page, extracts its records by every rule group, and follows the
 * next-page link (variable SYS_VAR_NEXTLINKEXPRESS) for up to SYS_VAR_NEXTPAGEMAXTIMES pages (one when unset).
 */
public class CrawlEngine {

    private final AppContext context;

    public CrawlEngine(AppContext context) {
        this.context = context;
    }

    /** Writes the records found, one "name>value" line per value, into the result's content. */
    public void crawlByRules(CrawlConfig config, String url, String charset, CrawlResult result) throws IOException {
        // The form is changed in place, so its session keeps this charset after the crawl.
        if (charset != null && !charset.isEmpty()) {
            if (config.getSession() == null) {
                config.setSession(new CrawlSession());
            }
            config.getSession().setCharset(charset);
        }
        StringBuilder buf = new StringBuilder();
        // A URL read before ends the loop, so a next link back to an earlier page cannot cycle.
        Set<String> visited = new HashSet<String>();
        // One page unless a record gives SYS_VAR_NEXTPAGEMAXTIMES. A value read on a page bounds
        // all later pages, e.g. 3 allows pages 0 to 2.
        int maxPages = 1;
        String next = url;
        for (int page = 0; page < maxPages && next != null && visited.add(next); page++) {
            long start = System.currentTimeMillis();
            FetchCallback fetched = context.getFetcher().fetchPage(config, next, false, null, null);
            result.setFetchCost(result.getFetchTime() + System.currentTimeMillis() - start);
            result.setHttpStatus(fetched.getStatus());
            result.setFinalUrl(fetched.getFinalUrl());
            start = System.currentTimeMillis();
            List<List<RuleBean>> records = new ArrayList<List<RuleBean>>();
            for (List<RuleBean> group : config.getRuleGroups()) {
                CrawlParser.parseRules(group, records, config, fetched, next);
            }
            // Only a next link found on this page continues the crawl. With several, the last one
            // found wins.
            next = null;
            for (List<RuleBean> record : records) {
                // One separator line before each record.
                buf.append("----------------------------------------------------------------------\r\n");
                for (RuleBean item : record) {
                    String value = item.getValue();
                    if (RuleExtractor.NEXT_LINK.equals(item.getName()) && value != null && !value.isEmpty()) {
                        next = value;
                    } else if ("SYS_VAR_NEXTPAGEMAXTIMES".equals(item.getName()) && value != null
                            && value.matches("\\d+")) {
                        maxPages = Integer.parseInt(value);
                    } else if (!item.isSkipped() && !item.getName().startsWith("SYS_VAR_")) {
                        buf.append(item.getName()).append('>').append(value).append("\r\n");
                    }
                }
            }
            result.setParseCost(result.getParseTime() + System.currentTimeMillis() - start);
        }
        result.setContent(buf.toString());
    }
}
