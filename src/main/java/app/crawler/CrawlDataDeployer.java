/*
 * Deploys crawled data rows to configured deploy targets and records an outcome for each target.
 * addCrawlTask, setCrawlerState and saveTasks all go through deployTableData. deployTableData
 * reads the row's deploy log so that targets already marked 1 are skipped, deploys to the
 * remaining targets in order, stops at the first failure and writes the new log back. A failure
 * leaves a deploy record through DeployLogService, and setCrawlerState later pages through those
 * records to retry them. queryStatus and queryResult call tryDeploy directly, and tryDeploy turns
 * any exception into a failed DeployResult.
 */
package app.crawler;

import com.evsaro.crawler.bean.DataBean;
import com.evsaro.crawler.model.Crawler_CrawlDataDeployTable;
import com.evsaro.crawler.model.Crawler_CrawlDataTable;
import com.evsaro.crawler.model.Crawler_DeployTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 部署抓取数据
 */
public final class CrawlDataDeployer implements CrawlTaskStore
{
    /**
     * 应用上下文
     */
    private AppContext context;

    /**
     * 创建实例
     *
     * @param context 应用上下文
     */
    public CrawlDataDeployer(AppContext context)
    {
        this.context = context;
    }

    @Override
    public void addCrawlTask(int startIndex, final Long crawlerId, String crawlerName, final String crawlerState)
    {
        // Each pass reads the window index to index + limit, and index is not changed inside this
        // method, so the loop ends only when listPendingData returns null or an empty list, or on
        // cancellation.
        int index = startIndex;
        int limit = 50;
        // 创建部署站点地址列表
        List<DeployTarget> targets = context.getDeployDao().findDeployTargets(crawlerId,
                crawlerName);

        // 判断部署站点地址是否存在，如果不存在则跳过部署
        if (targets == null || targets.isEmpty())
        {
            // With no targets for this crawler, nothing is read or deployed and the finished
            // message is not logged.
            return;
        }

        CrawlDataApi dataApi = context.getCrawlDataApi();
        //从抓取数据表中取出抓取数据
        List<Crawler_CrawlDataTable> dataList;
        while (((dataList = dataApi.listPendingData(crawlerId, index, index + limit)) != null && !dataList.isEmpty()))
        {
            // 遍历抓取数据，部署到各个站点地址
            for (Crawler_CrawlDataTable data : dataList)
            {
                // No log key, log id or deploy record is passed, so a failed target adds a new
                // deploy record inside deployTableData rather than marking an existing one.
                deployTableData(data, null, targets, null, null);

                // 已取消部署，跳出
                if (context.isCancelled())
                {
                    // This break leaves only the inner loop; the check below then stops the outer
                    // loop.
                    break;
                }
            }

            // 已取消部署，跳出
            if (context.isCancelled())
            {
                // Stores index + limit as the resume point together with the crawler's state, e.g.
                // startIndex 100 stores 150; the last flag is true here and false in
                // setCrawlerState.
                context.getDeployState().updateCrawlerState(index + limit, crawlerId,
                        crawlerState, true);
                break;
            }
        }

        AppLogger.logInfo("Data deploy finished.");
    }

