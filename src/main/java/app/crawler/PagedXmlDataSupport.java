/*
 * Writes persisted entities into zip entries as XML and reads such XML back into objects.
 * exportPages fetches up to 2000 rows starting at the offset saved in a checkpoint map under
 * getKey(). It writes them in slices and advances that offset after each entry, so an interrupted
 * export can resume. Subclasses supply the id queries and the key. getCachedId and putCachedId
 * keep an old-to-new id map per class name for callers that re-create records.
 */
package app.crawler;

import com.evsaro.common.datastore.Text;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;

import javax.jdo.PersistenceManager;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.ConvertUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public abstract class PagedXmlDataSupport implements Serializable {

	protected AppContext context;

	public PagedXmlDataSupport() {
		this.context = ConfigFactory.getInstance().getAppContext();
	}

	/**
	 * The XML is written as UTF-8, and the entry is closed and the stream flushed before
	 * returning.
	 */
	public static void writeZipEntry(ZipWriter out, String fname, String xml) throws IOException {
		ZipEntry ze = new ZipEntry(fname);
		out.putNextEntry(ze);
		byte[] data = xml.getBytes("UTF-8");
		out.write(data);
		out.closeEntry();
		out.flush();
	}

	@SuppressWarnings("rawtypes")
	protected <T> List<T> parseXmlList(String xml) {
		List list = new ArrayList();
		try {
			Document doc = DocumentHelper.parseText(xml);

			Element root = doc.getRootElement();

			Gson gson = new Gson();

			for (Iterator ir = root.elementIterator(); ir.hasNext();) {
				Element head = (Element) ir.next();

				String className = head.getName();

				Object obj = Class.forName(className).newInstance();

				// ConvertUtils registration is process-wide, so these converters also apply to
				// other BeanUtils conversions.
				ConvertUtils.register(new DateConverter(), Date.class);
				ConvertUtils.register(new TextConverter(), Text.class);

				for (Iterator ir2 = head.elementIterator(); ir2.hasNext();) {
					Element e = (Element) ir2.next();
					String eValue = e.getStringValue();
					if (eValue == null) {
						continue;
					}
					String eKey = e.getName();

					String eType = e.attributeValue("type");

					if (eType != null) {
						// An element with a type attribute other than isArray or isMap is skipped.
						if (("isArray").equals(eType) || ("isMap").equals(eType)) {
							String methodName = "get" + eKey.substring(0, 1).toUpperCase() + eKey.substring(1);

							// getDeclaredMethod finds only getters declared on the class itself,
							// not inherited ones, and its return type decides the JSON target
							// type.
							Method m = obj.getClass().getDeclaredMethod(methodName);

							Class<?> returnClazz = m.getReturnType();

							Object o = JsonUtil.parseValue(gson, eValue, returnClazz);
							BeanUtils.setProperty(obj, eKey, o);
						}
					} else {
						BeanUtils.setProperty(obj, eKey, eValue);
					}
				}
				list.add(obj);
			}
			return list;
		} catch (Exception ex) {
			throw new DataException(ex);
		}
	}

	/**
	 * Each getter declared on the object's class becomes a child element. The field name comes
	 * from the getter name with the first letter lower-cased, so getSiteId gives siteId. Null
	 * values are left out, so parseXmlList leaves those properties at their defaults.
	 */
	protected String toXml(List<?> list, Map<String, ?> ignoredMap) {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("data");

		for (Object obj : list) {
			Class clazz = obj.getClass();
			Element head = root.addElement(clazz.getName());

			Method[] methods = clazz.getDeclaredMethods();
			Object o = null;
			for (Method method : methods) {
				if (method.getName().startsWith("get")) {
					try {
						// A getter that throws is logged and its field is left out.
						o = method.invoke(obj);
					} catch (Exception ex) {
						o = null;
						ErrorLogger.logError(ex);
					}
					String fieldName = method.getName().substring(3);
					fieldName = fieldName.substring(0, 1).toLowerCase() + fieldName.substring(1);
					// An ignoredMap entry replaces the real value; mapping a field to null drops
					// it from the output.
					if (ignoredMap != null && ignoredMap.containsKey(fieldName)) {
						o = ignoredMap.get(fieldName);
					}

					if (o != null) {
						if (method.getReturnType().isArray()) {
							String json = JsonUtil.toJson(o);
							Element e = head.addElement(fieldName);
							e.addAttribute("type", "isArray").addText(json);
						} else if (o instanceof Map) {
							String json = JsonUtil.toJson(o);
							Element e = head.addElement(fieldName);
							e.addAttribute("type", "isMap").addText(json);
						} else {
							// A Date is written as epoch milliseconds, and a Text is written only
							// when its value is non-null.
							if (o instanceof Date) {
								Date dt = (Date) o;
								head.addElement(fieldName).addText(String.valueOf(dt.getTime()));
							} else if (o instanceof Text) {
								Text text = (Text) o;
								if (text.getValue() != null) {
									head.addElement(fieldName).addText(text.getValue());
								}
							} else {
								head.addElement(fieldName).addText(o.toString());
							}
						}
					}
				}
			}
		}
		return doc.asXML();
	}

	public void throwIfCancelled() throws TimeBudgetExceededException {
		if (this.context.isCancelled()) {
			throw new TimeBudgetExceededException();
		}
	}

	public abstract String buildIdQuery(Long entryId);

	public abstract String buildIdsQuery(Long[] entryIds);

	public abstract String getKey();

	@SuppressWarnings("rawtypes")
	protected List<?> queryPage(PersistenceDao da, PersistenceManager pm, Long[] entryIds, Map<String, Integer> checkpointMap) {
		List list = null;
		Integer fromIndex = checkpointMap.get(getKey());
		if (entryIds == null) {
			list = da.doFindByQueryRange(pm, buildIdQuery(null), fromIndex, fromIndex + 2000);
		} else {
			int length = entryIds.length;
			if (length > 1) {
				list = da.doFindByQueryWithListRange(pm, buildIdsQuery(entryIds), Arrays.asList(entryIds), fromIndex, fromIndex + 2000);
			} else if (length == 1) {
				list = da.doFindByQueryRange(pm, buildIdQuery(entryIds[0]), fromIndex, fromIndex + 2000);
			}
		}
		return list;
	}

	protected void exportData(ZipWriter zipOut, Long[] entryIds, Map<String, Integer> checkpointMap) throws IOException, TimeBudgetExceededException {
		exportPages(zipOut, entryIds, checkpointMap, null);
	}

	@SuppressWarnings("rawtypes")
	protected void exportPages(ZipWriter zipOut, Long[] entryIds, Map<String, Integer> checkpointMap, Map<String, ?> ignoredMap) throws IOException, TimeBudgetExceededException {
		PersistenceDao da = this.context.getDao();
		PersistenceSession session = SpiderSessionProvider.getInstance().getSession(da.getPersistenceManagerFactory());
		PersistenceManager pm = session.getManager();
		try {
			List list = queryPage(da, pm, entryIds, checkpointMap);

			String key = getKey();
			// Removing the key marks this kind of data as fully exported.
			if ((list == null) || (list.isEmpty())) {
				checkpointMap.remove(key);
				return;
			}

			int size = list.size();
			// start is the absolute offset of the first fetched row. Entry names and checkpoints
			// add the slice indexes to it, so from a checkpoint of 4000 the first entry is
			// index_4000.
			int start = checkpointMap.get(key);

			Pager pager = new Pager(size, 1, 20);

			int pc = pager.getPageCount();
			for (int p = 1; p <= pc; p++) {
				pager.setPage(p);

				List subList = list.subList(pager.getFromIndex(), pager.getToIndex());
				if ((subList == null) || (subList.isEmpty())) {
					return;
				}
				writeIndexEntry(zipOut, subList, start + pager.getFromIndex(), ignoredMap);

				// The checkpoint is saved before the cancellation check, so a cancel never loses
				// an entry already written.
				checkpointMap.put(key, Integer.valueOf(start + pager.getToIndex()));

				throwIfCancelled();
			}

		} finally {
			// The session is closed even when cancellation or an IO error interrupts the loop.
			session.close();
		}

		throwIfCancelled();
	}

	protected void writeIndexEntry(ZipWriter zipOut, List<?> list, int page, Map<String, ?> ignoredMap) throws IOException {
		String fname = getKey() + "/" + "index_" + page + ".xml";
		ZipEntry ze = new ZipEntry(fname);
		zipOut.putNextEntry(ze);
		byte[] data = toXml(list, ignoredMap).getBytes("UTF-8");
		zipOut.write(data);
		zipOut.closeEntry();
		zipOut.flush();
	}

	/**
	 * Returns null when the map is null, the class has no entry, the key is null, or the old id
	 * was never mapped.
	 */
	protected Long getCachedId(String className, Map<String, Map<Long, Long>> map, Long key) {
		if (map != null) {
			if (map.containsKey(className)) {
				if (key == null) {
					return null;
				}
				return map.get(className).get(key);
			}
		}
		return null;
	}

	/**
	 * Creates the class's sub-map when it is absent or null; a null map makes this a no-op.
	 */
	protected void putCachedId(Map<String, Map<Long, Long>> map, String className, Long oldId, Long newId) {
		if (map == null) {
			return;
		}
		Map<Long, Long> subMap = null;
		if (map.containsKey(className)) {
			subMap = map.get(className);
		}
		if (subMap == null) {
			subMap = new HashMap<Long, Long>();
		}
		subMap.put(oldId, newId);
		map.put(className, subMap);
	}
}
