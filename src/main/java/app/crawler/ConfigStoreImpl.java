/*
 * Stores name/value configuration rows for one project through the host's DAO and copies each
 * write into the host's in-memory system config properties. Every query filters on the project
 * given at construction, and every write stamps that project on the row. putConfig finds the
 * newest row with the name (highest id) and sets its value inside a session, or falls back to
 * insertConfig when no row exists. getConfig and getAllConfigs read the same way and close their
 * session in a finally block. removeConfig deletes the rows before dropping the in-memory
 * property.
 */
package app.crawler;

import com.evsaro.common.datastore.Text;
import com.evsaro.common.jdo.model.SystemConfigTable;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jdo.PersistenceManager;

public class ConfigStoreImpl implements ConfigStore {

	private ScheduleHost context;
	private String project;
	
	public ConfigStoreImpl(ScheduleHost context, String project) {
		this.context = context;
		this.project = project;
	}
	
	@Override
	public void insertConfig(SystemConfigTable config) {
		// Any id the caller set is overwritten with a fresh one, and the create and update dates
		// share one Date, so a new row shows no later update.
		config.setId(IdGenerator.nextId());
		config.setCreateDate(new Date());
		config.setUpdateDate(config.getCreateDate());
		config.setProject(project);
		context.getDao().saveOrUpdate(config);
		// The property is set only after the save, and the config's value Text must be non-null
		// because its inner value is read here.
		context.getSystemConfig().setProperty(config.getName(), config.getValue().getValue());
	}
	
	@Override
	public void updateConfig(SystemConfigTable config) {
		config.setProject(project);
		config.setUpdateDate(new Date());
		// The row is matched by config.primaryKey(), so the caller must pass an entity that
		// already has its key.
		context.getDao().updateById(SystemConfigTable.class, config.primaryKey(), config);
		context.getSystemConfig().setProperty(config.getName(), config.getValue().getValue());
	}
	
	@Override
	public void putConfigs(Map<String, String> configs) {
		// Each entry goes through putConfig, so each one opens its own session and runs its own
		// query.
		Iterator<String> iter = configs.keySet().iterator();
		while (iter.hasNext()) {
			String name = iter.next();
			putConfig(name, configs.get(name));
		}
	}

	@Override
	public void putConfig(String name, String value) {
		boolean update = false;
		StringBuilder sb = new StringBuilder();
		sb.append("select from ").append(SystemConfigTable.class.getName());
		sb.append(" where name==:name");
		// The project is written into the query text while the name is bound as the :name
		// parameter at the lookup below.
		sb.append(" & ").append("project=='").append(project).append("'");
		// Together with the 0..1 range below, this ordering picks the row with the highest id when
		// several share a name.
		sb.append(" order by id desc");

		PersistenceSession session = SpiderSessionProvider.getInstance().getSession(
				context.getDao().getPersistenceManagerFactory());
		PersistenceManager pm = session.getManager();
		try {
			List<?> configs = context.getDao().doFindByQueryRangeWithParams(pm, sb.toString(), 0, 1, name);
			if (configs != null && !configs.isEmpty()) {
				SystemConfigTable table = (SystemConfigTable) configs.get(0);
				// The change is made on the object loaded through pm before the session closes.
				table.setValue(new Text(value));
				table.setUpdateDate(new Date());
				update = true;
			}
		} finally {
			session.close();
		}

		// insertConfig fills in the id, dates and project and also sets the property, so the
		// property line below repeats it on this path.
		if (!update) {
			SystemConfigTable table = new SystemConfigTable();
			table.setValue(new Text(value));
			table.setName(name);
			insertConfig(table);
		}
		// The property is set on both paths, so memory holds the new value whether the row was
		// updated or inserted.
		context.getSystemConfig().setProperty(name, value);
	}

	@Override
	public void removeConfig(String name) {
		StringBuilder sb = new StringBuilder();
		sb.append("select from ").append(SystemConfigTable.class.getName());
		sb.append(" where name=='").append(name).append("'");
		sb.append(" & ").append("project=='").append(project).append("'");
		// Deletes every row with this name in the project, not only the newest one.
		context.getDao().deleteByQuery(sb.toString());
		context.getSystemConfig().removeProperty(name);
	}

	@Override
	public String getConfig(String name) {
		StringBuilder sb = new StringBuilder();
		sb.append("select from ").append(SystemConfigTable.class.getName());
		sb.append(" where name=='").append(name).append("'");
		sb.append(" & ").append("project=='").append(project).append("'");
		sb.append(" order by id desc");
		String val = null;

		PersistenceSession session = SpiderSessionProvider.getInstance().getSession(
				context.getDao().getPersistenceManagerFactory());
		PersistenceManager pm = session.getManager();
		try {
			List<?> configs = context.getDao().doFindByQuery(pm, sb.toString());
			if (configs != null && !configs.isEmpty()) {
				SystemConfigTable table = (SystemConfigTable) configs.get(0);
				// The value is trimmed and null is returned when no row matches; for example, a
				// stored " 30 " comes back as "30".
				val = table.getValue().getValue().trim();
			}
		} finally {
			session.close();
		}
		return val;
	}
	
	@Override
	public Map<String, String> getAllConfigs() {
		StringBuilder sb = new StringBuilder();
		sb.append("select from ").append(SystemConfigTable.class.getName());
		sb.append(" where project=='").append(project).append("'");
		sb.append(" order by id desc");
		Map<String, String> map = null;

		PersistenceSession session = SpiderSessionProvider.getInstance().getSession(
				context.getDao().getPersistenceManagerFactory());
		PersistenceManager pm = session.getManager();
		try {
			List<?> configs = context.getDao().doFindByQuery(pm, sb.toString());
			if (configs != null && !configs.isEmpty()) {
				// When the project has no rows the method returns null, not an empty map.
				map = new HashMap<String, String>();
				
				Iterator<?> iterator = configs.iterator();
				while (iterator.hasNext()) {
					SystemConfigTable config = (SystemConfigTable) iterator.next();
					// Rows arrive with the highest id first, so when a name repeats, later puts
					// overwrite earlier ones and the map keeps the value from the lowest id,
					// unlike getConfig.
					map.put(config.getName(), config.getValue().getValue());
				}
			}
		} finally {
			session.close();
		}
		return map;
	}
	
}
