package app.crawler;

import com.evsaro.crawler.bean.DataBean;
import com.evsaro.crawler.bean.RuleBean;
import com.evsaro.crawler.model.Crawler_SiteTable;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Tests the rules of a site on a URL: fetches the page as the site's crawl form says (through its URL-fetch plugin
 * when it has one) and extracts its records by the rules of the rules version (only the rules of ids when given).
 * The next URL is the value of the variable SYS_VAR_NEXTLINKEXPRESS; temporary rules and variables are not shown.
 */
public class CrawlerProvider {

    private final AppContext context;

    public CrawlerProvider(AppContext context) {
        this.context = context;
    }

    public CrawlResult crawl(Long siteId, Long rulesVerId, String url, String cookie, Long[] ids) throws IOException {
        long start = System.currentTimeMillis();
        Crawler_SiteTable site = context.getSiteDao().findById(siteId);
        if (site == null) {
            // An unknown site id throws instead of returning a result.
            throw new EntityNotFoundException(Messages.format("site.not.found.id", siteId));
        }
        CrawlConfig config = context.getCrawlDataCache().createForm(site, rulesVerId, ids);
        // A non-empty cookie replaces any Cookie header of the form's session. The session and its
        // header map are created when absent.
        if (cookie != null && !cookie.isEmpty()) {
            if (config.getSession() == null) {
                config.setSession(new CrawlSession());
            }
            if (config.getSession().getHeaders() == null) {
                config.getSession().setHeaders(new HashMap<String, String>());
            }
            config.getSession().getHeaders().put("Cookie", cookie);
        }
        CrawlResult result = new CrawlResult();
        result.setUrl(url);
        // The result starts with the cookie passed in; it is replaced below when the response sets
        // cookies.
        result.setSpiderName(context.getSpiderName());
        result.setCookie(cookie);
        FetchCallback page;
        try {
            page = context.getFetcher().fetchPage(config, url, false, null, null);
        } catch (SocketTimeoutException e) {
            result.setTimeout(true);
            result.setContent(e.toString());
            return result;
        }
        // This is the end of the fetch and the start of parsing. With start 1000 and this at 1300,
        // the fetch cost is 300 ms.
        long parsed = System.currentTimeMillis();
        result.setFetchCost(parsed - start);
        List<List<RuleBean>> found = new ArrayList<List<RuleBean>>();
        // Every rule group adds its rows to the one shared list, so the records of all groups end
        // up together.
        for (List<RuleBean> group : config.getRuleGroups()) {
            CrawlParser.parseRules(group, found, config, page, url);
        }
        List<List<DataBean>> records = new ArrayList<List<DataBean>>();
        for (List<RuleBean> row : found) {
            List<DataBean> record = new ArrayList<DataBean>();
            for (RuleBean item : row) {
                // The next link is not a record field. Across all rows, the first non-empty value
                // wins.
                if (RuleExtractor.NEXT_LINK.equals(item.getName())) {
                    if (result.getNextUrl() == null && item.getValue() != null && !item.getValue().isEmpty()) {
                        result.setNextUrl(item.getValue());
                    }
                } else if (!item.isSkipped() && !item.getName().startsWith("SYS_VAR_")) {
                    DataBean data = new DataBean();
                    data.setName(item.getName());
                    data.setValue(item.getValue());
                    data.setUnique(item.isUnique());
                    record.add(data);
                }
            }
            // A row left with no fields is dropped, so the counts below count only rows that have
            // fields.
            if (!record.isEmpty()) {
                records.add(record);
            }
        }
        if (page.getCookies() != null && !page.getCookies().isEmpty()) {
            // Builds a Cookie header value such as "a=1; b=2", without any cookie attributes.
            StringBuilder cookies = new StringBuilder();
            for (HttpCookie c : page.getCookies()) {
                cookies.append(cookies.length() == 0 ? "" : "; ").append(c.getName()).append('=').append(c.getValue());
            }
            result.setCookie(cookies.toString());
        }
        result.setRecords(records);
        result.setTotalCount(records.size());
        result.setPageSize(records.size());
        result.setContent(page.getBody());
        result.setLog(page.getError());
        // Parse cost is measured from the end of the fetch and total cost from the start. Fetch
        // done at 1300, parse at 1350, start 1000 gives 50 and 350.
        result.setParseCost(System.currentTimeMillis() - parsed);
        result.setCostTime(System.currentTimeMillis() - start);
        return result;
    }
}
