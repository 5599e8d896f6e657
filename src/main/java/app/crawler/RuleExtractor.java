package app.crawler;

import com.evsaro.crawler.bean.RuleBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Extraction for the API crawl: the records of a rule group on a fetched page ({@link CrawlParser}), a page of
 * them at a time when the form pages its result, and the page's next page link for the form.
 */
public final class RuleExtractor {

    static final String NEXT_LINK = "SYS_VAR_NEXTLINKEXPRESS";

    private RuleExtractor() {
    }

    /**
     * Adds the records of the page to result: all of them, or when the form pages its result the page "from" of
     * pageRule records. Sets the form's next page link to the page's SYS_VAR_NEXTLINKEXPRESS value.
     */
    public static ParseResult extract(List<RuleBean> rules, List<List<RuleBean>> result, CrawlConfig config,
            FetchCallback page, int from, int to, String url, int depth, boolean collectAllRows) {
        List<List<RuleBean>> records = new ArrayList<List<RuleBean>>();
        CrawlParser.parseRules(rules, records, config, page, url);
        // Cleared first, so a page without a next link leaves no link from an earlier page.
        config.setNextPageUrl(null);
        for (List<RuleBean> record : records) {
            for (RuleBean item : record) {
                if (NEXT_LINK.equals(item.getName()) && item.getValue() != null && !item.getValue().isEmpty()) {
                    // The last non-empty value on the page wins.
                    config.setNextPageUrl(item.getValue());
                }
            }
        }
        // Without paging, or with a page size below 1, all records go out as one page; next page
        // -1 means none.
        if (!config.isPaging() || config.getPageRule() == null || config.getPageRule() < 1) {
            result.addAll(records);
            return new ParseResult(-1, 1);
        }
        int size = config.getPageRule();
        // 25 records, pageRule 10, from 1: start 10, end 20, next 2, 3 pages. From 2 gives 20 to
        // 25 and next -1. A from past the end gives an empty sublist.
        int start = Math.min(from * size, records.size());
        int end = Math.min(start + size, records.size());
        // addAll copies the sublist view into result.
        result.addAll(records.subList(start, end));
        int pages = (records.size() + size - 1) / size;
        return new ParseResult(end < records.size() ? from + 1 : -1, pages);
    }

    /** The records of several pages merged into one record. */
    public static List<List<RuleBean>> flatten(List<List<RuleBean>> records) {
        // The result always holds one record, which is empty when records is empty.
        List<RuleBean> merged = new ArrayList<RuleBean>();
        for (List<RuleBean> record : records) {
            merged.addAll(record);
        }
        List<List<RuleBean>> result = new ArrayList<List<RuleBean>>();
        result.add(merged);
        return result;
    }
}
