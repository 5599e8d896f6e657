/*
 * Posts the result of one crawled page to a callback endpoint. handleCrawlData optionally runs the
 * crawl processor to detect an error. It then adds paging, log, status and count values to the
 * callback parameters, turns the checked rule groups into JSON and hands everything to
 * postCallback. postCallback sends through the application's callback client or through
 * HttpRequestHelper, depending on pickupMode. If that raises a Hessian runtime error whose message
 * names a Hessian protocol exception, postErrorCallback resends the same data as a plain HTTP form
 * post to the parameters' own url.
 */
package app.crawler;

import com.evsaro.crawler.bean.RuleBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.caucho.hessian.client.HessianRuntimeException;

/**
 * 采集数据回调辅助类
 * 
 */
public final class CrawlCallbackHandler {

    /**
     * 提交采集数据至回调地址
     * 
     * @param appContext
     *            应用程序运行环境
     * @param crawlCodePlugin
     *            采集代码接口
     * @param fetchCallback
     *            抓取器回调对象
     * @param params
     *            请求回调参数
     * @param crawlParams
     *            采集参数
     * @param originalUrlId
     *            初始ID
     * @param originalUrl
     *            初始地址
     * @param crawlUrl
     *            当前处理地址
     * @param rules
     *            采集规则
     * @param status
     *            状态信息
     * @param nextLink
     *            下一地址
     * @param callbackUrl
     *            回调地址
     * @param pageTimes
     *            调用次数
     * @param ignoreErrorResults
     *            是否提交所有规则组
     * @param crawlDataLogId
     *            采集日志ID
     * @param isFirstReturn
     *            是否首次返回
     * @param exceptionTimes
     *            异常发生次数
     * @param pickupMode
     *            提交方式
     * @param endPosition
     *            采集结束位置
     * @return 回调请求返回
     */
    public static final String handleCrawlData(AppContext appContext, Long crawlCodePlugin,
            FetchCallback fetchCallback, CrawlCallbackParams params, CrawlParams crawlParams, Long originalUrlId,
            String originalUrl, String crawlUrl, List<List<RuleBean>> rules, String status, String nextLink,
            String callbackUrl, Integer pageTimes, boolean ignoreErrorResults, Long crawlDataLogId,
            boolean isFirstReturn, int exceptionTimes, int pickupMode, int endPosition) {
        // Without a target url in params no request can be built, so this logs and returns null
        // before any processing.
        if (params == null || params.getUrl() == null) {
            AppLogger.log(Messages.getMessage("crawlDataReturn.callback.info.error"));
            return null;
        }

        // 获取源码是否发生错误
        boolean isError = false;
        // isError and errorLog stay false and null unless the processor runs and reports failure.
        String errorLog = null;

        // 获取当前采集地址源代码
        String crawlData = null;

        // 检查HTML内容
        if (fetchCallback != null && crawlCodePlugin != null) {

            // 判断规则数
            int countRules = 0;
            // The processor receives the number of groups, which is zero when rules is null.
            if (rules != null) {
                countRules = rules.size();
            }

            // 分析源代码
            CrawlProcessResult processResult = appContext.getCrawlProcessor().process(crawlCodePlugin, rules,
                    originalUrlId, crawlUrl, fetchCallback.getFinalUrl(), countRules);
            // On failure the processor's response text becomes errorLog, and isError also keeps
            // the rule JSON from being built below.
            isError = !processResult.isSuccess();
            if (isError) {
                errorLog = processResult.getResponseData();
            }
        }

        // 在HTTP POST URL增加下一抓取地址记录
        if (nextLink != null) {
            // Optional values are added only when present, but exceptionTimes and endPosition
            // below are always sent, so a zero still goes out as "0".
            params.putParam("nextLink", nextLink);
        }

        // 在HTTP POST URL增加调用次数
        if (pageTimes != null) {
            params.putParam("pageTimes", String.valueOf(pageTimes));
        }

        // 增加采集日志ID
        if (crawlDataLogId != null) {
            params.putParam("crawlDataLogId", String.valueOf(crawlDataLogId));
        }

        // 增加是否首次返回参数
        if (isFirstReturn) {
            // isFirstReturn is sent only when true, so the receiver sees either "true" or no field
            // at all.
            params.putParam("isFirstReturn", String.valueOf(isFirstReturn));
        }

        // 增加异常发生次数
        params.putParam("exceptionTimes", String.valueOf(exceptionTimes));

        // 增加采集结束位置
        params.putParam("endPosition", String.valueOf(endPosition));

        // 待提交的规则组
        List<List<RuleBean>> filteredRules = new ArrayList<List<RuleBean>>();
        // On error or with no rules, rulesVerId stays 0 and countRules stays 0, and both are still
        // sent.
        Long rulesVerId = 0l;
        int countRules = 0;

        // 未发生错误时，回调参数传递规则数据和版本参数
        if (isError == false && rules != null && !rules.isEmpty()) {

            // 检查CSS选择器
            CrawlParser.checkRules(appContext, rules);

            // 获取第1组第1条规则的版本标识
            rulesVerId = rules.get(0).get(0).getVersionId();

            // 过滤CSS选择器
            if (ignoreErrorResults == true) {
                // With ignoreErrorResults every group is filtered and counted, so three groups
                // give countRules 3; otherwise only the first group is sent and countRules is 1.
                // The version id read just above comes from the first rule of the first group, so
                // that group must hold at least one rule.
                for (List<RuleBean> groupRules : rules) {
                    List<RuleBean> filteredGroupRules = CrawlParser.parseRuleGroup(groupRules);
                    filteredRules.add(filteredGroupRules);
                    countRules += 1;
                }
            } else {
                List<RuleBean> filteredGroupRules = CrawlParser.parseRuleGroup(rules.get(0));
                filteredRules.add(filteredGroupRules);
                countRules += 1;
            }

            // 转换为JSON
            if (!filteredRules.isEmpty()) {
                // crawlData stays null on error or with no rules and is then posted as a null
                // crawlData value.
                crawlData = JsonUtil.toJson(filteredRules);
            }
        }

        // 在HTTP POST URL增加规则版本参数
        params.putParam("rulesVerId", String.valueOf(rulesVerId));

        // 增加状态信息
        if (status != null) {
            params.putParam("status", status);
        }

        // 记录当前采集的规则数
        crawlParams.setCountRows(countRules + crawlParams.getCountRows());
        // countRows is a running total kept in crawlParams across pages: an earlier total of 5
        // plus 3 groups sent now gives 8, and that total is what goes out.
        params.putParam("countRows", String.valueOf(crawlParams.getCountRows()));

        // 传递当前的抓取次数
        params.putParam("fetchTimes", String.valueOf(crawlParams.getFetchTimes()));

        // 提交回调
        try {
            // postCallback catches IOException itself, so only unchecked errors such as
            // HessianRuntimeException reach the handler below.
            return postCallback(appContext, params, originalUrlId, originalUrl, crawlUrl, crawlData,
                    callbackUrl, pickupMode, isError, errorLog);
        }
        catch (HessianRuntimeException e) {
            ErrorLogger.logError(e);
            // Only a message naming the Hessian protocol exception triggers the plain HTTP
            // fallback; any other Hessian error message is returned to the caller in place of a
            // response body.
            if (e.getMessage().indexOf("com.caucho.hessian.io.HessianProtocolException") != -1) {
                return postErrorCallback(appContext, params, crawlData, originalUrlId, originalUrl, crawlUrl, isError,
                        errorLog);
            }
            else {
                return e.getMessage();
            }
        }

    }

