package com.evsaro.crawler.model;

import com.evsaro.common.datastore.PrimaryKeyed;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.PersistenceManager;
import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.Index;
import javax.jdo.annotations.Indices;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;
import javax.jdo.identity.LongIdentity;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable.ObjectIdFieldConsumer;
import javax.jdo.spi.PersistenceCapable.ObjectIdFieldSupplier;
import javax.jdo.spi.StateManager;

/**
 * Application identity with a single Long key, so object ids are LongIdentity instances built from
 * id, as jdoNewObjectIdInstance and jdoCopyKeyFieldsFromObjectId below show.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION)
@Indices({
// Each index names the fields it covers; idx1_pin2Sidebar is composite with pin2Sidebar first, so
// lookups on pin2Sidebar alone or on pin2Sidebar plus createDate can use it, while createDate also
// has its own idx1_createdate.
@Index(name="idx1_urlfetchPluginId", members={"urlfetchPluginId"}),
@Index(name="idx1_urlCheckId", members={"urlCheckId"}),
@Index(name="idx1_httpRequestId", members={"httpRequestId"}),
@Index(name="idx1_name", members={"name"}),
@Index(name="idx1_pin2Sidebar", members={"pin2Sidebar", "createDate"}),
@Index(name="idx1_createdate", members={"createDate"})
})

public class Crawler_SiteTable implements PrimaryKeyed, Serializable, javax.jdo.spi.PersistenceCapable {

	// Fixed serialization version; streams written through writeObject only read back if this
	// value stays the same across class changes.
	private static final long serialVersionUID = -4488893161776351813L;

    // Key assigned by the datastore on insert through the IDENTITY strategy; the no-arg
    // constructor leaves it null, and it is managed field 9.
    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;
	
	// Managed field 23, covered by idx1_name.
	@Persistent
	private String name;
	
	// Stored in a VARCHAR column of up to 3000 characters; managed field 31.
	@Persistent
	@Column(jdbcType = "VARCHAR", length = 3000)
	private String url;

	// Managed field 6, read and written in this class only through jdoGetdesc and jdoSetdesc.
	@Persistent
	private String desc;
	
	// Managed field 22; nullable, and the no-arg constructor leaves it null.
	@Persistent
	private Integer maxSize;
	
	// One-character flag read by isAuto(), which counts only "Y" or "y" as true; managed field 13.
	@Persistent
	@Column(jdbcType = "CHAR", length = 1)
	private String isAuto;
	
	// Flag read by isRepeat() with the same case-insensitive "Y" test; managed field 18.
	@Persistent
	@Column(jdbcType = "CHAR", length = 1)
	private String isRepeat;
	
	//是否定时循环
	@Persistent
	@Column(jdbcType = "CHAR", length = 1)
	private String isLoop;
	
	// Flag read by isMerge(); managed field 15.
	@Persistent
	@Column(jdbcType = "CHAR", length = 1)
	private String isMerge;
	
	// Flag read by isRepeatData(); managed field 19.
	@Persistent
	@Column(jdbcType = "CHAR", length = 1)
	private String isRepeatData;
	
	// Fixed-length CHAR(32) column; managed field 1.
	@Persistent
	@Column(jdbcType = "CHAR", length = 32)
	private String cacheMd5Digest;
	
	// Managed field 7; a nullable Integer with no default.
	@Persistent
	private Integer expiredDaysUrl;
	
	// Flag read by isRealtimeCrawl(); managed field 17.
	@Persistent
	@Column(jdbcType = "CHAR", length = 1)
	private String isRealtimeCrawl;
	
	// Managed field 2; a nullable Integer with no default.
	@Persistent
	private Integer crawlNumLimit;
	
	// Kept as plain text and returned unchanged; this class neither compiles nor checks the
	// pattern. Managed field 33.
	@Persistent
	private String urlCheckRegex;
	
	// Flag read by isNotSaveRepeatData(); managed field 16.
	@Persistent
	@Column(jdbcType = "CHAR", length = 1)
	private String isNotSaveRepeatData;
	
	//插件ID
	@Persistent
	private Long urlfetchPluginId;
	
	// Managed field 8, covered by idx1_httpRequestId.
	@Persistent
	private Long httpRequestId;
	
	//创建时间
	@Persistent
	private Date createDate;
	
	//修改时间
	@Persistent
	private Date updateDate;

	// 生产环境 抓取队列名
	@Persistent
	private String queueName;

	// 部署环境 抓取队列名
	@Persistent
	private String deployQueueName;

	// Managed field 34.
	@Persistent
	private Long urlOriginSiteId;

	// Starts as false for instances from the no-arg constructor, including the prototype
	// registered in the static block; the all-args constructor overwrites it and may store null,
	// which isNewDataInEndPage reads as false. Managed field 24.
	@Persistent
	private Boolean newDataInEndPage = false;

	// 站点级的最大抓取队列长度
	@Persistent
	private Integer maxCrawlQueueLimit;

	// Managed field 30.
	@Persistent
	private Integer updateMode;

	// Managed field 32, covered by idx1_urlCheckId.
	@Persistent
	private Long urlCheckId;

	// Managed field 27.
	@Persistent
	private Integer sessionMode;

	//是否启用JavaScript
	@Persistent
	private Boolean javaScript;

	// Starts as 0 for no-arg instances, but the all-args constructor can replace it with null and
	// getDelay returns that null unchanged. Managed field 4.
	@Persistent
	private Integer delay = 0;
	
	// 是否自动计算抓取频率
	@Persistent
	private Boolean autoInterval;

	// Managed field 10; stored on its own, with no relation to autoInterval, intervalMin or
	// intervalMax checked here.
	@Persistent
	private Integer interval;

	/** 自动抓取频率：最小抓取间隔 */
	@Persistent
	private Integer intervalMin;

	// 自动抓取频率：最大抓取间隔
	@Persistent
	private Integer intervalMax;
	
	//是否固定显示在Sidebar
	@Persistent
	private Boolean pin2Sidebar;
	
	// 跳过的数据行数
	@Persistent
	private Integer skipRows;

	// Used by jdoNewInstance and by the static block's prototype, so it runs during class
	// initialization; fields start at their declared values (newDataInEndPage false, delay 0,
	// every other field null) with jdoFlags 0 and no state manager.
	public Crawler_SiteTable() {
		super();
	}

	// Assigns fields directly rather than through the jdoSet* methods, which gives the same result
	// because a new object has no state manager and its setters would write directly anyway.
	// javaScript, createDate and updateDate are not parameters and stay null, and null arguments
	// overwrite the declared defaults of newDataInEndPage and delay.
	public Crawler_SiteTable(Long id, String name, String url, String desc,
			Integer maxSize, String isAuto, String isRepeat, String isLoop,
			String isMerge, String isRepeatData, String cacheMd5Digest,
			Integer expiredDaysUrl, String isRealtimeCrawl,
			Integer crawlNumLimit, String urlCheckRegex,
			String isNotSaveRepeatData, Long urlfetchPluginId,
			Long httpRequestId, String queueName, String deployQueueName,
			Long urlOriginSiteId, Boolean newDataInEndPage,
			Integer maxCrawlQueueLimit, Integer updateMode, Long urlCheckId,
			Integer sessionMode, Integer delay, Boolean autoInterval, Integer interval, 
			Integer intervalMin, Integer intervalMax, Boolean pin2Sidebar,Integer skipRows) {
		super();
		this.id = id;
		this.name = name;
		this.url = url;
		this.desc = desc;
		this.maxSize = maxSize;
		this.isAuto = isAuto;
		this.isRepeat = isRepeat;
		this.isLoop = isLoop;
		this.isMerge = isMerge;
		this.isRepeatData = isRepeatData;
		this.cacheMd5Digest = cacheMd5Digest;
		this.expiredDaysUrl = expiredDaysUrl;
		this.isRealtimeCrawl = isRealtimeCrawl;
		this.crawlNumLimit = crawlNumLimit;
		this.urlCheckRegex = urlCheckRegex;
		this.isNotSaveRepeatData = isNotSaveRepeatData;
		this.urlfetchPluginId = urlfetchPluginId;
		this.httpRequestId = httpRequestId;
		this.queueName = queueName;
		this.deployQueueName = deployQueueName;
		this.urlOriginSiteId = urlOriginSiteId;
		this.newDataInEndPage = newDataInEndPage;
		this.maxCrawlQueueLimit = maxCrawlQueueLimit;
		this.updateMode = updateMode;
		this.urlCheckId = urlCheckId;
		this.sessionMode = sessionMode;
		this.delay = delay;
		this.autoInterval = autoInterval;
		this.interval = interval;
		this.intervalMax = intervalMax;
		this.intervalMin = intervalMin;
		this.pin2Sidebar = pin2Sidebar;
		this.skipRows = skipRows;
	}
	
	// Null-safe: null and Boolean.FALSE give false, only a true value gives true; the accessor is
	// called twice, so with a state manager attached each call may consult it.
	public boolean isNewDataInEndPage() {
		if (jdoGetnewDataInEndPage(this) != null && jdoGetnewDataInEndPage(this).booleanValue())
			return true;
		return false;
	}

	// Calls equalsIgnoreCase on the literal so a null flag gives false instead of throwing; "Y"
	// and "y" give true, while "N", null or any other text give false.
	public boolean isNotSaveRepeatData() {
		if ("Y".equalsIgnoreCase(jdoGetisNotSaveRepeatData(this)))
			return true;
		return false;
	}

	// Same case-insensitive "Y" test on isRealtimeCrawl; for example "y" gives true and "N" gives
	// false.
	public boolean isRealtimeCrawl() {
		if ("Y".equalsIgnoreCase(jdoGetisRealtimeCrawl(this)))
			return true;
		return false;
	}

	// Same "Y" test on isAuto; the raw stored value stays available through getIsAuto.
	public boolean isAuto() {
		if ("Y".equalsIgnoreCase(jdoGetisAuto(this)))
			return true;
		return false;
	}

	// Same "Y" test on isRepeatData; null gives false.
	public boolean isRepeatData() {
		if ("Y".equalsIgnoreCase(jdoGetisRepeatData(this)))
			return true;
		return false;
	}

	// Same "Y" test on isRepeat; null gives false.
	public boolean isRepeat() {
		if ("Y".equalsIgnoreCase(jdoGetisRepeat(this)))
			return true;
		return false;
	}
	

	// Same "Y" test on isLoop; null gives false.
	public boolean isLoop() {
		if ("Y".equalsIgnoreCase(jdoGetisLoop(this)))
			return true;
		return false;
	}

	// Same "Y" test on isMerge; null gives false.
	public boolean isMerge() {
		if ("Y".equalsIgnoreCase(jdoGetisMerge(this)))
			return true;
		return false;
	}
	
	// Reads the key through jdoGetid, which skips the loaded check the other accessors make.
	public Long getId() {
		return jdoGetid(this);
	}

	// Unlike the other setters, this hands the change to an attached state manager as field 9
	// regardless of jdoFlags.
	public void setId(Long id) {
		jdoSetid(this, id);
	}

	public String getName() {
		return jdoGetname(this);
	}

	// Writes through jdoSetname so an attached state manager sees the change; assigning the field
	// directly would bypass it.
	public void setName(String name) {
		jdoSetname(this, name);
	}

	public String getUrl() {
		return jdoGeturl(this);
	}

	public void setUrl(String url) {
		jdoSeturl(this, url);
	}

	public String getDesc() {
		return jdoGetdesc(this);
	}

	public void setDesc(String desc) {
		jdoSetdesc(this, desc);
	}

	public Integer getMaxSize() {
		return jdoGetmaxSize(this);
	}

	public void setMaxSize(Integer maxSize) {
		jdoSetmaxSize(this, maxSize);
	}

	// Returns the raw flag, possibly null or lowercase, whereas isAuto() folds it into a boolean.
	public String getIsAuto() {
		return jdoGetisAuto(this);
	}

	public void setIsAuto(String isAuto) {
		jdoSetisAuto(this, isAuto);
	}

	public String getIsRepeat() {
		return jdoGetisRepeat(this);
	}

	public void setIsRepeat(String isRepeat) {
		jdoSetisRepeat(this, isRepeat);
	}

	public String getIsRepeatData() {
		return jdoGetisRepeatData(this);
	}

	public void setIsRepeatData(String isRepeatData) {
		jdoSetisRepeatData(this, isRepeatData);
	}

	public String getCacheMd5Digest() {
		return jdoGetcacheMd5Digest(this);
	}

	public void setCacheMd5Digest(String cacheMd5Digest) {
		jdoSetcacheMd5Digest(this, cacheMd5Digest);
	}

	// Returns the raw loop flag; isLoop() gives the boolean reading of the same value.
	public String getIsLoop() {
		return jdoGetisLoop(this);
	}

	public void setIsLoop(String isLoop) {
		jdoSetisLoop(this, isLoop);
	}

	public String getIsMerge() {
		return jdoGetisMerge(this);
	}

	public void setIsMerge(String isMerge) {
		jdoSetisMerge(this, isMerge);
	}

	public String getIsRealtimeCrawl() {
		return jdoGetisRealtimeCrawl(this);
	}

	public void setIsRealtimeCrawl(String isRealtimeCrawl) {
		jdoSetisRealtimeCrawl(this, isRealtimeCrawl);
	}

	public Integer getCrawlNumLimit() {
		return jdoGetcrawlNumLimit(this);
	}

	public void setCrawlNumLimit(Integer crawlNumLimit) {
		jdoSetcrawlNumLimit(this, crawlNumLimit);
	}

	public String getUrlCheckRegex() {
		return jdoGeturlCheckRegex(this);
	}

	public void setUrlCheckRegex(String urlCheckRegex) {
		jdoSeturlCheckRegex(this, urlCheckRegex);
	}

	public String getIsNotSaveRepeatData() {
		return jdoGetisNotSaveRepeatData(this);
	}

	public void setIsNotSaveRepeatData(String isNotSaveRepeatData) {
		jdoSetisNotSaveRepeatData(this, isNotSaveRepeatData);
	}

	public Integer getExpiredDaysUrl() {
		return jdoGetexpiredDaysUrl(this);
	}

	public void setExpiredDaysUrl(Integer expiredDaysUrl) {
		jdoSetexpiredDaysUrl(this, expiredDaysUrl);
	}

	public Long getUrlfetchPluginId() {
		return jdoGeturlfetchPluginId(this);
	}

	public void setUrlfetchPluginId(Long urlfetchPluginId) {
		jdoSeturlfetchPluginId(this, urlfetchPluginId);
	}

	public Long getHttpRequestId() {
		return jdoGethttpRequestId(this);
	}

	public void setHttpRequestId(Long httpRequestId) {
		jdoSethttpRequestId(this, httpRequestId);
	}

	// Null unless set through setCreateDate or loaded by a state manager, since neither
	// constructor takes it.
	public Date getCreateDate() {
		return jdoGetcreateDate(this);
	}

	// Not set by either constructor, so callers supply it; both idx1_createdate and
	// idx1_pin2Sidebar include this field.
	public void setCreateDate(Date createDate) {
		jdoSetcreateDate(this, createDate);
	}

	// Null unless set through setUpdateDate or loaded by a state manager; neither constructor
	// takes it.
	public Date getUpdateDate() {
		return jdoGetupdateDate(this);
	}

	public void setUpdateDate(Date updateDate) {
		jdoSetupdateDate(this, updateDate);
	}

	public String getQueueName() {
		return jdoGetqueueName(this);
	}

	public void setQueueName(String queueName) {
		jdoSetqueueName(this, queueName);
	}

	public String getDeployQueueName() {
		return jdoGetdeployQueueName(this);
	}

	public void setDeployQueueName(String deployQueueName) {
		jdoSetdeployQueueName(this, deployQueueName);
	}

	public Long getUrlOriginSiteId() {
		return jdoGeturlOriginSiteId(this);
	}

	public void setUrlOriginSiteId(Long urlOriginSiteId) {
		jdoSeturlOriginSiteId(this, urlOriginSiteId);
	}

	// Returns the Boolean as stored, possibly null; isNewDataInEndPage gives the null-safe
	// reading.
	public Boolean getNewDataInEndPage() {
		return jdoGetnewDataInEndPage(this);
	}

	public void setNewDataInEndPage(Boolean newDataInEndPage) {
		jdoSetnewDataInEndPage(this, newDataInEndPage);
	}

	public Integer getMaxCrawlQueueLimit() {
		return jdoGetmaxCrawlQueueLimit(this);
	}

	public void setMaxCrawlQueueLimit(Integer maxCrawlQueueLimit) {
		jdoSetmaxCrawlQueueLimit(this, maxCrawlQueueLimit);
	}

	public Integer getUpdateMode() {
		return jdoGetupdateMode(this);
	}

	public void setUpdateMode(Integer updateMode) {
		jdoSetupdateMode(this, updateMode);
	}

	public Long getUrlCheckId() {
		return jdoGeturlCheckId(this);
	}

	public void setUrlCheckId(Long urlCheckId) {
		jdoSeturlCheckId(this, urlCheckId);
	}

	public Integer getSessionMode() {
		return jdoGetsessionMode(this);
	}

	public void setSessionMode(Integer sessionMode) {
		jdoSetsessionMode(this, sessionMode);
	}

	// May be null: the all-args constructor has no parameter for it and the field has no declared
	// default.
	public Boolean getJavaScript() {
		return jdoGetjavaScript(this);
	}

	public void setJavaScript(Boolean javaScript) {
		jdoSetjavaScript(this, javaScript);
	}

	// Gives 0 for no-arg instances until changed, but null if null was stored through the all-args
	// constructor or this setter.
	public Integer getDelay() {
		return jdoGetdelay(this);
	}

	public void setDelay(Integer delay) {
		jdoSetdelay(this, delay);
	}
	
	public Boolean getAutoInterval() {
		return jdoGetautoInterval(this);
	}

	public void setAutoInterval(Boolean autoInterval) {
		jdoSetautoInterval(this, autoInterval);
	}

	public Integer getInterval() {
		return jdoGetinterval(this);
	}

	public void setInterval(Integer interval) {
		jdoSetinterval(this, interval);
	}

	public Integer getIntervalMin() {
		return jdoGetintervalMin(this);
	}

	public void setIntervalMin(Integer intervalMin) {
		jdoSetintervalMin(this, intervalMin);
	}

	public Integer getIntervalMax() {
		return jdoGetintervalMax(this);
	}

	public void setIntervalMax(Integer intervalMax) {
		jdoSetintervalMax(this, intervalMax);
	}

	public Boolean getPin2Sidebar() {
		return jdoGetpin2Sidebar(this);
	}

	public void setPin2Sidebar(Boolean pin2Sidebar) {
		jdoSetpin2Sidebar(this, pin2Sidebar);
	}

	// Turns a null value into 0 and stores it, so a read can change state: with a state manager
	// attached the write goes through setObjectField for field 28. For example, a row whose
	// skipRows is null returns 0 and holds 0 afterwards.
	public Integer getSkipRows() {
		if(jdoGetskipRows(this) == null)
			jdoSetskipRows(this, 0);
		return jdoGetskipRows(this);
	}

	// Accepts null, which the next getSkipRows call replaces with 0.
	public void setSkipRows(Integer skipRows) {
		jdoSetskipRows(this, skipRows);
	}

	// Returns the same key as getId, read without consulting the state manager.
	@Override
	public Object primaryKey() {
		return jdoGetid(this);
	}
	
    protected transient StateManager jdoStateManager;  
    
    // Set to 1 by jdoNewInstance and jdoReplaceStateManager, reset to 0 by jdoSuperClone and
    // otherwise taken from jdoReplaceFlags; getters read fields directly when it is 0 or less,
    // setters only when it is exactly 0.
    protected transient byte jdoFlags;  
    
    // One flag byte per managed field, in the same order as jdoFieldNames; initialized here, above
    // the static block, because static initializers run in textual order and registerClass needs
    // it.
    private static final byte[] jdoFieldFlags = __jdoFieldFlagsInit();  
    
    // Also initialized before the static block that passes it to registerClass.
    private static final Class jdoPersistenceCapableSuperclass = __jdoPersistenceCapableSuperclassInit();  
    
    // This table and the two fields below are assigned in the static block rather than inline.
    private static final Class[] jdoFieldTypes;
    
    private static final String[] jdoFieldNames;
    
    // Set from __jdoGetInheritedFieldCount, which returns 0, so this class's own field numbers
    // start at 0.
    private static final int jdoInheritedFieldCount;

	// registers the field metadata of this class with the JDO implementation helper
	static {
		// Builds the type and name tables, both of which must list the 36 fields in field-number
		// order.
		jdoFieldTypes = __jdoFieldTypesInit();
        jdoFieldNames = __jdoFieldNamesInit();
        jdoInheritedFieldCount = __jdoGetInheritedFieldCount();
        // Registers the metadata and a prototype instance with JDOImplHelper, so the JDO
        // implementation can create instances through the prototype's jdoNewInstance methods; the
        // class is loaded by name through ___jdo$loadClass.
        JDOImplHelper.registerClass(___jdo$loadClass("com.evsaro.crawler.model.Crawler_SiteTable"), jdoFieldNames, jdoFieldTypes, jdoFieldFlags, jdoPersistenceCapableSuperclass, new Crawler_SiteTable());
	}

    // Pattern shared by the jdoGet* accessors: return the field directly when jdoFlags is 0 or
    // less, when no manager is attached, or when the manager reports field 0 loaded, and otherwise
    // ask the manager, passing the current value, and cast the result back. For example, on an
    // instance from jdoNewInstance (flags 1) whose field 0 is not loaded, the value comes from
    // getObjectField.
    private static Boolean jdoGetautoInterval(Crawler_SiteTable crawler_site)
    {  
        if (crawler_site.jdoFlags <= 0 || crawler_site.jdoStateManager == null || crawler_site.jdoStateManager.isLoaded(crawler_site, 0)) return crawler_site.autoInterval;  
        else return (Boolean)crawler_site.jdoStateManager.getObjectField(crawler_site, 0, crawler_site.autoInterval);  
    }
    
    // Pattern shared by the jdoSet* accessors: write directly only when jdoFlags is 0 or no
    // manager is attached; otherwise pass the old and new values to the manager. Setters test
    // flags equal to 0 while getters test 0 or less, so a negative flag lets reads bypass the
    // manager but not writes.
    private static void jdoSetautoInterval(Crawler_SiteTable crawler_site, Boolean newValue)  
    {  
        if (crawler_site.jdoFlags == 0 || crawler_site.jdoStateManager == null)  
        {  
            crawler_site.autoInterval = newValue;  
        }  
        else  
        {  
            crawler_site.jdoStateManager.setObjectField(crawler_site, 0, crawler_site.autoInterval, newValue);
        }  
    }

    // String fields use getStringField and setStringField instead of the object variants, so no
    // cast is needed; field number 1.
    private static String jdoGetcacheMd5Digest(Crawler_SiteTable crawler_site)
    {  
        if (crawler_site.jdoFlags <= 0 || crawler_site.jdoStateManager == null || crawler_site.jdoStateManager.isLoaded(crawler_site, 1)) return crawler_site.cacheMd5Digest;  
        else return crawler_site.jdoStateManager.getStringField(crawler_site, 1, crawler_site.cacheMd5Digest);  
    }
    // Field number 1 must match the getter above and the type table entry, java.lang.String.
    private static void jdoSetcacheMd5Digest(Crawler_SiteTable crawler_site, String newValue)  
    {  
        if (crawler_site.jdoFlags == 0 || crawler_site.jdoStateManager == null) crawler_site.cacheMd5Digest = newValue;  
        else crawler_site.jdoStateManager.setStringField(crawler_site, 1, crawler_site.cacheMd5Digest, newValue);  
    }
    // Field number 2; the Integer cast matches the type table entry at index 2.
    private static Integer jdoGetcrawlNumLimit(Crawler_SiteTable crawler_site) {  
        if (crawler_site.jdoFlags <= 0 || crawler_site.jdoStateManager == null || crawler_site.jdoStateManager.isLoaded(crawler_site, 2)) return crawler_site.crawlNumLimit;  
        else return (Integer)crawler_site.jdoStateManager.getObjectField(crawler_site, 2, crawler_site.crawlNumLimit);
    }  
    
    private static void jdoSetcrawlNumLimit(Crawler_SiteTable crawler_site, Integer newValue) {  
        if (crawler_site.jdoFlags == 0 || crawler_site.jdoStateManager == null) crawler_site.crawlNumLimit = newValue;  
        else crawler_site.jdoStateManager.setObjectField(crawler_site, 2, crawler_site.crawlNumLimit, newValue);  
    }
    
    // Field number 3, typed java.util.Date in the type table.
    private static java.util.Date jdoGetcreateDate(Crawler_SiteTable crawler_site) {  
        if (crawler_site.jdoFlags <= 0 || crawler_site.jdoStateManager == null || crawler_site.jdoStateManager.isLoaded(crawler_site, 3)) return crawler_site.createDate;  
        else return (java.util.Date)crawler_site.jdoStateManager.getObjectField(crawler_site, 3, crawler_site.createDate);
    }  
    
    private static void jdoSetcreateDate(Crawler_SiteTable crawler_site, java.util.Date newValue) {  
        if (crawler_site.jdoFlags == 0 || crawler_site.jdoStateManager == null) crawler_site.createDate = newValue;  
        else crawler_site.jdoStateManager.setObjectField(crawler_site, 3, crawler_site.createDate, newValue);  
    }
    
    // Field number 4; unloaded values come from the manager even though the field has a declared
    // default.
    private static Integer jdoGetdelay(Crawler_SiteTable crawler_site)
    {  
        if (crawler_site.jdoFlags <= 0 || crawler_site.jdoStateManager == null || crawler_site.jdoStateManager.isLoaded(crawler_site, 4)) return crawler_site.delay;  
        else return (Integer)crawler_site.jdoStateManager.getObjectField(crawler_site, 4, crawler_site.delay);  
    }
    private static void jdoSetdelay(Crawler_SiteTable crawler_site, Integer newValue)  
    {  
        if (crawler_site.jdoFlags == 0 || crawler_site.jdoStateManager == null)  
        {  
            crawler_site.delay = newValue;  
        }  
        else  
        {  
            crawler_site.jdoStateManager.setObjectField(crawler_site, 4, crawler_site.delay, newValue);  
        }
    }
    
    // Field number 5, a String field.
    private static String jdoGetdeployQueueName(Crawler_SiteTable crawler_site) {  
        if (crawler_site.jdoFlags <= 0 || crawler_site.jdoStateManager == null || crawler_site.jdoStateManager.isLoaded(crawler_site, 5)) return crawler_site.deployQueueName;  
        else return crawler_site.jdoStateManager.getStringField(crawler_site, 5, crawler_site.deployQueueName);  
    }
    
    private static void jdoSetdeployQueueName(Crawler_SiteTable crawler_site, String newValue) {  
        if (crawler_site.jdoFlags == 0 || crawler_site.jdoStateManager == null) crawler_site.deployQueueName = newValue;  
        else crawler_site.jdoStateManager.setStringField(crawler_site, 5, crawler_site.deployQueueName, newValue);  
    }

    // Field number 6, a String field.
    private static String jdoGetdesc(Crawler_SiteTable crawler_site)
    {  
        if (crawler_site.jdoFlags <= 0 || crawler_site.jdoStateManager == null || crawler_site.jdoStateManager.isLoaded(crawler_site, 6)) return crawler_site.desc;  
        else return crawler_site.jdoStateManager.getStringField(crawler_site, 6, crawler_site.desc);  
    }
    
    private static void jdoSetdesc(Crawler_SiteTable crawler_site, String newValue)  
    {  
        if (crawler_site.jdoFlags == 0 || crawler_site.jdoStateManager == null)  
        {  
            crawler_site.desc = newValue;  
        }  
        else  
        {  
            crawler_site.jdoStateManager.setStringField(crawler_site, 6, crawler_site.desc, newValue);  
        }  
    }
    
    // Field number 7, an Integer field.
    private static Integer jdoGetexpiredDaysUrl(Crawler_SiteTable crawler_site) {  
        if (crawler_site.jdoFlags <= 0 || crawler_site.jdoStateManager == null || crawler_site.jdoStateManager.isLoaded(crawler_site, 7)) return crawler_site.expiredDaysUrl;  
        else return (Integer)crawler_site.jdoStateManager.getObjectField(crawler_site, 7, crawler_site.expiredDaysUrl);
    }  
    
    private static void jdoSetexpiredDaysUrl(Crawler_SiteTable crawler_site, Integer newValue) {  
        if (crawler_site.jdoFlags == 0 || crawler_site.jdoStateManager == null) crawler_site.expiredDaysUrl = newValue;  
        else crawler_site.jdoStateManager.setObjectField(crawler_site, 7, crawler_site.expiredDaysUrl, newValue);  
    }
    
    // Field number 8, a Long field.
    private static Long jdoGethttpRequestId(Crawler_SiteTable crawler_site) {  
        if (crawler_site.jdoFlags <= 0 || crawler_site.jdoStateManager == null || crawler_site.jdoStateManager.isLoaded(crawler_site, 8)) return crawler_site.httpRequestId;  
        else return (Long)crawler_site.jdoStateManager.getObjectField(crawler_site, 8, crawler_site.httpRequestId);
    }  
    
    private static void jdoSethttpRequestId(Crawler_SiteTable crawler_site, Long newValue) {  
        if (crawler_site.jdoFlags == 0 || crawler_site.jdoStateManager == null) crawler_site.httpRequestId = newValue;  
        else crawler_site.jdoStateManager.setObjectField(crawler_site, 8, crawler_site.httpRequestId, newValue);  
    }

    // <primary-key> field: id
    private static Long jdoGetid(Crawler_SiteTable crawler_site) { 
        // Returns the key directly in every state, with no flag or loaded check;
        // jdoNewInstance(sm, oid) fills it before a managed instance is handed out.
        return crawler_site.id;  
    }
    
    // Checks only for a state manager, not jdoFlags: with one attached, every key change goes to
    // setObjectField as field 9.
    private static void jdoSetid(Crawler_SiteTable crawler_site, Long newValue) {  
        if (crawler_site.jdoStateManager == null) { crawler_site.id = newValue; }  
        else crawler_site.jdoStateManager.setObjectField(crawler_site, 9, crawler_site.id, newValue);  
    } 

    // Field number 10, an Integer field.
    private static Integer jdoGetinterval(Crawler_SiteTable crawler_site)
    {  
        if (crawler_site.jdoFlags <= 0 || crawler_site.jdoStateManager == null || crawler_site.jdoStateManager.isLoaded(crawler_site, 10)) return crawler_site.interval;  
        else return (Integer)crawler_site.jdoStateManager.getObjectField(crawler_site, 10, crawler_site.interval);  
    }
    
    private static void jdoSetinterval(Crawler_SiteTable crawler_site, Integer newValue)  
    {  
        if (crawler_site.jdoFlags == 0 || crawler_site.jdoStateManager == null)  
        {  
            crawler_site.interval = newValue;  
        }  
        else  
        {  
            crawler_site.jdoStateManager.setObjectField(crawler_site, 10, crawler_site.interval, newValue);  
        }  
    }
    
    // Field number 11; intervalMax sorts before intervalMin in String order, so their numbers
    // follow the names rather than the declarations.
    private static Integer jdoGetintervalMax(Crawler_SiteTable crawler_site) {  
        if (crawler_site.jdoFlags <= 0 || crawler_site.jdoStateManager == null || crawler_site.jdoStateManager.isLoaded(crawler_site, 11)) return crawler_site.intervalMax;  
        else return (Integer)crawler_site.jdoStateManager.getObjectField(crawler_site, 11, crawler_site.intervalMax);
    }  
    
    private static void jdoSetintervalMax(Crawler_SiteTable crawler_site, Integer newValue) {  
        if (crawler_site.jdoFlags == 0 || crawler_site.jdoStateManager == null) crawler_site.intervalMax = newValue;  
        else crawler_site.jdoStateManager.setObjectField(crawler_site, 11, crawler_site.intervalMax, newValue);  
    }
    // Field number 12, an Integer field.
    private static Integer jdoGetintervalMin(Crawler_SiteTable crawler_site) {  
        if (crawler_site.jdoFlags <= 0 || crawler_site.jdoStateManager == null || crawler_site.jdoStateManager.isLoaded(crawler_site, 12)) return crawler_site.intervalMin;  
        else return (Integer)crawler_site.jdoStateManager.getObjectField(crawler_site, 12, crawler_site.intervalMin);
    }  
    
    private static void jdoSetintervalMin(Crawler_SiteTable crawler_site, Integer newValue) {  
        if (crawler_site.jdoFlags == 0 || crawler_site.jdoStateManager == null) crawler_site.intervalMin = newValue;  
        else crawler_site.jdoStateManager.setObjectField(crawler_site, 12, crawler_site.intervalMin, newValue);  
    }
    
    // Field number 13; read by both getIsAuto and isAuto.
    private static String jdoGetisAuto(Crawler_SiteTable crawler_site) {  
        if (crawler_site.jdoFlags <= 0 || crawler_site.jdoStateManager == null || crawler_site.jdoStateManager.isLoaded(crawler_site, 13)) return crawler_site.isAuto;  
        else return crawler_site.jdoStateManager.getStringField(crawler_site, 13, crawler_site.isAuto);  
    }
    
    private static void jdoSetisAuto(Crawler_SiteTable crawler_site, String newValue) {  
        if (crawler_site.jdoFlags == 0 || crawler_site.jdoStateManager == null) crawler_site.isAuto = newValue;  
        else crawler_site.jdoStateManager.setStringField(crawler_site, 13, crawler_site.isAuto, newValue);  
    }

    // Field number 14; read by both getIsLoop and isLoop.
    private static String jdoGetisLoop(Crawler_SiteTable crawler_site) {
	   	if (crawler_site.jdoFlags <= 0 || crawler_site.jdoStateManager == null || crawler_site.jdoStateManager.isLoaded(crawler_site, 14)) return crawler_site.isLoop;
	       else return crawler_site.jdoStateManager.getStringField(crawler_site, 14, crawler_site.isLoop);
	}
	
	private static void jdoSetisLoop(Crawler_SiteTable crawler_site, String newValue) {
        if (crawler_site.jdoFlags == 0 || crawler_site.jdoStateManager == null) crawler_site.isLoop = newValue;  
        else crawler_site.jdoStateManager.setStringField(crawler_site, 14, crawler_site.isLoop, newValue);  
	}

    // Field number 15, a String field.
    private static String jdoGetisMerge(Crawler_SiteTable crawler_site) {  
        if (crawler_site.jdoFlags <= 0 || crawler_site.jdoStateManager == null || crawler_site.jdoStateManager.isLoaded(crawler_site, 15)) return crawler_site.isMerge;  
        else return crawler_site.jdoStateManager.getStringField(crawler_site, 15, crawler_site.isMerge); 
    }
    
    private static void jdoSetisMerge(Crawler_SiteTable crawler_site, String newValue) {  
        if (crawler_site.jdoFlags == 0 || crawler_site.jdoStateManager == null) crawler_site.isMerge = newValue;  
        else crawler_site.jdoStateManager.setStringField(crawler_site, 15, crawler_site.isMerge, newValue);  
    }
    
    // Field number 16, read by isNotSaveRepeatData.
    private static String jdoGetisNotSaveRepeatData(Crawler_SiteTable crawler_site) {  
        if (crawler_site.jdoFlags <= 0 || crawler_site.jdoStateManager == null || crawler_site.jdoStateManager.isLoaded(crawler_site, 16)) return crawler_site.isNotSaveRepeatData;  
        else return crawler_site.jdoStateManager.getStringField(crawler_site, 16, crawler_site.isNotSaveRepeatData); 
    }
    
    private static void jdoSetisNotSaveRepeatData(Crawler_SiteTable crawler_site, String newValue) {  
        if (crawler_site.jdoFlags == 0 || crawler_site.jdoStateManager == null) crawler_site.isNotSaveRepeatData = newValue;  
        else crawler_site.jdoStateManager.setStringField(crawler_site, 16, crawler_site.isNotSaveRepeatData, newValue);  
    }
    
    // Field number 17, read by isRealtimeCrawl.
    private static String jdoGetisRealtimeCrawl(Crawler_SiteTable crawler_site) {  
        if (crawler_site.jdoFlags <= 0 || crawler_site.jdoStateManager == null || crawler_site.jdoStateManager.isLoaded(crawler_site, 17)) return crawler_site.isRealtimeCrawl;  
        else return crawler_site.jdoStateManager.getStringField(crawler_site, 17, crawler_site.isRealtimeCrawl); 
    }
    
    private static void jdoSetisRealtimeCrawl(Crawler_SiteTable crawler_site, String newValue) {  
        if (crawler_site.jdoFlags == 0 || crawler_site.jdoStateManager == null) crawler_site.isRealtimeCrawl = newValue;  
        else crawler_site.jdoStateManager.setStringField(crawler_site, 17, crawler_site.isRealtimeCrawl, newValue);  
    }
    
    // Field number 18; isRepeat sorts before isRepeatData, giving it the lower number.
    private static String jdoGetisRepeat(Crawler_SiteTable crawler_site) {  
        if (crawler_site.jdoFlags <= 0 || crawler_site.jdoStateManager == null || crawler_site.jdoStateManager.isLoaded(crawler_site, 18)) return crawler_site.isRepeat;  
        else return crawler_site.jdoStateManager.getStringField(crawler_site, 18, crawler_site.isRepeat); 
    }
    
    private static void jdoSetisRepeat(Crawler_SiteTable crawler_site, String newValue) {  
        if (crawler_site.jdoFlags == 0 || crawler_site.jdoStateManager == null) crawler_site.isRepeat = newValue;  
        else crawler_site.jdoStateManager.setStringField(crawler_site, 18, crawler_site.isRepeat, newValue);  
    }
    
    // Field number 19, read by isRepeatData.
    private static String jdoGetisRepeatData(Crawler_SiteTable crawler_site) {  
        if (crawler_site.jdoFlags <= 0 || crawler_site.jdoStateManager == null || crawler_site.jdoStateManager.isLoaded(crawler_site, 19)) return crawler_site.isRepeatData;  
        else return crawler_site.jdoStateManager.getStringField(crawler_site, 19, crawler_site.isRepeatData); 
    }
    
    private static void jdoSetisRepeatData(Crawler_SiteTable crawler_site, String newValue) {  
        if (crawler_site.jdoFlags == 0 || crawler_site.jdoStateManager == null) crawler_site.isRepeatData = newValue;  
        else crawler_site.jdoStateManager.setStringField(crawler_site, 19, crawler_site.isRepeatData, newValue);  
    }
    
    // Field number 20, a Boolean field.
    private static Boolean jdoGetjavaScript(Crawler_SiteTable crawler_site) {  
        if (crawler_site.jdoFlags <= 0 || crawler_site.jdoStateManager == null || crawler_site.jdoStateManager.isLoaded(crawler_site, 20)) return crawler_site.javaScript;  
        else return (Boolean)crawler_site.jdoStateManager.getObjectField(crawler_site, 20, crawler_site.javaScript);
    }  
    
    private static void jdoSetjavaScript(Crawler_SiteTable crawler_site, Boolean newValue) {  
        if (crawler_site.jdoFlags == 0 || crawler_site.jdoStateManager == null) crawler_site.javaScript = newValue;  
        else crawler_site.jdoStateManager.setObjectField(crawler_site, 20, crawler_site.javaScript, newValue);  
    }
    
    // Field number 21, an Integer field.
    private static Integer jdoGetmaxCrawlQueueLimit(Crawler_SiteTable crawler_site) {  
        if (crawler_site.jdoFlags <= 0 || crawler_site.jdoStateManager == null || crawler_site.jdoStateManager.isLoaded(crawler_site, 21)) return crawler_site.maxCrawlQueueLimit;  
        else return (Integer)crawler_site.jdoStateManager.getObjectField(crawler_site, 21, crawler_site.maxCrawlQueueLimit);
    }  
    
    private static void jdoSetmaxCrawlQueueLimit(Crawler_SiteTable crawler_site, Integer newValue) {  
        if (crawler_site.jdoFlags == 0 || crawler_site.jdoStateManager == null) crawler_site.maxCrawlQueueLimit = newValue;  
        else crawler_site.jdoStateManager.setObjectField(crawler_site, 21, crawler_site.maxCrawlQueueLimit, newValue);  
    }
    
    // Field number 22, an Integer field.
    private static Integer jdoGetmaxSize(Crawler_SiteTable crawler_site) {  
        if (crawler_site.jdoFlags <= 0 || crawler_site.jdoStateManager == null || crawler_site.jdoStateManager.isLoaded(crawler_site, 22)) return crawler_site.maxSize;  
        else return (Integer)crawler_site.jdoStateManager.getObjectField(crawler_site, 22, crawler_site.maxSize);
    }  
    
    private static void jdoSetmaxSize(Crawler_SiteTable crawler_site, Integer newValue) {  
        if (crawler_site.jdoFlags == 0 || crawler_site.jdoStateManager == null) crawler_site.maxSize = newValue;  
        else crawler_site.jdoStateManager.setObjectField(crawler_site, 22, crawler_site.maxSize, newValue);  
    }
    
    // Field number 23, a String field.
    private static String jdoGetname(Crawler_SiteTable crawler_site)
    {  
        if (crawler_site.jdoFlags <= 0 || crawler_site.jdoStateManager == null || crawler_site.jdoStateManager.isLoaded(crawler_site, 23)) return crawler_site.name;  
        else return crawler_site.jdoStateManager.getStringField(crawler_site, 23, crawler_site.name);  
    }
    private static void jdoSetname(Crawler_SiteTable crawler_site, String newValue)  
    {  
        if (crawler_site.jdoFlags == 0 || crawler_site.jdoStateManager == null)  
        {  
            crawler_site.name = newValue;  
        }  
        else  
        {  
            crawler_site.jdoStateManager.setStringField(crawler_site, 23, crawler_site.name, newValue);  
        }
    }

    // Field number 24; isNewDataInEndPage calls this twice per check.
    private static Boolean jdoGetnewDataInEndPage(Crawler_SiteTable crawler_site)
    {  
        if (crawler_site.jdoFlags <= 0 || crawler_site.jdoStateManager == null || crawler_site.jdoStateManager.isLoaded(crawler_site, 24)) return crawler_site.newDataInEndPage;  
        else return (Boolean)crawler_site.jdoStateManager.getObjectField(crawler_site, 24, crawler_site.newDataInEndPage);  
    }  
    
    private static void jdoSetnewDataInEndPage(Crawler_SiteTable crawler_site, Boolean newValue)  
    {
        if (crawler_site.jdoFlags == 0 || crawler_site.jdoStateManager == null)  
        {  
            crawler_site.newDataInEndPage = newValue;  
        }  
        else  
        {  
            crawler_site.jdoStateManager.setObjectField(crawler_site, 24, crawler_site.newDataInEndPage, newValue);  
        }  
    }
    
    // Field number 25, a Boolean field.
    private static Boolean jdoGetpin2Sidebar(Crawler_SiteTable crawler_site) {  
        if (crawler_site.jdoFlags <= 0 || crawler_site.jdoStateManager == null || crawler_site.jdoStateManager.isLoaded(crawler_site, 25)) return crawler_site.pin2Sidebar;  
        else return (Boolean)crawler_site.jdoStateManager.getObjectField(crawler_site, 25, crawler_site.pin2Sidebar);
    }

    private static void jdoSetpin2Sidebar(Crawler_SiteTable crawler_site, Boolean newValue) {  
        if (crawler_site.jdoFlags == 0 || crawler_site.jdoStateManager == null) crawler_site.pin2Sidebar = newValue;  
        else crawler_site.jdoStateManager.setObjectField(crawler_site, 25, crawler_site.pin2Sidebar, newValue);  
    }
    
    // Field number 26, a String field.
    private static String jdoGetqueueName(Crawler_SiteTable crawler_site) {  
        if (crawler_site.jdoFlags <= 0 || crawler_site.jdoStateManager == null || crawler_site.jdoStateManager.isLoaded(crawler_site, 26)) return crawler_site.queueName;  
        else return crawler_site.jdoStateManager.getStringField(crawler_site, 26, crawler_site.queueName);  
    }
    
    private static void jdoSetqueueName(Crawler_SiteTable crawler_site, String newValue) {  
        if (crawler_site.jdoFlags == 0 || crawler_site.jdoStateManager == null) crawler_site.queueName = newValue;  
        else crawler_site.jdoStateManager.setStringField(crawler_site, 26, crawler_site.queueName, newValue);  
    }

    // Field number 27, an Integer field.
    private static Integer jdoGetsessionMode(Crawler_SiteTable crawler_site) {  
        if (crawler_site.jdoFlags <= 0 || crawler_site.jdoStateManager == null || crawler_site.jdoStateManager.isLoaded(crawler_site, 27)) return crawler_site.sessionMode;  
        else return (Integer)crawler_site.jdoStateManager.getObjectField(crawler_site, 27, crawler_site.sessionMode);
    }  
    
    private static void jdoSetsessionMode(Crawler_SiteTable crawler_site, Integer newValue) {  
        if (crawler_site.jdoFlags == 0 || crawler_site.jdoStateManager == null) crawler_site.sessionMode = newValue;  
        else crawler_site.jdoStateManager.setObjectField(crawler_site, 27, crawler_site.sessionMode, newValue);  
    }

    // Field number 28; getSkipRows pairs this with jdoSetskipRows to store 0 in place of null.
    private static Integer jdoGetskipRows(Crawler_SiteTable crawler_site) {  
        if (crawler_site.jdoFlags <= 0 || crawler_site.jdoStateManager == null || crawler_site.jdoStateManager.isLoaded(crawler_site, 28)) return crawler_site.skipRows;  
        else return (Integer)crawler_site.jdoStateManager.getObjectField(crawler_site, 28, crawler_site.skipRows);
    }
    
    // Reached from getSkipRows as well as setSkipRows, so a read can produce a setObjectField
    // call.
    private static void jdoSetskipRows(Crawler_SiteTable crawler_site, Integer newValue) {  
        if (crawler_site.jdoFlags == 0 || crawler_site.jdoStateManager == null) crawler_site.skipRows = newValue;  
        else crawler_site.jdoStateManager.setObjectField(crawler_site, 28, crawler_site.skipRows, newValue);  
    }
    
    // Field number 29, typed java.util.Date.
    private static java.util.Date jdoGetupdateDate(Crawler_SiteTable crawler_site) {  
        if (crawler_site.jdoFlags <= 0 || crawler_site.jdoStateManager == null || crawler_site.jdoStateManager.isLoaded(crawler_site, 29)) return crawler_site.updateDate;  
        else return (java.util.Date)crawler_site.jdoStateManager.getObjectField(crawler_site, 29, crawler_site.updateDate);
    }  
    
    private static void jdoSetupdateDate(Crawler_SiteTable crawler_site, java.util.Date newValue) {  
        if (crawler_site.jdoFlags == 0 || crawler_site.jdoStateManager == null) crawler_site.updateDate = newValue;  
        else crawler_site.jdoStateManager.setObjectField(crawler_site, 29, crawler_site.updateDate, newValue);  
    }
    
    // Field number 30, an Integer field.
    private static Integer jdoGetupdateMode(Crawler_SiteTable crawler_site) {  
        if (crawler_site.jdoFlags <= 0 || crawler_site.jdoStateManager == null || crawler_site.jdoStateManager.isLoaded(crawler_site, 30)) return crawler_site.updateMode;  
        else return (Integer)crawler_site.jdoStateManager.getObjectField(crawler_site, 30, crawler_site.updateMode);
    }  
    
    private static void jdoSetupdateMode(Crawler_SiteTable crawler_site, Integer newValue) {  
        if (crawler_site.jdoFlags == 0 || crawler_site.jdoStateManager == null) crawler_site.updateMode = newValue;  
        else crawler_site.jdoStateManager.setObjectField(crawler_site, 30, crawler_site.updateMode, newValue);  
    }
    
	// Field number 31, a String field.
	private static String jdoGeturl(Crawler_SiteTable crawler_site) {  
        if (crawler_site.jdoFlags <= 0 || crawler_site.jdoStateManager == null || crawler_site.jdoStateManager.isLoaded(crawler_site, 31)) return crawler_site.url;  
        else return crawler_site.jdoStateManager.getStringField(crawler_site, 31, crawler_site.url);  
    }

    private static void jdoSeturl(Crawler_SiteTable crawler_site, String newValue) {  
        if (crawler_site.jdoFlags == 0 || crawler_site.jdoStateManager == null) crawler_site.url = newValue;  
        else crawler_site.jdoStateManager.setStringField(crawler_site, 31, crawler_site.url, newValue);  
    }
    
    // Field number 32, a Long field.
    private static Long jdoGeturlCheckId(Crawler_SiteTable crawler_site) {  
        if (crawler_site.jdoFlags <= 0 || crawler_site.jdoStateManager == null || crawler_site.jdoStateManager.isLoaded(crawler_site, 32)) return crawler_site.urlCheckId;  
        else return (Long)crawler_site.jdoStateManager.getObjectField(crawler_site, 32, crawler_site.urlCheckId);
    }  
    
    private static void jdoSeturlCheckId(Crawler_SiteTable crawler_site, Long newValue) {  
        if (crawler_site.jdoFlags == 0 || crawler_site.jdoStateManager == null) crawler_site.urlCheckId = newValue;  
        else crawler_site.jdoStateManager.setObjectField(crawler_site, 32, crawler_site.urlCheckId, newValue);  
    }
    
    // Field number 33, a String field.
    private static String jdoGeturlCheckRegex(Crawler_SiteTable crawler_site) {  
        if (crawler_site.jdoFlags <= 0 || crawler_site.jdoStateManager == null || crawler_site.jdoStateManager.isLoaded(crawler_site, 33)) return crawler_site.urlCheckRegex;  
        else return crawler_site.jdoStateManager.getStringField(crawler_site, 33, crawler_site.urlCheckRegex);  
    }

    private static void jdoSeturlCheckRegex(Crawler_SiteTable crawler_site, String newValue) {  
        if (crawler_site.jdoFlags == 0 || crawler_site.jdoStateManager == null) crawler_site.urlCheckRegex = newValue;  
        else crawler_site.jdoStateManager.setStringField(crawler_site, 33, crawler_site.urlCheckRegex, newValue);  
    }
    
    // Field number 34, a Long field.
    private static Long jdoGeturlOriginSiteId(Crawler_SiteTable crawler_site) {  
        if (crawler_site.jdoFlags <= 0 || crawler_site.jdoStateManager == null || crawler_site.jdoStateManager.isLoaded(crawler_site, 34)) return crawler_site.urlOriginSiteId;  
        else return (Long)crawler_site.jdoStateManager.getObjectField(crawler_site, 34, crawler_site.urlOriginSiteId);
    }  
    
    private static void jdoSeturlOriginSiteId(Crawler_SiteTable crawler_site, Long newValue) {  
        if (crawler_site.jdoFlags == 0 || crawler_site.jdoStateManager == null) crawler_site.urlOriginSiteId = newValue;  
        else crawler_site.jdoStateManager.setObjectField(crawler_site, 34, crawler_site.urlOriginSiteId, newValue);  
    }
    
    // Field number 35, the last one; urlfetchPluginId sorts after urlOriginSiteId because
    // lowercase letters follow uppercase in String order.
    private static Long jdoGeturlfetchPluginId(Crawler_SiteTable crawler_site) {  
        if (crawler_site.jdoFlags <= 0 || crawler_site.jdoStateManager == null || crawler_site.jdoStateManager.isLoaded(crawler_site, 35)) return crawler_site.urlfetchPluginId;  
        else return (Long)crawler_site.jdoStateManager.getObjectField(crawler_site, 35, crawler_site.urlfetchPluginId);
    }  
    
    private static void jdoSeturlfetchPluginId(Crawler_SiteTable crawler_site, Long newValue) {  
        if (crawler_site.jdoFlags == 0 || crawler_site.jdoStateManager == null) crawler_site.urlfetchPluginId = newValue;  
        else crawler_site.jdoStateManager.setObjectField(crawler_site, 35, crawler_site.urlfetchPluginId, newValue);  
    }
    // Returns 36 flag bytes indexed by field number; the entry at index 9, for id, differs from
    // the rest, and the array length must equal jdoGetManagedFieldCount.
    private static final byte[] __jdoFieldFlagsInit() {
        return new byte[] {
            21, 21, 21, 21, 21, 21, 21, 21, 21, 24,
            21, 21, 21, 21, 21, 21, 21, 21, 21, 21,
            21, 21, 21, 21, 21, 21, 21, 21, 21, 21,
            21, 21, 21, 21, 21, 21
        };
    }
    // Must equal the length of the name, type and flag tables and the highest switch case plus
    // one: 35 + 1 = 36.
    protected static int jdoGetManagedFieldCount() {
        return 36;
    }

    // Wraps a ClassNotFoundException in NoClassDefFoundError, an Error, so a missing class during
    // static initialization fails class initialization directly.
    public static Class ___jdo$loadClass(String s) {
        try {return Class.forName(s);}
        catch(ClassNotFoundException classnotfoundexception) {throw new NoClassDefFoundError(classnotfoundexception.getMessage());}
    }
    
    // No persistent superclass contributes fields, so this class numbers its own fields from 0.
    protected static int __jdoGetInheritedFieldCount() {
        return 0;
    }
    
    // Names in String order; the array position is the field number used everywhere else, for
    // example index 9 is "id" and index 31 is "url".
    private static final String[] __jdoFieldNamesInit() {
        return new String[] {"autoInterval", "cacheMd5Digest", "crawlNumLimit", "createDate","delay",
		"deployQueueName", "desc", "expiredDaysUrl", "httpRequestId", "id",
		"interval","intervalMax","intervalMin","isAuto","isLoop", 
		"isMerge", "isNotSaveRepeatData", "isRealtimeCrawl","isRepeat","isRepeatData",	
		"javaScript", "maxCrawlQueueLimit", "maxSize","name","newDataInEndPage",	
		"pin2Sidebar", "queueName", "sessionMode","skipRows", "updateDate",		
		"updateMode", "url", "urlCheckId", "urlCheckRegex", "urlOriginSiteId", "urlfetchPluginId"};
    }
    
    // Types in the same order as the names; for example index 3 is java.util.Date for createDate
    // and index 9 is java.lang.Long for id.
    private static final Class[] __jdoFieldTypesInit() {
      return new Class[] {
            ___jdo$loadClass("java.lang.Boolean"), ___jdo$loadClass("java.lang.String"), ___jdo$loadClass("java.lang.Integer"), 
            ___jdo$loadClass("java.util.Date"), ___jdo$loadClass("java.lang.Integer"), ___jdo$loadClass("java.lang.String"), ___jdo$loadClass("java.lang.String"), 
            ___jdo$loadClass("java.lang.Integer"), ___jdo$loadClass("java.lang.Long"), ___jdo$loadClass("java.lang.Long"), ___jdo$loadClass("java.lang.Integer"), 
            ___jdo$loadClass("java.lang.Integer"), ___jdo$loadClass("java.lang.Integer"), ___jdo$loadClass("java.lang.String"), ___jdo$loadClass("java.lang.String"), 
            ___jdo$loadClass("java.lang.String"), ___jdo$loadClass("java.lang.String"),___jdo$loadClass("java.lang.String"),___jdo$loadClass("java.lang.String"),
            ___jdo$loadClass("java.lang.String"), ___jdo$loadClass("java.lang.Boolean"),___jdo$loadClass("java.lang.Integer"),___jdo$loadClass("java.lang.Integer"), 
            ___jdo$loadClass("java.lang.String"),___jdo$loadClass("java.lang.Boolean"),___jdo$loadClass("java.lang.Boolean"), ___jdo$loadClass("java.lang.String"), 
            ___jdo$loadClass("java.lang.Integer"), ___jdo$loadClass("java.lang.Integer"),  ___jdo$loadClass("java.util.Date"), ___jdo$loadClass("java.lang.Integer"), 
            ___jdo$loadClass("java.lang.String"), ___jdo$loadClass("java.lang.Long"), ___jdo$loadClass("java.lang.String"), 
            ___jdo$loadClass("java.lang.Long"),___jdo$loadClass("java.lang.Long")
       	};
    }
    
    // Null because this class extends no persistence-capable class.
    private static Class __jdoPersistenceCapableSuperclassInit() {
        return null;
    }

	// Creates a managed instance attached to sm, leaving the key and other fields as the no-arg
	// constructor sets them.
	public javax.jdo.spi.PersistenceCapable jdoNewInstance(StateManager sm) {
	   	   Crawler_SiteTable result = new Crawler_SiteTable();
	       // jdoFlags 1 makes getters ask the manager for fields it has not loaded and makes
	       // setters report changes to it.
	       result.jdoFlags = 1;
	       result.jdoStateManager = sm;
	       return result;
	}

	// Same as the form above but also copies the key out of oid, which must be a LongIdentity or a
	// ClassCastException is thrown.
	public javax.jdo.spi.PersistenceCapable jdoNewInstance(StateManager sm, Object oid) {
       Crawler_SiteTable result = new Crawler_SiteTable();
       result.jdoFlags = 1;
       result.jdoStateManager = sm;
       // Fills id before the instance is returned, since jdoGetid never consults the manager.
       result.jdoCopyKeyFieldsFromObjectId(oid);
       return result;
	}
	
	/** Hands the value of the given field to the state manager. */
	public void jdoProvideField(int field) {
	        // Raw field access needs a state manager; a transient instance throws
	        // IllegalStateException.
	        if (jdoStateManager == null) throw new IllegalStateException("state manager is null");
	        // Case numbers must match jdoFieldNames, for example case 9 provides id and case 31
	        // provides url; String fields use providedStringField, the rest providedObjectField,
	        // and any number outside 0 to 35 reaches the default and throws.
	        switch(field) {
		   	    	case 0: jdoStateManager.providedObjectField(this, field, autoInterval);	break;
		   	    	case 1: jdoStateManager.providedStringField(this, field, cacheMd5Digest);	break;
		   	    	case 2: jdoStateManager.providedObjectField(this, field, crawlNumLimit);break;
		   	    	case 3: jdoStateManager.providedObjectField(this, field, createDate);break;
		   	    	case 4: jdoStateManager.providedObjectField(this, field, delay);break;
		   	    	case 5: jdoStateManager.providedStringField(this, field, deployQueueName);	break;
		   	    	case 6: jdoStateManager.providedStringField(this, field, desc);	break;
		   	    	case 7: jdoStateManager.providedObjectField(this, field, expiredDaysUrl);	break;
		   	    	case 8: jdoStateManager.providedObjectField(this, field, httpRequestId);	break;
		   	    	case 9: jdoStateManager.providedObjectField(this, field, id);	break;
		   	    	case 10: jdoStateManager.providedObjectField(this, field, interval);	break;
		   	    	case 11: jdoStateManager.providedObjectField(this, field, intervalMax);	break;
		   	    	case 12: jdoStateManager.providedObjectField(this, field, intervalMin);	break;
		   	    	case 13: jdoStateManager.providedStringField(this, field, isAuto);	break;
		   	    	case 14: jdoStateManager.providedStringField(this, field, isLoop);	break;
		   	    	case 15: jdoStateManager.providedStringField(this, field, isMerge);break;
		   	    	case 16: jdoStateManager.providedStringField(this, field, isNotSaveRepeatData);break;
		   	    	case 17: jdoStateManager.providedStringField(this, field, isRealtimeCrawl);break;
		   	    	case 18: jdoStateManager.providedStringField(this, field, isRepeat);break;
		   	    	case 19: jdoStateManager.providedStringField(this, field,isRepeatData);	break;
		   	    	case 20: jdoStateManager.providedObjectField(this, field,javaScript);break;
		   	    	case 21: jdoStateManager.providedObjectField(this, field,maxCrawlQueueLimit);break;
		   	    	case 22: jdoStateManager.providedObjectField(this, field,maxSize);	break;
		   	    	case 23: jdoStateManager.providedStringField(this, field,name);	break;
		   	    	case 24: jdoStateManager.providedObjectField(this, field,newDataInEndPage);	break;
		   	    	case 25: jdoStateManager.providedObjectField(this, field,pin2Sidebar);	break;
		   	    	case 26: jdoStateManager.providedStringField(this, field, queueName);	break;
		   	    	case 27: jdoStateManager.providedObjectField(this, field, sessionMode);	break;
		   	    	case 28: jdoStateManager.providedObjectField(this, field, skipRows);	break;
		   	    	case 29: jdoStateManager.providedObjectField(this, field, updateDate);	break;
		   	    	case 30: jdoStateManager.providedObjectField(this, field, updateMode);	break;
		   	    	case 31: jdoStateManager.providedStringField(this, field, url);	break;
		   	    	case 32: jdoStateManager.providedObjectField(this, field, urlCheckId);	break;
		   	    	case 33: jdoStateManager.providedStringField(this, field, urlCheckRegex);	break;
		   	    	case 34: jdoStateManager.providedObjectField(this, field, urlOriginSiteId);	break;
		   	    	case 35: jdoStateManager.providedObjectField(this, field, urlfetchPluginId);	break;
		   	    	default: throw new IllegalArgumentException("out of field index :" + field);
	        }
	}
	
	// A null array throws IllegalArgumentException and an empty one does nothing.
	public final void jdoProvideFields(int[] fields) {
        if (fields == null)
            throw new IllegalArgumentException("argment is null");
        // Walks from the last entry to the first; a repeated number is provided twice.
        for (int i = fields.length - 1; i >= 0; i--)
            jdoProvideField(fields[i]);
    }

	
	// Replaces the listed fields from first to last through jdoReplaceField; null throws
	// IllegalArgumentException and an empty array does nothing.
	public final void jdoReplaceFields( int[] fields ) { 
        if (fields == null)
            throw new IllegalArgumentException("argument is null");  
        int i = 0; for( int c = fields.length; i < c; i++)
            jdoReplaceField(fields[i]);
    }
	
	// Inverse of jdoProvideField: each case stores the manager's value straight into the field,
	// bypassing the jdoSet* methods so no change is reported back; object values are cast to the
	// field's type, so a value of another type throws ClassCastException.
	public void jdoReplaceField(int field) {
	        // Without a state manager there is no source for the value, so this throws
	        // IllegalStateException.
	        if (jdoStateManager == null) throw new IllegalStateException("state manager is null");
	        switch(field) {
		   	    	case 0: autoInterval = (Boolean) jdoStateManager.replacingObjectField(this, field);break;
		   	    	case 1: cacheMd5Digest = jdoStateManager.replacingStringField(this, field);	break;
		   	    	case 2: crawlNumLimit = (Integer) jdoStateManager.replacingObjectField(this, field);break;
		   	    	case 3: createDate = (java.util.Date) jdoStateManager.replacingObjectField(this, field);break;
		   	    	case 4: delay = (Integer) jdoStateManager.replacingObjectField(this, field);break;
		   	    	case 5: deployQueueName = jdoStateManager.replacingStringField(this, field);	break;
		   	    	case 6: desc = jdoStateManager.replacingStringField(this, field);	break;
		   	    	case 7: expiredDaysUrl = (Integer) jdoStateManager.replacingObjectField(this, field);	break;
		   	    	case 8: httpRequestId = (Long) jdoStateManager.replacingObjectField(this, field);	break;
		   	    	case 9: id = (Long) jdoStateManager.replacingObjectField(this, field);	break;
		   	    	case 10: interval = (Integer) jdoStateManager.replacingObjectField(this, field);break;
		   	    	case 11: intervalMax = (Integer) jdoStateManager.replacingObjectField(this, field);	break;
		   	    	case 12: intervalMin = (Integer) jdoStateManager.replacingObjectField(this, field);	break;
		   	    	case 13: isAuto = jdoStateManager.replacingStringField(this, field);break;
		   	    	case 14: isLoop = jdoStateManager.replacingStringField(this, field);	break;
		   	    	case 15: isMerge = jdoStateManager.replacingStringField(this, field);break;
		   	    	case 16: isNotSaveRepeatData = jdoStateManager.replacingStringField(this, field);break;
		   	    	case 17: isRealtimeCrawl = jdoStateManager.replacingStringField(this, field);break;
		   	    	case 18: isRepeat = jdoStateManager.replacingStringField(this, field);break;
		   	    	case 19: isRepeatData = jdoStateManager.replacingStringField(this, field);	break;
		   	    	case 20: javaScript = (Boolean) jdoStateManager.replacingObjectField(this, field);break;
		   	    	case 21: maxCrawlQueueLimit = (Integer) jdoStateManager.replacingObjectField(this, field);break;
		   	    	case 22: maxSize = (Integer) jdoStateManager.replacingObjectField(this, field);	break;
		   	    	case 23: name = jdoStateManager.replacingStringField(this, field);	break;
		   	    	case 24: newDataInEndPage = (Boolean) jdoStateManager.replacingObjectField(this, field);	break;
		   	    	case 25: pin2Sidebar = (Boolean) jdoStateManager.replacingObjectField(this, field);	break;
		   	    	case 26: queueName = jdoStateManager.replacingStringField(this, field);break;
		   	    	case 27: sessionMode = (Integer) jdoStateManager.replacingObjectField(this, field);	break;
		   	    	case 28: skipRows = (Integer) jdoStateManager.replacingObjectField(this, field);	break;
		   	    	case 29: updateDate = (java.util.Date) jdoStateManager.replacingObjectField(this, field);break;
		   	    	case 30: updateMode = (Integer) jdoStateManager.replacingObjectField(this, field);	break;
		   	    	case 31: url = jdoStateManager.replacingStringField(this, field);	break;
		   	    	case 32: urlCheckId = (Long) jdoStateManager.replacingObjectField(this, field);	break;
		   	    	case 33: urlCheckRegex = jdoStateManager.replacingStringField(this, field);	break;
		   	    	case 34: urlOriginSiteId = (Long) jdoStateManager.replacingObjectField(this, field);	break;
		   	    	case 35: urlfetchPluginId = (Long) jdoStateManager.replacingObjectField(this, field);	break;
		   	    	default: throw new IllegalArgumentException("out of field index :" + field);
	        }
	}
	
	// Copies one raw field from another instance, bypassing the accessors, with the same numbering
	// and out-of-range error as the switches above.
	protected final void jdoCopyField(Crawler_SiteTable crawler_site, int field) {
	        switch(field) {
		   	    	case 0: autoInterval = crawler_site.autoInterval;	break;
		   	    	case 1: cacheMd5Digest = crawler_site.cacheMd5Digest;	break;
		   	    	case 2: crawlNumLimit = crawler_site.crawlNumLimit;break;
		   	    	case 3: createDate = crawler_site.createDate;break;
		   	    	case 4: delay = crawler_site.delay;break;
		   	    	case 5: deployQueueName = crawler_site.deployQueueName;	break;
		   	    	case 6: desc = crawler_site.desc;	break;
		   	    	case 7: expiredDaysUrl = crawler_site.expiredDaysUrl;	break;
		   	    	case 8: httpRequestId = crawler_site.httpRequestId;	break;
		   	    	case 9: id = crawler_site.id;	break;
		   	    	case 10: interval = crawler_site.interval;break;
		   	    	case 11: intervalMax = crawler_site.intervalMax;	break;
		   	    	case 12: intervalMin = crawler_site.intervalMin;	break;
		   	    	case 13: isAuto = crawler_site.isAuto;break;
		   	    	case 14: isLoop = crawler_site.isLoop;	break;
		   	    	case 15: isMerge = crawler_site.isMerge;break;
		   	    	case 16: isNotSaveRepeatData = crawler_site.isNotSaveRepeatData;	break;
		   	    	case 17: isRealtimeCrawl = crawler_site.isRealtimeCrawl;break;
		   	    	case 18: isRepeat = crawler_site.isRepeat;	break;
		   	    	case 19: isRepeatData = crawler_site.isRepeatData;break;
		   	    	case 20: javaScript = crawler_site.javaScript;break;
		   	    	case 21: maxCrawlQueueLimit = crawler_site.maxCrawlQueueLimit;break;
		   	    	case 22: maxSize = crawler_site.maxSize;	break;
		   	    	case 23: name = crawler_site.name;	break;
		   	    	case 24: newDataInEndPage = crawler_site.newDataInEndPage;	break;
		   	    	case 25: pin2Sidebar = crawler_site.pin2Sidebar;	break;
		   	    	case 26: queueName = crawler_site.queueName;break;
		   	    	case 27: sessionMode = crawler_site.sessionMode;	break;
		   	    	case 28: skipRows = crawler_site.skipRows;	break;
		   	    	case 29: updateDate = crawler_site.updateDate;break;
		   	    	case 30: updateMode = crawler_site.updateMode;	break;
		   	    	case 31: url = crawler_site.url;	break;
		   	    	case 32: urlCheckId = crawler_site.urlCheckId;	break;
		   	    	case 33: urlCheckRegex = crawler_site.urlCheckRegex;	break;
		   	    	case 34: urlOriginSiteId = crawler_site.urlOriginSiteId;	break;
		   	    	case 35: urlfetchPluginId = crawler_site.urlfetchPluginId;	break;
		   	    	default: throw new IllegalArgumentException("out of field index :" + field);
	        }
	}
	
	// Checks run before any copying: a missing manager or null array throws IllegalStateException,
	// and an object of another class throws IllegalArgumentException.
	public void jdoCopyFields(Object obj, int[] fields) {
	        if (jdoStateManager == null) throw new IllegalStateException("state manager is null");
	        if (fields == null) throw new IllegalStateException("fieldNumbers is null");
	        if (!(obj instanceof Crawler_SiteTable)) throw new IllegalArgumentException("object is not an object of type com.evsaro.crawler.model.Crawler_SiteTable");
	        Crawler_SiteTable o = (Crawler_SiteTable) obj;
	        // Compares references, so both instances must be managed by the very same StateManager
	        // object.
	        if (jdoStateManager != o.jdoStateManager) throw new IllegalArgumentException("state managers do not match");
	        // Copies from the last listed field to the first through jdoCopyField.
	        for (int i = fields.length - 1; i >= 0; --i) jdoCopyField(o, fields[i]);
	}
	
    // Returns false in every case.
    public boolean jdoIsDetached() {
        return false;
    }
    
    // A null consumer throws IllegalArgumentException; any oid that is not a LongIdentity, null
    // included, throws ClassCastException.
    public void jdoCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer fc,
            Object oid) {
        if (fc == null)
            throw new IllegalArgumentException("ObjectIdFieldConsumer is null");
        if (!(oid instanceof LongIdentity))
            throw new ClassCastException("oid is not instanceof javax.jdo.identity.LongIdentity");
        LongIdentity k = (LongIdentity) oid;
        // The key goes in as field 9, the position of id in jdoFieldNames.
        fc.storeObjectField(9, k.getKey());
    }
    // Sets id from a LongIdentity; null or another type throws ClassCastException, because
    // instanceof is false for null.
    protected void jdoCopyKeyFieldsFromObjectId(Object obj) {
        if (!(obj instanceof LongIdentity))
            throw new ClassCastException("key class is not javax.jdo.identity.LongIdentity or null");
        LongIdentity o = (LongIdentity) obj;
        id = (Long) o.getKey();
    }
    
    // Throws JDOFatalInternalException on every call; LongIdentity ids are built through
    // jdoNewObjectIdInstance instead.
    public void jdoCopyKeyFieldsToObjectId( Object obj )
	{
		throw new JDOFatalInternalException("It's illegal to call jdoCopyKeyFieldsToObjectId for a class with SingleFieldIdentity." );
	}
	
	// Throws in every case, like the single-argument form.
	public void jdoCopyKeyFieldsToObjectId( ObjectIdFieldSupplier fs,
												 Object oid )
	{
		throw new JDOFatalInternalException("It's illegal to call jdoCopyKeyFieldsToObjectId for a class with SingleFieldIdentity." );
	}
	
    // A null key throws IllegalArgumentException; a String key goes to the String constructor of
    // LongIdentity, and any other key is cast to Long, so an Integer key throws
    // ClassCastException.
    public Object jdoNewObjectIdInstance(Object key) {
        if (key == null)
            throw new IllegalArgumentException("key is null");
        if (!(key instanceof String))
            return new LongIdentity(getClass(), (Long) key);
        else
            return new LongIdentity(getClass(), (String) key);
    }
    
    // Built from the current id field, so it reflects whatever key this instance holds at the time
    // of the call.
    public Object jdoNewObjectIdInstance() {
        return new LongIdentity(this.getClass(), id);
    }
    
    // Resets the copy's flags to 0 and removes its state manager, so the copy's accessors read and
    // write its own fields.
    private Object jdoSuperClone()
		throws CloneNotSupportedException
	{
		Crawler_SiteTable o = (Crawler_SiteTable)super.clone();
		o.jdoFlags = 0;
		o.jdoStateManager = null;
		return o;
	}
    
    // This and the status queries below return null or false for a transient instance and
    // otherwise ask the state manager.
    public final Object jdoGetObjectId() {
        return jdoStateManager != null ? jdoStateManager.getObjectId(this) : null;
    }

    // Null without a state manager.
    public final Object jdoGetTransactionalObjectId() {
		return jdoStateManager != null ? jdoStateManager.getTransactionalObjectId(this) : null;
    }

    // Null without a state manager.
    public final Object jdoGetVersion() {
        return jdoStateManager != null ? jdoStateManager.getVersion(this) : null;
    }

    // False without a state manager.
    public final boolean jdoIsDeleted() {
        return jdoStateManager != null ? jdoStateManager.isDeleted(this) : false;
    }

    public final boolean jdoIsDirty() {
        return jdoStateManager != null ? jdoStateManager.isDirty(this) : false;
    }

    public final boolean jdoIsNew() {
        return jdoStateManager != null ? jdoStateManager.isNew(this) : false;
    }

    public final boolean jdoIsPersistent() {
        return jdoStateManager != null ? jdoStateManager.isPersistent(this) : false;
    }

    public final boolean jdoIsTransactional() {
        return jdoStateManager != null ? jdoStateManager.isTransactional(this) : false;
    }

    // Does nothing without a state manager; fieldName is passed on without any check here.
    public void jdoMakeDirty(String fieldName) {
        if (jdoStateManager != null)
            jdoStateManager.makeDirty(this, fieldName);
    }

    // Null for a transient instance.
    public final PersistenceManager jdoGetPersistenceManager() {
        return jdoStateManager != null ? jdoStateManager.getPersistenceManager(this) : null;
    }
    
	 // Takes the flag value from the manager, which then steers the checks in every jdoGet* and
	 // jdoSet*.
	 public final void jdoReplaceFlags() {  
        if (jdoStateManager != null) jdoFlags = jdoStateManager.replacingFlags(this);  
    }
	    
	 // Lets the state manager prepare the instance before Java serialization, which under the JDO
	 // contract loads fields not yet loaded so their values are written.
	 protected final void jdoPreSerialize() {  
        if (jdoStateManager != null) jdoStateManager.preSerialize(this);  
    }
	 
    // Synchronized so two threads cannot swap the manager at once; an attached manager decides its
    // own replacement and returns the one to keep.
    public final synchronized void jdoReplaceStateManager(StateManager sm) {  
        if (jdoStateManager != null) jdoStateManager = jdoStateManager.replacingStateManager(this, sm);  
        else  
        {  
            // Lets JDOImplHelper reject a state manager that is not authorized before it is
            // attached and jdoFlags is set to 1.
            JDOImplHelper.checkAuthorizedStateManager(sm);  
            jdoStateManager = sm;  
            jdoFlags = 1;  
        }  
    }

	// Calls jdoPreSerialize before defaultWriteObject so managed values are in the fields when
	// they are written; jdoStateManager and jdoFlags are transient, so a deserialized copy starts
	// unmanaged with flags 0.
	private void writeObject(ObjectOutputStream out)
	 	 	throws IOException {
	 	jdoPreSerialize();out.defaultWriteObject();}

}
