/*
 * Chooses which data handlers take part in an export, writes their data into a zip in that order,
 * and reads such an archive back by routing each entry to a handler. The constructor fills
 * handlerNames from the selected option codes and site ids. newNameCounts turns that list into the
 * checkpoint map that process consults, and handlers may change that map while writing.
 * createHandlers builds fresh handler instances keyed by the same names, so a key in the list
 * selects its handler in both directions. readArchive resumes from the collector's saved entry
 * position and ends by touching sites tied to imported HTTP request settings.
 */
package app.crawler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 类型导入导出
 * 插件类型：{@link PluginKind}
 * 规则版本类型：{@link RulesVerKind}
 */
public final class ArchiveImporter {
	/**
	 * Keys of the chosen handlers in export order; a key appears twice if its code repeats, and
	 * the list stays empty when built with the no-arg constructor.
	 */
	private List<String> handlerNames = new ArrayList<String>();
	public ArchiveImporter() {}
	public ArchiveImporter(Long[] siteIds, String[] extendValues){
		handlerNames.add(README_TXT);
		if (extendValues != null && extendValues.length > 0) {
			// Sorting happens in place on the caller's array and fixes the order of the optional
			// handlers, e.g. {"3","1"} exports robot before email notice; codes other than "1" to
			// "6" add nothing.
			Arrays.sort(extendValues);
			for (String str : extendValues) {
				if ("1".equals(str))
					handlerNames.add(CrawlBotTableDao.tableName);//robot是否选择导出

				if ("2".equals(str))
					handlerNames.add(SystemConfigHandler.systemConfigTableName);//系统属性是否选择导出

				if ("3".equals(str))
					handlerNames.add(EmailNoticeService.TABLE_NAME);//邮件通知是否选择导出

				if ("4".equals(str))
					handlerNames.add(HttpRequestSync.CLASS_NAME);//Http请求参数是否选择导出

				if ("5".equals(str))
					handlerNames.add(HttpInterSync.tableName);//HTTP接口是否选择导出

				if ("6".equals(str))
					handlerNames.add(PluginKind.pluginTableName);//插件类型是否选择导出
			}
		}
		
		// The queue handler is always included; the seven site-scoped handlers below join only
		// when at least one site id is given.
		handlerNames.add(QueueStore.tableName);//队列元素是否选择导出
		if (siteIds != null && siteIds.length > 0) {
			handlerNames.add(SiteTableDao.siteTableClassName);
			handlerNames.add(RulesVerKind.kindName);
			handlerNames.add(DataRulesSync.CLASS_NAME);
			handlerNames.add(DeployTableDao.TABLE_NAME);//站点配置是否选择导出
			handlerNames.add(ScheduleTableDao.tableName);//任务调度是否选择导出
			handlerNames.add(CrawlDataExportSync.tableName);//数据抽取是否选择导出
			handlerNames.add(UrlCheckSaver.TABLE_NAME);//页面检测是否选择导出
		}
	}
	
	private Map<String, DataHandler> createHandlers() {
		// Every key the constructor can add has an entry here, so the lookup in process finds a
		// handler for each listed name.
		Map<String, DataHandler> result = new HashMap<String, DataHandler>();
		result.put(README_TXT, new ReadmeExporter());
		result.put(CrawlBotTableDao.tableName, new CrawlBotTableDao());//robot
		result.put(SystemConfigHandler.systemConfigTableName, new SystemConfigHandler());//系统属性
		result.put(EmailNoticeService.TABLE_NAME, new EmailNoticeService());//邮件通知
		result.put(HttpRequestSync.CLASS_NAME, new HttpRequestSync());//Http请求参数
		result.put(HttpInterSync.tableName, new HttpInterSync());//HTTP接口
		result.put(PluginKind.pluginTableName, new PluginKind());//插件类型
		result.put(SiteTableDao.siteTableClassName, new SiteTableDao());// 站点配置
		result.put(RulesVerKind.kindName, new RulesVerKind());//规则版本类型
		result.put(DataRulesSync.CLASS_NAME, new DataRulesSync());//模板列表
		result.put(DeployTableDao.TABLE_NAME, new DeployTableDao());//站点配置
		result.put(UrlCheckSaver.TABLE_NAME, new UrlCheckSaver());//页面检测
		result.put(ScheduleTableDao.tableName, new ScheduleTableDao());//任务调度
		result.put(CrawlDataExportSync.tableName, new CrawlDataExportSync());//数据抽取
		result.put(QueueStore.tableName, new QueueStore());//队列
		return result;
		
	}
	
