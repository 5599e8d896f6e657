/*
 * Manages stored plugin configuration records through the DAOs, cache manager and plugin state
 * reached from the shared AppContext. Creating a record copies type, main class, file name, libs,
 * sort index and label from the parent plugin record, then hands off to savePluginConfig, which
 * stamps the dates and persists. The read paths open a session from SpiderSessionProvider and add
 * the "serializedField" fetch group so properties and pluginLibs load. They detach copies and
 * close the session in finally. Updates and deletes evict the id from the cache, and updates also
 * clear plugin state picked by type; findPlugin turns a detached record into a FetchRequest.
 */
package app.crawler;

import com.evsaro.common.datastore.Text;
import com.evsaro.crawler.model.Crawler_PluginConfigTable;
import com.evsaro.crawler.model.Crawler_PluginTable;

import java.io.IOException;
import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jdo.FetchGroup;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;

public final class PluginConfigServiceImpl implements PluginConfigService {
	
	private AppContext appContext;
	
	public PluginConfigServiceImpl(AppContext appContext) {
		 this.appContext = appContext;
	}
	
	@Override
	public boolean isNameDuplicated(Long id,String name){
		 // The name is bound as the JDOQL parameter nameParam, so its text is never spliced into
		 // the query.
		 String query = "select from "+Crawler_PluginConfigTable.class.getName()+" where name == nameParam parameters String nameParam";
		 List<Crawler_PluginConfigTable> pluginConfigTables = appContext.getDao().findByQueryWithParams(query,name);
		 
		 if(pluginConfigTables == null || pluginConfigTables.isEmpty()){
			 return false;
		 }
		
		 // A null id means the caller has no stored record yet, so any match is a clash; otherwise
		 // only matches with another id count, e.g. rows with ids 5 and 7 and id 5 give true, a
		 // single row with id 5 gives false.
		 if(id == null){
			 return true;
		 }
		 
		 for(Crawler_PluginConfigTable pluginConfigTable : pluginConfigTables){
			 if(!pluginConfigTable.getId().equals(id)){
				 return true;
			 }
		 }
		 
		return false;
	}
	
	@Override
	public Long createPluginConfig(PluginCreateRequest pluginCreateRequest) {
		Long pluginId = pluginCreateRequest.getPluginId(); 
		
		// The plugin record must exist; it supplies the type, main class, file, libs, sort index
		// and label that are copied onto the new setting.
		Crawler_PluginTable crawler_PluginTable = appContext.getPluginDao().findPluginTable(pluginId);

		 if(crawler_PluginTable == null){
			 throw new EntityNotFoundException("Plugin not found,  id("+pluginId+")");
		 }
		 
		 String type = crawler_PluginTable.getType();
		 String mainclass = crawler_PluginTable.getMainclass();
		 
		 Text text = null;
		 
		 // A null or empty text leaves text null, so no Text wrapper is stored for blank input.
		 if(pluginCreateRequest.getText() != null && !"".equals(pluginCreateRequest.getText())){
			  text = new Text(pluginCreateRequest.getText());
		 }
		 
		 Date date = new Date();
		 Crawler_PluginConfigTable crawler_PluginConfigTable = new Crawler_PluginConfigTable(pluginCreateRequest.getName(),pluginCreateRequest.getPluginUrl(),pluginCreateRequest.getProperties(),type,mainclass,text,date,date);
		 crawler_PluginConfigTable.setSiteId(pluginCreateRequest.getSiteId());
		 crawler_PluginConfigTable.setPluginId(pluginId);
		 crawler_PluginConfigTable.setFilename(crawler_PluginTable.getFilename());
		 crawler_PluginConfigTable.setPluginLibs(crawler_PluginTable.getLibs());
		 crawler_PluginConfigTable.setSortIndex(crawler_PluginTable.getSortIndex());
		 crawler_PluginConfigTable.setLabel(crawler_PluginTable.getLabel());
		 crawler_PluginConfigTable.setType(type);
		 
		 return savePluginConfig(crawler_PluginConfigTable);
	}
	
	@Override
	public Long savePluginConfig(Crawler_PluginConfigTable pluginConfig) {
		 // Both dates are set to one instant on every call, so after this call the update date
		 // equals the create date.
		 pluginConfig.setCreateDate(new Date());
		 pluginConfig.setUpdateDate(pluginConfig.getCreateDate());
		
		 appContext.getDao().saveOrUpdate(pluginConfig);
		 
		 return pluginConfig.getId();
	}