    /**
     * 采集数据回调错误备用方案
     * 
     * @param appContext
     *            应用程序运行环境
     * @param params
     *            请求回调参数
     * @param crawlData
     *            当前地址采集数据
     * @param originalUrlId
     *            初始ID
     * @param originalUrl
     *            初始地址
     * @param crawlUrl
     *            当前处理地址
     * @param isError
     *            是否失败
     * @param errorLog
     *            错误日志
     * @return 回调请求返回
     */
    private static final String postErrorCallback(AppContext appContext, CrawlCallbackParams params, String crawlData,
            Long originalUrlId, String originalUrl, String crawlUrl, boolean isError, String errorLog) {
        // 返回值
        String responseBody = null;

        // 创建HTTP POST
        Map<String, String[]> parameterMap = new HashMap<String, String[]>();

        // 设置HTTP头参数
        if (params.getHeaders() != null && !params.getHeaders().isEmpty()) {
            // Headers become ordinary form fields, each wrapped in a one-element array to match
            // the map's String[] values; they go in before the data fields, so a header named like
            // a data field is overwritten.
            Set<String> headerKeys = params.getHeaders().keySet();
            for (String headerKey : headerKeys) {
                parameterMap.put(headerKey, new String[] { params.getHeaders().get(headerKey) });
            }
        }

        // 设置提交参数
        parameterMap.put("crawlData", new String[] { crawlData });
        parameterMap.put("crawlUrl", new String[] { crawlUrl });
        parameterMap.put("originalUrl", new String[] { originalUrl });
        parameterMap.put("originalUrlId", new String[] { String.valueOf(originalUrlId) });
        parameterMap.put("isError", new String[] { String.valueOf(isError) });
        if (errorLog != null) {
            parameterMap.put("errorLog", new String[] { errorLog });
        }

        // 创建抓取请求
        HttpRequest request = new HttpRequest(appContext.getHttpClient());
        // The fallback posts to the url held in params, not to callbackUrl.
        request.setUrl(params.getUrl());
        request.setParams(CookieListUtils.formParams(parameterMap));
        request.setConnectTimeout(appContext.getConnectTimeout());
        request.setReadTimeout(appContext.getReadTimeout());

        // An IOException is logged and leaves responseBody null, which is still logged and
        // returned.
        try {
            responseBody = appContext.getHttpClient().post(request).getBody();
        }
        catch (IOException e1) {
            ErrorLogger.logError(e1);
        }
        AppLogger.log(responseBody);

        return responseBody;
    }

