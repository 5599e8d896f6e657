/*
 * sendWebhook packs one crawl run's statistics into a string map and submits it to the app's
 * message queue as a WEBHOOKS event. execute takes a RequestParams message carrying those same
 * keys, parses the numbers back and posts them as a form-style body to the target url. It then
 * records one attempt, counted as a success or a failure, in the webhook stats store for that
 * siteId.
 */
package app.crawler;

import java.io.IOException;
import java.net.Proxy;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 爬虫端上报爬虫运行状态
 */
public class StatsReporter extends AbstractTask {

    private AppContext app;

    public StatsReporter(AppContext app) {
        this.app = app;
    }

    @Override
    public void execute(CrawlerInfo messageInfo) {
        // The message must be a RequestParams, otherwise the cast throws ClassCastException.
        RequestParams info = (RequestParams) messageInfo;
        Map<String, String> data = info.getParamMap();
        if (data == null) {
            return;
        }

        String interval = data.get("interval");
        // Each count must be present and numeric; a null or non-numeric value throws
        // NumberFormatException before anything is sent or recorded.
        Integer dataCount = Integer.valueOf(data.get("dataCount"));
        Integer urlQueueIn = Integer.valueOf(data.get("urlQueueIn"));
        Integer urlQueueOut = Integer.valueOf(data.get("urlQueueOut"));
        Integer urlException = Integer.valueOf(data.get("urlException"));
        Integer rulesError = Integer.valueOf(data.get("rulesError"));
        // Epoch milliseconds, as written by sendWebhook from getTime().
        Long finishDate = Long.valueOf(data.get("finishDate"));
        String url = data.get("url");

        Map<String, String> header = new HashMap<String, String>();
        header.put("User-Agent", app.getSystemConfig().getHttpRequestUserAgent());

        HttpRequest request = new HttpRequest(app.getHttpClient());
        request.setConnectTimeout(app.getConnectTimeout());
        request.setReadTimeout(app.getReadTimeout());
        request.setUrl(url);
        // Connects directly, bypassing any configured proxy.
        request.setProxy(Proxy.NO_PROXY);
        request.setHeaders(header);
        // For example:
        // finishDate=1000&dataCount=5&urlQueueIn=10&urlQueueOut=8&urlException=1&rulesError=0,
        // with interval appended only when present.
        String param = "finishDate=" + finishDate + "&dataCount=" + dataCount + "&urlQueueIn=" + urlQueueIn + "&urlQueueOut=" + urlQueueOut + "&urlException=" + urlException + "&rulesError=" + rulesError;
        if (interval != null) {
            param += "&interval=" + interval;
        }
        request.setBody(param);

        boolean sent = false;
        try {
            // Any 2xx status counts as sent: 204 / 100 is 2, while 302 gives 3 and counts as a
            // failure.
            sent = app.getHttpClient().execute(request).getStatus() / 100 == 2;
        } catch (IOException e1) {
            // An I/O error leaves sent false, so the attempt is recorded as a failure.
            ErrorLogger.logWarning(request.getUrl() + " : " + e1.getMessage());
        }
        // the store's order: totals, succeeds, fails, retries, enqueued
        app.getWebhookDao().updateStats(Long.valueOf(data.get("siteId")), new Date(), 1, sent ? 1 : 0, sent ? 0 : 1,
                0, 0);
    }

    /**
     * finishDate must be non-null; a null Integer becomes the text "null", which execute cannot
     * parse back.
     */
    public void sendWebhook(Long siteId, String url, Date finishDate, Integer dataCount, Integer interval, Integer urlQueueIn, Integer urlQueueOut, Integer urlException, Integer rulesError) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("siteId", String.valueOf(siteId));
        params.put("finishDate", String.valueOf(finishDate.getTime()));
        params.put("dataCount", String.valueOf(dataCount));
        params.put("urlQueueIn", String.valueOf(urlQueueIn));
        params.put("urlQueueOut", String.valueOf(urlQueueOut));
        params.put("urlException", String.valueOf(urlException));
        params.put("rulesError", String.valueOf(rulesError));
        params.put("url", url);
        if (interval != null) {
            params.put("interval", String.valueOf(interval));
        }
        // The url field holds the QueryMode name, while the webhook target travels inside params.
        RequestParams event = RequestParams.builder().setKey(ActionType.WEBHOOKS).setUrl(QueryMode.DEFAULT.name()).setParams(params).build();
        app.getMessageQueue().submit(event);
    }

    @Override
    protected MessageQueue getMessageBus() {
        // This is the same queue that sendWebhook submits events to.
        return app.getMessageQueue();
    }
}