	@Override
	public boolean deletePluginConfig(Long id) {
		 appContext.getDao().deleteById(Crawler_PluginConfigTable.class, id);
		 
		 // Evicting after the delete stops the cache from serving the removed setting; the method
		 // reports true whatever the DAO did.
		 appContext.getCacheManager().evict(id);
		 
		 return true;
	}

	@Override
	public Long updatePluginConfig(Crawler_PluginConfigTable pluginConfig) {
		PersistenceDao dataAccess = appContext.getDao();
		
		// Only name, plugin URL and properties are copied from the argument onto the stored
		// record; any other field the caller changed is ignored.
		Crawler_PluginConfigTable findObj = dataAccess.findById(Crawler_PluginConfigTable.class, pluginConfig.getId());
		
		if(findObj != null){
			findObj.setUpdateDate(new Date());
			findObj.setName(pluginConfig.getName());
			findObj.setPluginUrl(pluginConfig.getPluginUrl());
			findObj.setProperties(pluginConfig.getProperties());
			
			// pluginConfig is rebound to the updated stored record, so the id and type read below
			// come from storage, not from the caller's object.
			pluginConfig = dataAccess.update(findObj);
			
			//清除插件配置缓存
			appContext.getCacheManager().evict(pluginConfig.getId());
			
			// The type code picks which runtime state is dropped: "2" the handler, "1" libraries
			// and files, "3" handler data and site data; any other type only loses its cache
			// entry.
			if("2".equals(pluginConfig.getType())){
				appContext.getPluginState().removeHandler(pluginConfig.getId());
			} else if("1".equals(pluginConfig.getType())){
				appContext.getPluginState().removeLibraries(pluginConfig.getId());
				appContext.getPluginState().removeFiles(pluginConfig.getId());
			} else if("3".equals(pluginConfig.getType())){
				appContext.getPluginState().removeHandlerData(pluginConfig.getId());
				appContext.removeSiteData(pluginConfig.getId());
			}
			
			return pluginConfig.getId();
        }

        throw new EntityNotFoundException("Object with id \""
                + pluginConfig.getId() + "\" not found ! ");
	}

	@Override
	public List<Crawler_PluginConfigTable> listPluginConfigs() {
		 // Newest records come first.
		 String query = "select from "+Crawler_PluginConfigTable.class.getName()+" order by createDate desc";
		 
		 List<Crawler_PluginConfigTable> result = null;
		 
		 PersistenceDao dataAccess = appContext.getDao();
		 
		 PersistenceSession spiderSession = SpiderSessionProvider.getInstance().getSession(dataAccess.getPersistenceManagerFactory());
		 
		 PersistenceManager pm = spiderSession.getPersistenceManager();
		 
		 try {
			 // The fetch group names the properties and pluginLibs fields, and adding it to this
			 // manager's fetch plan makes them load and survive detaching.
			 FetchGroup fetchGroup = pm.getFetchGroup(Crawler_PluginConfigTable.class, "serializedField");
			 fetchGroup.addMember("properties").addMember("pluginLibs");
			 
			 pm.getFetchPlan().addGroup("serializedField");
			 result = dataAccess.doFindByQuery(pm, query);

			 if (result != null && !result.isEmpty()) {
				 // Detached copies stay readable after the session closes in finally; a null or
				 // empty result is returned as it came.
				 result = (List)pm.detachCopyAll(result);
		     }
		 } finally {
			 spiderSession.close();
		 }
		 
		return result;
	}

	@Override
	public Crawler_PluginConfigTable getPluginConfig(Long id) {
		Crawler_PluginConfigTable crawler_PluginConfigTable = null;
		
		PersistenceDao dataAccess = appContext.getDao();
		
		PersistenceSession spiderSession = SpiderSessionProvider.getInstance().getSession(dataAccess.getPersistenceManagerFactory());
		
		PersistenceManager pm = spiderSession.getPersistenceManager();
	
		try {
			FetchGroup fetchGroup = pm.getFetchGroup(Crawler_PluginConfigTable.class, "serializedField");
			fetchGroup.addMember("properties").addMember("pluginLibs");
			
			pm.getFetchPlan().addGroup("serializedField");
			
			// A null result skips detaching and the method returns null.
			crawler_PluginConfigTable = dataAccess.findByIdQuietly(pm, Crawler_PluginConfigTable.class, id);
	        
	        if (crawler_PluginConfigTable != null){
	        		crawler_PluginConfigTable = pm.detachCopy(crawler_PluginConfigTable);
	        }
		}finally{
			spiderSession.close();
		}
        
		return crawler_PluginConfigTable;
	}