    @Override
    public void setCrawlerState(int startIndex)
    {
        // Offset paging: each pass reads records index to index + limit, then index grows by 50.
        int index = startIndex;
        int limit = 50;

        // 创建部署站点地址列表
        List<DeployTarget> targets = context.getDeployDao().findDeployTargets(null, null);

        // 判断部署站点地址是否存在，如果不存在则跳过部署
        if (targets == null || targets.isEmpty())
        {
            return;
        }

        // 生成部署目标字典
        Map<String, List<DeployTarget>> targetMap = new HashMap<String, List<DeployTarget>>();
        for (DeployTarget target : targets)
        {
            // 根据SITE_ID + WHEN + DEPLOY_VER_ID生成key
            String key = target.getSiteId() + ">" + target.getWhen() + ">" + target.getRulesVerId();
            List<DeployTarget> targetList;
            // Targets that share a key are collected into one list, so a record is redeployed to
            // every target with that site, when value and rules version.
            if (targetMap.containsKey(key))
            {
                targetList = targetMap.get(key);
            }
            else
            {
                targetList = new ArrayList<DeployTarget>();
                targetMap.put(key, targetList);
            }

            // 目标列表添加
            targetList.add(target);
        }

        CrawlDataApi dataApi = context.getCrawlDataApi();
        // 创建部署记录器
        DeployLogService deployLogService = context.getDeployLogService();
        List<Crawler_CrawlDataDeployTable> tableList;
        while (true)
        {
            tableList = deployLogService.listDeployTables(index, index + limit);
            if (tableList == null || tableList.isEmpty())
            {
                // Running out of records returns here, so the crawler state below is written only
                // when cancellation breaks the loop.
                return;
            }

            // 遍历抓取数据，部署到各个站点
            for (Crawler_CrawlDataDeployTable dataDeploy : tableList)
            {
                // 根据SITE_ID + WHEN + DEPLOY_VER_ID得到部署站点列表
                String key = dataDeploy.getSiteId() + ">" + dataDeploy.getWhen() + ">" + dataDeploy.getRulesVerId();
                List<DeployTarget> deployTargets = targetMap.get(key);

                // 如果部署站点不存在，则移除抓取数据部署记录
                if (deployTargets == null)
                {
                    // A record whose key matches no current target cannot be redeployed, so it is
                    // removed instead of retried.
                    deployLogService.removeDeployTable(dataDeploy);
                    continue;
                }

                // 根据抓取数据ID得到抓取数据
                Crawler_CrawlDataTable crawlData = dataApi.loadDetachedData(dataDeploy.getCrawlDataId());

                // 如果抓取数据不存在，则移除抓取数据部署记录
                if (crawlData == null)
                {
                    deployLogService.removeDeployTable(dataDeploy);
                    continue;
                }

                // 记录部署日志，将抓取数据发布到各个站点
                deployTableData(crawlData, null, deployTargets, dataDeploy.getCrawlDataLogId(), dataDeploy);
            }

            // 计算下一批处理的记录开始索引
            index += limit;

            // 已取消部署，跳出
            if (context.isCancelled())
            {
                break;
            }
        }

        // Stores the offset of the next unread batch, e.g. startIndex 0 cancelled after two
        // batches stores 100.
        context.getDeployState().updateCrawlerState(index, null, null,
                false);
    }

    @Override
    public String queryStatus(Long crawldataId, Long deployId)
    {
        // 部署目标
        final DeployDao deployDao = context.getDeployDao();
        // The deploy table is resolved by id and its target loaded; this path tests one target and
        // writes no deploy log or deploy record.
        Crawler_DeployTable deployTable = deployDao.resolveDeployTable(deployId);
        DeployTarget target = deployDao.loadTarget(deployTable);

        // 抓取数据
        Crawler_CrawlDataTable crawlData = context.getCrawlDataApi().loadDetachedData(crawldataId);

        DeployResult result = null;
        String message = null;
        // Null crawl data id and log id go to tryDeploy, and missing fetch times and order index
        // default to 0.
        if (crawlData != null)
        {
            String dataUrl = crawlData.getCrawlUrl();
            String dataDigest = crawlData.getMd5Digest();
            Long dataUrlId = crawlData.getCrawlUrlId();
            String dataJson = crawlData.getData().getValue();
            int fetchTimes = crawlData.getFetchTimes() == null ? 0 : crawlData.getFetchTimes();
            int orderIndex = crawlData.getOrderIndex() == null ? 0 : crawlData.getOrderIndex();
            result = tryDeploy(null, null, dataUrlId, new JsonUtil<List<DataBean>>()
            {
            }.fromJson(dataJson), dataUrl, dataDigest, target, fetchTimes, orderIndex,
                null);
            message = result.getMessage();
        }
        else
        {
            result = new DeployResult();
            // Without stored data the executor gets fixed test strings and no data beans; this
            // call is not wrapped the way tryDeploy wraps it, so exceptions from it reach the
            // caller.
            DeployExecutor.deploy(null, result, context, null, "Deploy test", null, target,
                "Deploy test dataDigest", 0, // fetchTimes=0
                0, // orderIndex=0
                null);
            message = result.getMessage();
        }

        return message;
    }

