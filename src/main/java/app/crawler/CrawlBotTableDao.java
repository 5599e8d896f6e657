/*
 * Exports and imports crawl bot records for a paged XML data transfer. Export either writes every
 * row of the table through exportData or, when relations are not requested, writes nothing and
 * drops the table from the count map. Import parses the XML into entities and skips any whose rate
 * and url already match a stored row. It saves the rest under fresh ids and dates and commits them
 * in one transaction.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_CrawlBotTable;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 爬虫数据表结构数据处理类
 * 
 */
public final class CrawlBotTableDao extends PagedXmlDataSupport implements DataHandler {

    /**
     * 表名
     */
    public static final String tableName = Crawler_CrawlBotTable.class.getName();

    /**
     * 获取与数据相关联的表名
     * 
     * @return 表名
     */
    @Override
    public String getKey() {
        // The key is the entity class name, which is also the query target in buildIdQuery and the
        // countNames entry that writeData removes.
        return tableName;
    }

    /**
     * 适用于根据列查询
     * 
     * @param id
     *            编号
     * @return 查询语句
     */
    @Override
    public String buildIdQuery(Long id) {
        // The id is ignored, so the text is the same for null; importData passes null and appends
        // its own where clause to this result.
        return "select from " + getKey();
    }

    /**
     * 适用于根据选择JOIN表查询
     * 
     * @param ids
     *            编号列表
     * @return 查询语句
     */
    @Override
    public String buildIdsQuery(Long[] ids) {
        // 不支持。
        return null;
    }

    /**
     * 将数据写入ZIP文件流
     * 
     * @param zip
     *            zip文件流
     * @param ids
     *            编号列表
     * @param countNames
     *            源对象出现的次数（格式：class(表名)=int(出现次数)
     * @param exportRelation
     *            导出关联数据
     * @throws IOException
     *             读、写异常
     * @throws TimeBudgetExceededException
     *             处理异常
     */
    @Override
    public void writeData(ZipWriter zip, Long[] ids, Map<String, Integer> countNames, boolean exportRelation) throws IOException, TimeBudgetExceededException {
        // Without relation export nothing is written and the table's entry is removed from
        // countNames; with it, passing null instead of ids exports every row.
        if (!exportRelation) {
            countNames.remove(tableName);
            return;
        }

        // 导出所有数据
        exportData(zip, null, countNames);
    }

    /**
     * 将表数据插入本地
     * 
     * @param xml
     *            导入数据
     * @param sessionId
     *            会话标识
     * @param newIdMaps
     *            新标识符映射
     * @throws TimeBudgetExceededException
     *             处理异常
     */
    @Override
    public void importData(String xml, Long sessionId, Map<String, Map<Long, Long>> newIdMaps) throws TimeBudgetExceededException{

        // 获取导入记录
        List<Crawler_CrawlBotTable> entityList = parseXmlList(xml);
        // A null or empty parse result ends the import before the DAO or the transaction is
        // touched.
        if (entityList == null || entityList.isEmpty()) {
            return;
        }

        // 获取查重记录查询语句
        String queryFormat = buildIdQuery(null);
        // With no system config the method returns before saving or committing anything.
        if (context.getSystemConfig() == null) {
            return;
        }
        PersistenceDao newDataAccess = context.getDao();

        // 遍历记录，设置新标识，保存数据
        for (Crawler_CrawlBotTable bot : entityList) {
            // 查重
            List<Crawler_CrawlBotTable> queryEntityList = newDataAccess.findByQueryWithParams(
                    queryFormat + " where rate==" + bot.getRate()
                            + " && url==urlParam parameters String urlParam", bot.getUrl());

            // 记录已存在则忽略
            if (queryEntityList != null && !queryEntityList.isEmpty()) {
                // A record counts as a duplicate when a stored row has the same rate and the same
                // url; url is bound as a query parameter, while rate is concatenated into the
                // query text.
                continue;
            }

            // 设置标识（新增）并保存
            bot.setId(null);
            bot.setCreateDate(new Date());
            // The update date is the same Date object as the creation date.
            bot.setUpdateDate(bot.getCreateDate());
            newDataAccess.saveOrUpdate(bot);
        }

        // All saves are committed together after the loop, and the cancellation check runs only
        // after that commit.
        context.getTransaction().commit();
        throwIfCancelled();
    }

}
