/*
 * Exports and imports the crawler's system configuration rows as XML through PagedXmlDataSupport.
 * Export runs only when sensitive data is requested, and even then toXml drops the value of each
 * of six listed property names by way of the descriptions map. Import skips the same six names and
 * stores every other property into the ConfigStore, so the two name lists must stay in step.
 */
package app.crawler;

import com.evsaro.common.datastore.Text;
import com.evsaro.common.jdo.model.SystemConfigTable;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public final class SystemConfigHandler extends PagedXmlDataSupport implements DataHandler {
	public static final String systemConfigTableName = SystemConfigTable.class.getName();

	@Override
	public String getKey() {
		return systemConfigTableName;
	}

	@Override
	public String buildIdQuery(Long siteTableId) {
		// Selects every row whose project is CRAWLER; the site id is ignored, and no query is
		// built for an id array.
		return new StringBuilder().append("select from ").append(getKey())
				.append(" where project=='").append("CRAWLER").append("'").toString();
	}

	@Override
	public String buildIdsQuery(Long[] siteTableIds) {
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected String toXml(List<?> dataList, Map<String, ?> descriptions) {
		Document doc = DocumentHelper.createDocument();
		Element dataElm = doc.addElement("data");

		for (Object entity : dataList) {
			Class<?> entityClass = entity.getClass();
			// Each entity becomes an element named by its class, with one child per non-null
			// getter result named after the getter, e.g. getValue gives "value".
			Element entityElm = dataElm.addElement(entityClass.getName());

			String comment = null;
			Method[] methods = entityClass.getDeclaredMethods();
			// getName before getValue, so that a sensitive key is known when its value is read
			Arrays.sort(methods, Comparator.comparing(Method::getName));
			Object keyObj = null;
			for (Method method : methods) {
				if (method.getName().startsWith("get")) {
					Object value = null;
					// A getter that throws is logged and its value stays null, so its column is
					// left out.
					try {
						value = method.invoke(entity);
					} catch (Exception e) {
						ErrorLogger.log(e);
					}

					String columnName = method.getName().substring(3);
					columnName = columnName.substring(0, 1).toLowerCase() + columnName.substring(1);

					// sensitive keys map to null, so their "value" column is left out
					if (descriptions != null) {
						// keyObj is set when any getter returns one of the listed names and stays
						// set for the rest of this entity; a null value never matches because no
						// null key is listed.
						if (descriptions.containsKey(value)) {
							keyObj = value.toString();
						}
						if (keyObj != null && columnName.equals("value")) {
							value = descriptions.get(keyObj);
						}
					}
					if (value != null) {
						// Arrays and maps are stored as JSON with a type attribute, dates as epoch
						// milliseconds, Text as its inner string only when that is non-null, and
						// anything else by toString.
						if (method.getReturnType().isArray()) {
							String dataXml = JsonUtil.toJson(value);
							entityElm.addElement(columnName).addAttribute("type", "isArray").addText(dataXml);
						} else if (value instanceof java.util.Map) {
							String dataXml = JsonUtil.toJson(value);
							entityElm.addElement(columnName).addAttribute("type", "isMap").addText(dataXml);
						} else if (value instanceof java.util.Date) {
							entityElm.addElement(columnName).addText(
									String.valueOf(((java.util.Date) value).getTime()));
						} else if (value instanceof Text) {
							Text textVal = (Text) value;
							if (textVal.getValue() != null)
								entityElm.addElement(columnName).addText(textVal.getValue());
						} else {
							entityElm.addElement(columnName).addText(value.toString());
						}
					}
				}
			}
		}

		return doc.asXML();
	}

	@Override
	public void writeData(ZipWriter zipWriter, Long[] siteTableIds, Map<String, Integer> handlerNames,
			boolean withSensitive) throws IOException, TimeBudgetExceededException {
		// Without sensitive data the key is removed from the shared checkpoint map and no rows are
		// written for this table.
		if (!withSensitive) {
			handlerNames.remove(systemConfigTableName);
			return;
		}
		
		Map<String, String> descriptions = new HashMap<String, String>();
		// Each listed name maps to null, which toXml puts in place of that row's value, so these
		// rows keep their name but lose the value column.
		descriptions.put("system.property.owner", null);
		descriptions.put("system.property.publickey", null);
		descriptions.put("system.property.smtpPassword",null);
		descriptions.put("system.property.id", null);
		descriptions.put("system.property.license", null);
		descriptions.put("system.property.version", null);
		
		exportPages(zipWriter, null, handlerNames, descriptions);
	}
	
	@Override
	public void importData(String xml, Long id, Map<String, Map<Long, Long>> maps) throws TimeBudgetExceededException {
		
		List<SystemConfigTable> configTables = parseXmlList(xml);
		if (configTables == null || configTables.isEmpty())
			return;
		ConfigStore configStore = context.getConfigStore();
		for (SystemConfigTable property : configTables) {
            // The six names whose values are dropped on export are never imported, so local values
            // for them stay unchanged.
            if(property.getName().equals("system.property.owner"))
                continue;
        	
        	if(property.getName().equals("system.property.publickey"))
                continue;
        	
        	if(property.getName().equals("system.property.smtpPassword"))
                continue;
        	
        	if(property.getName().equals("system.property.id"))
                continue;
        	
        	if(property.getName().equals("system.property.license"))
                continue;
        
        	if(property.getName().equals("system.property.version"))
                continue;
        	
            // Rows without a Text value are skipped; otherwise the Text's string is stored under
            // the property name.
            if (property.getValue() != null){
                configStore.putConfig(property.getName(), property.getValue().getValue());
			}
		}

		// Cancellation is checked once after all rows are stored, so it surfaces only after this
		// entry is fully imported.
		throwIfCancelled();
	}
}
