package app.crawler;

import com.evsaro.crawler.bean.DataBean;

import java.util.List;

/**
 * The answer of a rules test as JSON: the records found, the spider, the cookie, the next URL and the times
 * spent fetching, parsing and in all (milliseconds).
 */
public class CrawlResponse {

    /**
     * One inner list per record.
     */
    private final List<List<DataBean>> records;

    private final String spider;

    private final String cookie;

    private final String nextUrl;

    /**
     * All three times are in milliseconds; totalTime is passed in separately, not summed from the
     * other two.
     */
    private final long fetchTime;

    private final long parseTime;

    private final long totalTime;

    public CrawlResponse(List<List<DataBean>> records, String spider, String cookie, String nextUrl, long fetchTime,
            long parseTime, long totalTime) {
        this.records = records;
        this.spider = spider;
        this.cookie = cookie;
        this.nextUrl = nextUrl;
        this.fetchTime = fetchTime;
        this.parseTime = parseTime;
        this.totalTime = totalTime;
    }
}