	@Override
	public Long deletePluginConfigsBySite(Long siteId, Long newSiteId) {
		// A blank record carrying only newSiteId is the template handed to updateSiteId together
		// with the old siteId; the old siteId is returned.
		Crawler_PluginConfigTable crawler_PluginConfigTable = new Crawler_PluginConfigTable();
		crawler_PluginConfigTable.setSiteId(newSiteId);
		appContext.getDao().updateSiteId(Crawler_PluginConfigTable.class, siteId, crawler_PluginConfigTable);
		return siteId;
	}

	@Override
	public Crawler_PluginConfigTable findPluginConfig(Long siteId,String label,String type) {
		PersistenceDao dataAccess = appContext.getDao();
		
		// Type and label are bound as parameters, but siteId is spliced in as text, and null needs
		// the "== null" form, e.g. siteId 12 gives "type == typeParam & label == labelParam &
		// siteId==12".
		String filter = "type == typeParam & label == labelParam";
		
		if(siteId == null){
			filter += " & siteId == null";
		}else{
			filter += " & siteId=="+siteId;
		}
		
		PersistenceSession spiderSession = SpiderSessionProvider.getInstance().getSession(dataAccess.getPersistenceManagerFactory());
		
		PersistenceManager pm = spiderSession.getPersistenceManager();
		
		try {
			FetchGroup fetchGroup = pm.getFetchGroup(Crawler_PluginConfigTable.class, "serializedField");
			fetchGroup.addMember("properties").addMember("pluginLibs");
			
			pm.getFetchPlan().addGroup("serializedField");
			
			Query jdoQuery = pm.newQuery(Crawler_PluginConfigTable.class, filter);
			jdoQuery.declareParameters("String typeParam, String labelParam");
			// Sorting by sortIndex and taking range 0 to 1 yields at most one record, the lowest
			// sortIndex.
			jdoQuery.setOrdering("sortIndex asc");
			jdoQuery.setRange(0, 1);
			
			List<Crawler_PluginConfigTable> pluginConfigs = (List) jdoQuery.execute(type, label);
			
			if(pluginConfigs != null && !pluginConfigs.isEmpty()){
				// The copy is detached before the finally block closes the session, which still
				// runs after this return.
				return pm.detachCopy(pluginConfigs.get(0));
			}
		} finally {
			spiderSession.close();
		}
		
		return null;
	}

	@Override
	public Crawler_PluginTable findPluginTable(Long pluginId) {
		return appContext.getDao().findById(Crawler_PluginTable.class, pluginId);
	}

	/** The default plugin setting of the site (of no site when siteId is null): the first in sort order. */
	@Override
	public Long findPluginId(Long siteId) {
		// siteId is concatenated into the query, so null yields "siteId==null"; the range keeps
		// only the lowest sortIndex.
		List<Crawler_PluginConfigTable> configs = appContext.getDao().findByQueryRange("select from "
				+ Crawler_PluginConfigTable.class.getName() + " where siteId==" + siteId + " order by sortIndex asc", 0, 1);
		return configs == null ? null : configs.get(0).getId();
	}

	/** The setting's properties ("name=value" lines) are the plugin's params; its libs (comma-separated) its jars. */
	@Override
	public FetchRequest findPlugin(Long id) {
		// getPluginConfig is reused because it loads the properties and pluginLibs fields that are
		// read below.
		Crawler_PluginConfigTable config = getPluginConfig(id);
		if (config == null) {
			return null;
		}
		Properties properties = new Properties();
		try {
			// Null properties are read as empty text, giving an empty params map.
			properties.load(new StringReader(config.getProperties() == null ? "" : config.getProperties()));
		} catch (IOException e) {
			throw new DataException(e);
		}
		Map<String, String> params = new HashMap<String, String>();
		// Each "name=value" line becomes one map entry, e.g. "depth=2" and "lang=en" give
		// {depth=2, lang=en}.
		for (String name : properties.stringPropertyNames()) {
			params.put(name, properties.getProperty(name));
		}
		String libs = config.getPluginLibs();
		// Libs "a.jar,b.jar" become the array [a.jar, b.jar]; null or empty libs pass null.
		return new FetchRequest(config.getId(), config.getMainclass(), params, config.getPluginUrl(),
				libs == null || libs.isEmpty() ? null : libs.split(","));
	}

}