    /**
     * 采集数据回调
     * 
     * @param appContext
     *            应用程序运行环境
     * @param params
     *            请求回调参数
     * @param originalUrlId
     *            初始ID
     * @param originalUrl
     *            初始地址
     * @param crawlUrl
     *            当前处理地址
     * @param crawlData
     *            当前地址采集数据
     * @param callbackUrl
     *            回调地址
     * @param pickupMode
     *            提交方式，0=回调客户端，其他=HTTP请求辅助类
     * @param isError
     *            是否失败
     * @param errorLog
     *            错误日志
     * @return 回调请求返回
     */
    private static final String postCallback(AppContext appContext, CrawlCallbackParams params,
            Long originalUrlId, String originalUrl, String crawlUrl, String crawlData, String callbackUrl,
            int pickupMode, boolean isError, String errorLog) {
        // 回调返回
        String callbackResponse = null;

        // 创建HTTP POST
        Map<String, String> postParams = new HashMap<String, String>();

        // 设置提交参数
        postParams.put("crawlData", crawlData);
        postParams.put("crawlUrl", crawlUrl);
        postParams.put("originalUrl", originalUrl);
        postParams.put("originalUrlId", String.valueOf(originalUrlId));
        // isError is sent as the text true or false, and errorLog only when present.
        postParams.put("isError", String.valueOf(isError));
        if (errorLog != null) {
            postParams.put("errorLog", errorLog);
        }

        try {
            // Mode 0 uses the shared callback client and merges headers after the data fields, so
            // a header with a data key replaces that value; any other mode hands the map to
            // HttpRequestHelper, which merges the headers itself.
            if (pickupMode == 0) {
                // 创建回调
                CallbackClient callbackClient = appContext.getCallbackClient();

                // 设置HTTP头参数
                if (params.getHeaders() != null) {
                    postParams.putAll(params.getHeaders());
                }

                // 发送回调，获取返回对象
                callbackResponse = callbackClient.post(postParams, callbackUrl, false);

            }
            else {
                HttpRequestHelper helper = appContext.getHttpRequestHelper();
                callbackResponse = helper.request(params, postParams, callbackUrl);
            }
        }
        catch (IOException e1) {
            // IOException, including a MalformedURLException from the helper, is logged and gives
            // a null result; Hessian runtime errors are not caught here and propagate to
            // handleCrawlData.
            ErrorLogger.logError(e1);
        }

        // 返回请求响应
        return callbackResponse;
    }

}