    @Override
    public String queryResult(Long crawlerId, Long crawldataId)
    {
        final DeployDao deployDao = context.getDeployDao();
        // Only deploy tables in the ACTIVE state are used, in the order the DAO returns them.
        List<Crawler_DeployTable> deployTables = deployDao.findDeployTables(crawlerId, StatPeriod.ACTIVE.name(),
            null);
        // 判断部署站点地址是否存在，如果不存在则返回提示信息
        if (deployTables == null || deployTables.isEmpty())
        {
            return Messages.getMessage("crawldata.notfound.deploy");
        }

        CrawlDataApi dataApi = context.getCrawlDataApi();
        Crawler_CrawlDataTable crawlData = dataApi.loadDetachedData(crawldataId);
        if (crawlData == null)
        {
            return Messages.getMessage("crawldata.notfound", String.valueOf(crawldataId));
        }
        String dataUrl = crawlData.getCrawlUrl();
        String dataDigest = crawlData.getMd5Digest();
        Long dataUrlId = crawlData.getCrawlUrlId();
        String dataJson = crawlData.getData().getValue();
        int fetchTimes = crawlData.getFetchTimes() == null ? 0 : crawlData.getFetchTimes();
        int orderIndex = crawlData.getOrderIndex() == null ? 0 : crawlData.getOrderIndex();
        // The beans are parsed once and shared by every target in the loop below.
        List<DataBean> beans = new JsonUtil<List<DataBean>>()
        {
        }.fromJson(dataJson);
        DeployResult result = null;

        // message collects one HTML line per target tried; logInfo collects entries of the form
        // deployId:status:millis joined by semicolons.
        String message = "";
        String logInfo = "";
        // 遍历抓取数据，部署到各个站点
        for (Crawler_DeployTable deployTable : deployTables)
        {
            DeployTarget target = deployDao.loadTarget(deployTable);

            result = tryDeploy(crawldataId, crawlerId, dataUrlId, beans, dataUrl, dataDigest, target, fetchTimes,
                orderIndex, null);

            if (result.isSuccess())
            {
                message += Messages.getMessage("deployData.to") + target.getSiteName()
                           + "，<span style='color:#00FC00;'>success</span>";
                message += "<br/>";
                if (logInfo.length() > 0)
                {
                    logInfo += ";";
                }
                // Status 1 marks success; on a later run deployTableData skips a target only when
                // its entry reads 1.
                logInfo += target.getDeployId() + ":" + 1 + ":" + System.currentTimeMillis();
            }
            else
            {
                message += Messages.getMessage("deployData.to") + target.getSiteName()
                           + "，<span style='color:#FD4343;'>failure，message："
                           + result.getMessage() + "</span>";
                message += "<br/>";
                if (logInfo.length() > 0)
                {
                    logInfo += ";";
                }
                // Failure is written as -1 here and -2 in deployTableData; both differ from 1, so
                // deployTableData deploys such a target again. The loop then stops, and later
                // targets get no entry.
                logInfo += target.getDeployId() + ":" + -1 + ":" + System.currentTimeMillis();
                break;
            }
        }
        // logInfo started empty, so the string passed here holds only the targets tried in this
        // call.
        dataApi.setDeployLog(crawlData, logInfo);
        return message;
    }

    @Override
    public void saveTasks(Long crawldataId, String digest, List<DeployTarget> deployTargets, Long logId)
    {
        CrawlDataApi dataApi = context.getCrawlDataApi();
        final Crawler_CrawlDataTable crawlData = dataApi.loadDetachedData(crawldataId);
        if (crawlData == null)
        {
            // An unknown id ends the call without deploying and without adding a deploy record.
            return;
        }
        // 记录部署日志，将抓取数据发布到各个站点
        deployTableData(crawlData, digest, deployTargets, logId, null);
    }

