package app.crawler;

import com.evsaro.plugin.bo.HttpCookieBo;

import java.util.List;
import java.util.Map;

/**
 * Session cookies for crawl forms, and the crawl of one API request: the methods of {@link SessionCookieCrawler}.
 */
public interface CookieSource {

    List<HttpCookieBo> fetchCookies(List<Map<String, String>> urlInfo);

    List<HttpCookieBo> queryCookies(Long formId, Integer recrawl);

    /**
     * Crawls one API request described by the params.
     */
    void crawlData(CrawlParams param);
}