	public void process(ZipWriter zipWriter, Long[] siteTableIds, String filterPass, Map<String, Integer> checkpointMap) throws IOException, TimeBudgetExceededException{
		boolean withSensitive = false;
		if("true".equalsIgnoreCase(filterPass))
			withSensitive = true;
		
		Map<String, DataHandler> handlers = createHandlers();
		for (String key : this.handlerNames) {
			// Names missing from the checkpoint map are skipped, including one a handler removed,
			// as the system config handler does when sensitive data is not wanted; changing the
			// map does not disturb this loop over the list.
			if (!checkpointMap.containsKey(key))
				continue;
			DataHandler handler = handlers.get(key);
			handler.writeData(zipWriter, siteTableIds, checkpointMap, withSensitive);
		}
	}
	/**
	 * 导入解析.
	 */
	public void readArchive(ZipInputStream zis, ImportCollector collector) throws IOException, TimeBudgetExceededException {
		Long siteTableId = collector.getId();
		Map<String, Map<Long,Long>>maps = collector.getMaps();
		
		byte []buffer =  new byte[2048];
		// Skips the entries consumed by an earlier call, so the import can resume after a
		// time-budget stop.
		for (int i=0; i < collector.getPosition(); i++)
			zis.getNextEntry();
		ZipEntry entry = zis.getNextEntry();
		final Map<String, DataHandler> handlers = createHandlers();
		while (entry != null){
			// The position counts every entry read, skipped ones included, and is advanced before
			// handling, so a resumed call starts after this entry.
			collector.setPosition(collector.getPosition() + 1L);
			if (entry.isDirectory()) {
				entry = zis.getNextEntry();
				continue;
			}
			
			String fullName = entry.getName();
			if (fullName.equals(README_TXT)) {
				entry = zis.getNextEntry();
				continue;
			}
			
			if (fullName.indexOf("/") < 0) {
				entry = zis.getNextEntry();
				continue;
			}
			// The first path segment names the handler, e.g. an entry "X/1.xml" goes to the
			// handler keyed "X".
			String dir = fullName.substring(0, fullName.indexOf("/"));
			DataHandler handler = handlers.get(dir);
			if (handler == null) {
				entry = zis.getNextEntry();
				continue;
			}
			
			ByteArrayOutputStream bis = new ByteArrayOutputStream();
			
			int count = 0;
			// The whole entry is read into memory with the reused 2048-byte buffer, then decoded
			// as UTF-8.
			while ((count = zis.read(buffer)) > 0)
				bis.write(buffer, 0, count);
			String xml = bis.toString("UTF-8");
			
			handler.importData(xml,siteTableId,maps);
			entry = zis.getNextEntry();
		}

		AppContext appContext = ConfigFactory.getInstance().getAppContext();
		SiteRepository siteDao = appContext.getSiteDao();
		
		// Each value of the id map stored under the HTTP request key is passed to
		// touchSitesByHttpRequest; an absent or empty map means no call.
		Map<Long,Long>syncMaps = maps.get(HttpRequestSync.CLASS_NAME);
		if(syncMaps!=null && !syncMaps.isEmpty()){
			Collection<Long> updateSiteTableIds = syncMaps.values();
			
			for(Long id:updateSiteTableIds){
				siteDao.touchSitesByHttpRequest(id);
			}
		}
	}

	/**
	 * 生成数据处理的控制表
	 */
	public Map<String, Integer> newNameCounts() {
		// Each chosen name starts at 0; a repeated name collapses into one entry.
		Map<String, Integer> result = new HashMap<String, Integer>();
		for (String key : this.handlerNames)
			result.put(key, 0);

		return result;
	}

	private static final String README_TXT = "readme.txt";
}