    /**
     * 部署抓取数据到指定目标站点<br>
     *
     * @param data 抓取数据
     * @param logKey 抓取信息
     * @param targets 目标站点列表
     * @param logId 部署相关的抓取数据日志ID
     * @param deployTable 抓取数据部署记录
     */
    private void deployTableData(Crawler_CrawlDataTable data, String logKey, List<DeployTarget> targets, Long logId,
            Crawler_CrawlDataDeployTable deployTable)
    {
        String dataUrl = data.getCrawlUrl();
        String dataDigest = data.getMd5Digest();
        Long dataUrlId = data.getCrawlUrlId();
        // getData() must not be null here, or getValue() throws.
        String dataJson = data.getData().getValue();
        Long siteId = data.getSiteId();
        Long crawlDataId = data.getId();
        CrawlDataApi dataApi = context.getCrawlDataApi();
        int fetchTimes = data.getFetchTimes() == null ? 0 : data.getFetchTimes();
        int orderIndex = data.getOrderIndex() == null ? 0 : data.getOrderIndex();
        List<DataBean> beans;
        beans = new JsonUtil<List<DataBean>>()
        {
        }.fromJson(dataJson);

        // The stored log is made of deployId:status:millis entries separated by ';', e.g.
        // "12:1:t1;13:-2:t2" gives deployLogMap {12=1, 13=-2} and logInfo "12:1:t1": successful
        // entries are kept and the others are rewritten below.
        Map<Long, String> deployLogMap = new HashMap<Long, String>();
        String deployLog = data.getDeployLog();
        String logInfo = "";
        if (deployLog != null)
        {
            String[] logs = deployLog.split(";");
            if (logs != null && logs.length > 0)
            {
                for (String log : logs)
                {
                    String[] infos = log.split(":");
                    // Entries with fewer than two fields are ignored, a later entry for the same
                    // id overwrites the map value, and a non-numeric id makes Long.valueOf throw.
                    if (infos != null && infos.length > 1)
                    {
                        if ("1".equals(infos[1]))
                        {
                            if (logInfo.length() > 0)
                            {
                                logInfo += ";";
                            }
                            logInfo += log;
                        }
                        deployLogMap.put(Long.valueOf(infos[0]), infos[1]);
                    }
                }
            }
        }

        // 创建部署记录器
        boolean success = true;
        DeployLogService deployLogService = context.getDeployLogService();

        // 遍历抓取数据，部署到各个站点
        for (DeployTarget target : targets)
        {
            // 如果存在deployId并且为成功则不执行。
            if (deployLogMap.containsKey(target.getDeployId()))
            {
                // Only status 1 skips a target; in the example above, target 12 is skipped and
                // target 13 is deployed again.
                if ("1".equals(deployLogMap.get(target.getDeployId())))
                {
                    continue;
                }
            }
            DeployResult result = null;
            // Deploy type "4" does not publish the data; it stores a URL taken from one data field
            // through saveUrlFile.
            if ("4".equals(target.getDeployType()))
            {
                result = saveUrlFile(target, beans, crawlDataId, logId);
            }
            else
            {
                result = deployToSite(crawlDataId, siteId, dataUrlId, beans, dataUrl, dataDigest, target, logKey,
                    logId, fetchTimes, orderIndex);
            }
            // The separator is added before the outcome is known because every attempted target
            // appends exactly one entry.
            if (logInfo.length() > 0)
            {
                logInfo += ";";
            }
            if (result.isSuccess())
            {
                logInfo += target.getDeployId() + ":" + 1 + ":" + System.currentTimeMillis();
            }
            else
            {
                logInfo += target.getDeployId() + ":" + -2 + ":" + System.currentTimeMillis();
                success = false;
                // An existing record, as passed from setCrawlerState, is marked failed; otherwise
                // a new record is added carrying the target's when value and rules version, so
                // setCrawlerState can rebuild its key and retry it.
                if (deployTable != null)
                {
                    deployLogService.markDeployFailed(deployTable);
                }
                else
                {
                    deployLogService.addDeployTable(crawlDataId, siteId, logId, target.getWhen(), target.getRulesVerId());
                }
                // Stopping at the first failure leaves later targets without an entry, so they are
                // not skipped on the next run.
                break;
            }
        }
        // An empty target list, or one where every target was skipped, keeps success true and
        // still marks the record succeeded.
        if (success && deployTable != null)
        {
            deployLogService.markDeploySucceeded(deployTable);
        }
        // The log is written in every outcome, combining the kept successes with this run's
        // entries.
        dataApi.setDeployLog(data, logInfo);
    }

    private DeployResult saveUrlFile(DeployTarget target, List<DataBean> dataBeans, Long crawlDataId, Long logId)
    {
        Map<String, String> dataMap = new HashMap<String, String>();
        if (dataBeans != null)
        {
            for (DataBean bean : dataBeans)
            {
                // When bean names repeat, the last value wins.
                dataMap.put(bean.getName(), bean.getValue());
            }
        }
        DeployResult result = new DeployResult();
        SiteUrlDao siteUrlDao = context.getSiteUrlStore();
        Long siteId = target.getUrlSiteId();

        String url = dataMap.get(target.getFieldName());
        // The URL must be non-empty and start with "http" in any letter case, which also admits
        // https; otherwise the result is returned with whatever success state a new DeployResult
        // has.
        if (url != null && !"".equals(url) && url.toLowerCase().startsWith("http"))
        {
            try
            {
                // Without a log id, nothing is stored and no counter changes, yet the result is
                // still marked success.
                if (logId != null)
                {
                    siteUrlDao.addUrl(url, siteId, logId, crawlDataId, null);
                    // Counts one PS entry under the log id, as deployToSite does for published
                    // data.
                    context.getCounterStore().increment(1, StatisticType.PS.name(), String.valueOf(logId));
                }
                result.setSuccess(true);
            }
            catch (Exception e)
            {
                ErrorLogger.logError(e);
                result.setSuccess(false);
            }
        }
        return result;
    }

    /**
     * 发布抓取数据到目标站点<br>
     *
     * @param dataUrl 发布数据的URL
     * @param dataDigest 发布数据的验证码
     * @param list 抓取到的数据
     * @param target 目标站点
     * @param logKey 部署抓取数据日志信息
     * @param logId 部署抓取数据日志ID
     * @param fetchTimes 抓取时间
     * @param orderIndex 同一页面数据索引
     * @return 发布数据执行结果
     */
    private DeployResult deployToSite(Long crawlDataId, Long siteId, Long dataUrlId, List<DataBean> list,
            String dataUrl, String dataDigest, DeployTarget target, String logKey, Long logId, int fetchTimes,
            int orderIndex)
    {
        // 发布结果
        DeployResult result = tryDeploy(crawlDataId, siteId, dataUrlId, list, dataUrl, dataDigest, target, fetchTimes,
            orderIndex, logId);

        String resultMessage = null;
        if (result.isSuccess())
        {
            // The PS counter for the log id rises only on success and only when a log id is given.
            if (logId != null)
            {
                CounterStore counterStore = context.getCounterStore();
                counterStore.increment(1, StatisticType.PS.name(), String.valueOf(logId));
            }
            // Builds the same HTML line format that queryResult uses.
            resultMessage = Messages.getMessage("deployData.to") + target.getSiteName()
                             + "，<span style='color:#00FC00;'>success</span>";
        }
        else
        {
            resultMessage = Messages.getMessage("deployData.to") + target.getSiteName()
                             + "，<span style='color:#FD4343;'>failure，message：" + result.getMessage()
                             + "</span>";
        }
        // 写入日志
        AppLogger.log(resultMessage);
        // Only saveTasks supplies a log key, so the other callers log solely through AppLogger.
        if (logKey != null)
        {
            context.getLogService().writeLog(siteId, logKey, resultMessage);
        }
        return result;
    }

    /**
     * 发布抓取数据并处理异常。
     */
    private DeployResult tryDeploy(Long crawlDataId, Long siteId, Long dataUrlId, List<DataBean> dataBeans,
            String dataUrl, String dataDigest, DeployTarget target, int fetchTimes, int orderIndex, Long logId)
    {
        // The executor writes its outcome into this result object.
        DeployResult result = new DeployResult();

        try
        {
            // 发布数据
            DeployExecutor.deploy(crawlDataId, result, context, dataUrlId, dataUrl, dataBeans, target, dataDigest,
                fetchTimes, orderIndex, logId);
        }
        catch (Exception e)
        {
            ErrorLogger.logError(e);
            String errMsg = e.getMessage();
            // Some exceptions carry no message, so toString(), which includes the class name,
            // keeps the stored message non-null.
            if (errMsg == null)
            {
                errMsg = e.toString();
            }
            result.setSuccess(false);
            result.setMessage(errMsg);
        }

        return result;
    }

}
