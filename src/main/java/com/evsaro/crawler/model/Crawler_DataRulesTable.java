package com.evsaro.crawler.model;

import com.evsaro.common.datastore.PrimaryKeyed;

import java.io.Serializable;
import java.util.Date;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.FetchGroup;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.Index;
import javax.jdo.annotations.Indices;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * An extraction rule of a rules version: how one field is found in a page and filtered.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION)
@Indices({
    // These indexes serve lookups of rules by version and by site. They also serve finding the
    // rules that refer to a given filter plugin, file-save plugin or filterInterId.
    // fetchUrlHttpRequestId has no index, so queries on it scan the table.
    @Index(name = "idx_DataRules_rulesVerId", members = {"rulesVerId"}),
    @Index(name = "idx_DataRules_siteId", members = {"siteId"}),
    @Index(name = "idx_DataRules_filterPluginId", members = {"filterPluginId"}),
    @Index(name = "idx_DataRules_fileSavePluginId", members = {"fileSavePluginId"}),
    @Index(name = "idx_DataRules_filterInterId", members = {"filterInterId"})
})
@FetchGroup(name = "serializedField", members = {
    @Persistent(name = "excludeHtmlTags"),
    @Persistent(name = "mustContainText"),
    @Persistent(name = "cantContainText"),
    @Persistent(name = "excludeText"),
    @Persistent(name = "replaceText"),
    @Persistent(name = "convertEncode")
})
public class Crawler_DataRulesTable implements PrimaryKeyed, Serializable {

    // Changing this value makes instances serialized under the old value fail to deserialize.
    private static final long serialVersionUID = 1L;

    // Assigned by the identity column on insert, so it is null until the object is persisted.
    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;

    @Persistent
    private String name;

    // Flags named is... are Strings, not Booleans, and are stored exactly as given. unique and
    // fetchUrlAutoExtract are the only Boolean flags.
    @Persistent
    private String isAbsolute;

    @Persistent
    private String isCantNull;

    @Persistent
    private String isOffset;

    @Persistent
    private String searchMode;

    // Text fields marked with @Column get VARCHAR(3000). String fields without it take the
    // mapping's default column length, which can be shorter.
    @Persistent
    @Column(jdbcType = "VARCHAR", length = 3000)
    private String searchRegex;

    @Persistent
    @Column(jdbcType = "VARCHAR", length = 3000)
    private String startString;

    @Persistent
    @Column(jdbcType = "VARCHAR", length = 3000)
    private String endString;

    // Each String[] here is stored as one serialized value, so its elements cannot be queried.
    // These arrays and convertEncode make up the serializedField fetch group, which loads them by
    // naming it.
    @Persistent(serialized = "true")
    private String[] excludeHtmlTags;

    @Persistent(serialized = "true")
    private String[] mustContainText;

    @Persistent(serialized = "true")
    private String[] cantContainText;

    @Persistent(serialized = "true")
    private String[] excludeText;

    @Persistent(serialized = "true")
    private String[] replaceText;

    @Persistent
    @Column(jdbcType = "VARCHAR", length = 3000)
    private String regexFilter;

    @Persistent
    @Column(jdbcType = "VARCHAR", length = 3000)
    private String functionExpression;

    @Persistent
    private Integer textLen;

    @Persistent
    private Integer index;

    @Persistent
    @Column(jdbcType = "VARCHAR", length = 3000)
    private String mergeRules;

    @Persistent
    private String filterSort;

    @Persistent
    @Column(jdbcType = "VARCHAR", length = 3000)
    private String valueFromLabel;

    @Persistent
    private String isPublic;

    @Persistent
    private String isDownload;

    @Persistent
    @Column(jdbcType = "VARCHAR", length = 3000)
    private String fileSavePluginRegex;

    @Persistent
    private String isTemp;

    @Persistent
    private String isLoop;

    @Persistent
    private String isStartPosition;

    @Persistent
    private String labelType;

    @Persistent
    private String isConvertEncoding;

    @Persistent(serialized = "true")
    private String[] convertEncode;

    @Persistent
    private String isRegexMustContainText;

    @Persistent
    private String isRegexCantContainText;

    @Persistent
    private String isRegexExcludeText;

    @Persistent
    private String isRegexReplaceText;

    @Persistent
    private String isDefaultValue;

    @Persistent
    @Column(jdbcType = "VARCHAR", length = 3000)
    private String defaultValue;

    @Persistent
    @Column(jdbcType = "VARCHAR", length = 3000)
    private String labelCombination;

    @Persistent
    private String fileSaveSubDir;

    @Persistent
    @Column(jdbcType = "VARCHAR", length = 3000)
    private String absoluteUrlRegex;

    @Persistent
    @Column(jdbcType = "VARCHAR", length = 3000)
    private String absoluteUrlBase;

    // Ids of related rows (this one, filterPluginId, siteId, rulesVerId and the ids below) are
    // plain Long columns, not JDO relations. Nothing here checks that the referenced row exists or
    // removes this rule along with it.
    @Persistent
    private Long filterInterId;

    @Persistent
    private Long filterPluginId;

    @Persistent
    private String isDataOrigin;

    @Persistent
    @Column(jdbcType = "VARCHAR", length = 3000)
    private String dataOrigin;

    // A CLOB rather than VARCHAR(3000), so scripts are not held to the 3000-character limit of the
    // other text columns.
    @Persistent
    @Column(jdbcType = "CLOB")
    private String javascriptFilter;

    @Persistent
    private Long siteId;

    @Persistent
    private String isSingleMatch;

    @Persistent
    @Column(jdbcType = "VARCHAR", length = 3000)
    private String textComposition;

    @Persistent
    private String isHtmlPreprocess;

    @Persistent
    @Column(jdbcType = "VARCHAR", length = 3000)
    private String loopSplit;

    @Persistent
    private Long rulesVerId;

    @Persistent
    @Column(jdbcType = "VARCHAR", length = 3000)
    private String selectExpress;

    @Persistent
    private String selectType;

    @Persistent
    private String selectAttr;

    @Persistent
    private String isFetchUrl;

    @Persistent
    @Column(jdbcType = "VARCHAR", length = 3000)
    private String fetchUrlHttpRequestParams;

    // A nullable Boolean. It stays null when the constructor gets null for both unique and
    // uniqueFlag.
    @Persistent
    private Boolean unique;

    @Persistent
    @Column(jdbcType = "VARCHAR", length = 3000)
    private String autoProperty;

    @Persistent
    private Boolean fetchUrlAutoExtract;

    // The full constructor does not set this, so it stays null unless setFetchUrlHttpRequestId is
    // called. It has no index.
    @Persistent
    private Long fetchUrlHttpRequestId;

    // The full constructor does not set this. Unlike fetchUrlHttpRequestId, it is indexed.
    @Persistent
    private Long fileSavePluginId;

    // Neither constructor sets this, so it stays null until setCreateDate is called.
    @Persistent
    private Date createDate;

    // JDO creates instances through a no-arg constructor when loading rows, so this one must stay.
    public Crawler_DataRulesTable() {
    }

    /**
     * A rule with every field but createDate and the ids of its fetch-URL request profile and file-save plugin;
     * uniqueFlag is the unique flag again, used when unique is null.
     */
    public Crawler_DataRulesTable(Long id, Long rulesVerId, String labelType, String defaultValue, String isAbsolute,
            String isCantNull, String labelCombination, String name, Boolean unique, String isDataOrigin,
            String dataOrigin, String valueFromLabel, String isOffset, String[] excludeText, String searchRegex,
            String regexFilter, String isConvertEncoding, String[] cantContainText, String functionExpression,
            String searchMode, String filterSort, Long siteId, Integer textLen, String isPublic, String isDownload,
            String fileSavePluginRegex, String isLoop, String isStartPosition, String isRegexMustContainText,
            String isTemp, String[] mustContainText, String isRegexCantContainText, String fileSaveSubDir,
            String[] convertEncode, String absoluteUrlBase, Long filterInterId, String isRegexExcludeText,
            Long filterPluginId, String isDefaultValue, String javascriptFilter, String isSingleMatch,
            String absoluteUrlRegex, String textComposition, String isHtmlPreprocess, String startString,
            String endString, String isRegexReplaceText, String[] replaceText, String loopSplit, String mergeRules,
            Integer index, String selectExpress, String selectType, String selectAttr, String isFetchUrl,
            String fetchUrlHttpRequestParams, String autoProperty, Boolean uniqueFlag, String[] excludeHtmlTags,
            Boolean fetchUrlAutoExtract) {
        // The parameters come in a different order from the fields, and many adjacent ones share a
        // type (String, String[], Long). Passing two of them swapped still compiles, so match
        // arguments by name, not by position.
        this.id = id;
        this.rulesVerId = rulesVerId;
        this.labelType = labelType;
        this.defaultValue = defaultValue;
        this.isAbsolute = isAbsolute;
        this.isCantNull = isCantNull;
        this.labelCombination = labelCombination;
        this.name = name;
        // Examples: unique=false with uniqueFlag=true gives false; unique=null with
        // uniqueFlag=true gives true; both null gives null.
        this.unique = unique != null ? unique : uniqueFlag;
        this.isDataOrigin = isDataOrigin;
        this.dataOrigin = dataOrigin;
        this.valueFromLabel = valueFromLabel;
        this.isOffset = isOffset;
        // Arrays are kept by reference, not copied, so later changes the caller makes to them show
        // up in this rule.
        this.excludeText = excludeText;
        this.searchRegex = searchRegex;
        this.regexFilter = regexFilter;
        this.isConvertEncoding = isConvertEncoding;
        this.cantContainText = cantContainText;
        this.functionExpression = functionExpression;
        this.searchMode = searchMode;
        this.filterSort = filterSort;
        this.siteId = siteId;
        this.textLen = textLen;
        this.isPublic = isPublic;
        this.isDownload = isDownload;
        this.fileSavePluginRegex = fileSavePluginRegex;
        this.isLoop = isLoop;
        this.isStartPosition = isStartPosition;
        this.isRegexMustContainText = isRegexMustContainText;
        this.isTemp = isTemp;
        this.mustContainText = mustContainText;
        this.isRegexCantContainText = isRegexCantContainText;
        this.fileSaveSubDir = fileSaveSubDir;
        this.convertEncode = convertEncode;
        this.absoluteUrlBase = absoluteUrlBase;
        this.filterInterId = filterInterId;
        this.isRegexExcludeText = isRegexExcludeText;
        this.filterPluginId = filterPluginId;
        this.isDefaultValue = isDefaultValue;
        this.javascriptFilter = javascriptFilter;
        this.isSingleMatch = isSingleMatch;
        this.absoluteUrlRegex = absoluteUrlRegex;
        this.textComposition = textComposition;
        this.isHtmlPreprocess = isHtmlPreprocess;
        this.startString = startString;
        this.endString = endString;
        this.isRegexReplaceText = isRegexReplaceText;
        this.replaceText = replaceText;
        this.loopSplit = loopSplit;
        this.mergeRules = mergeRules;
        this.index = index;
        this.selectExpress = selectExpress;
        this.selectType = selectType;
        this.selectAttr = selectAttr;
        this.isFetchUrl = isFetchUrl;
        this.fetchUrlHttpRequestParams = fetchUrlHttpRequestParams;
        this.autoProperty = autoProperty;
        this.excludeHtmlTags = excludeHtmlTags;
        this.fetchUrlAutoExtract = fetchUrlAutoExtract;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIsAbsolute() {
        return isAbsolute;
    }

    public void setIsAbsolute(String isAbsolute) {
        this.isAbsolute = isAbsolute;
    }

    public String getIsCantNull() {
        return isCantNull;
    }

    public void setIsCantNull(String isCantNull) {
        this.isCantNull = isCantNull;
    }

    public String getIsOffset() {
        return isOffset;
    }

    public void setIsOffset(String isOffset) {
        this.isOffset = isOffset;
    }

    public String getSearchMode() {
        return searchMode;
    }

    public void setSearchMode(String searchMode) {
        this.searchMode = searchMode;
    }

    public String getSearchRegex() {
        return searchRegex;
    }

    public void setSearchRegex(String searchRegex) {
        this.searchRegex = searchRegex;
    }

    public String getStartString() {
        return startString;
    }

    public void setStartString(String startString) {
        this.startString = startString;
    }

    public String getEndString() {
        return endString;
    }

    public void setEndString(String endString) {
        this.endString = endString;
    }

    // Returns the stored array itself. Changing an element in place is not a field write, so pass
    // the array to the setter again for JDO to see the change.
    public String[] getExcludeHtmlTags() {
        return excludeHtmlTags;
    }

    public void setExcludeHtmlTags(String[] excludeHtmlTags) {
        this.excludeHtmlTags = excludeHtmlTags;
    }

    public String[] getMustContainText() {
        return mustContainText;
    }

    public void setMustContainText(String[] mustContainText) {
        this.mustContainText = mustContainText;
    }

    public String[] getCantContainText() {
        return cantContainText;
    }

    public void setCantContainText(String[] cantContainText) {
        this.cantContainText = cantContainText;
    }

    public String[] getExcludeText() {
        return excludeText;
    }

    public void setExcludeText(String[] excludeText) {
        this.excludeText = excludeText;
    }

    public String[] getReplaceText() {
        return replaceText;
    }

    public void setReplaceText(String[] replaceText) {
        this.replaceText = replaceText;
    }

    public String getRegexFilter() {
        return regexFilter;
    }

    public void setRegexFilter(String regexFilter) {
        this.regexFilter = regexFilter;
    }

    public String getFunctionExpression() {
        return functionExpression;
    }

    public void setFunctionExpression(String functionExpression) {
        this.functionExpression = functionExpression;
    }

    public Integer getTextLen() {
        return textLen;
    }

    public void setTextLen(Integer textLen) {
        this.textLen = textLen;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public String getMergeRules() {
        return mergeRules;
    }

    public void setMergeRules(String mergeRules) {
        this.mergeRules = mergeRules;
    }

    public String getFilterSort() {
        return filterSort;
    }

    public void setFilterSort(String filterSort) {
        this.filterSort = filterSort;
    }

    public String getValueFromLabel() {
        return valueFromLabel;
    }

    public void setValueFromLabel(String valueFromLabel) {
        this.valueFromLabel = valueFromLabel;
    }

    public String getIsPublic() {
        return isPublic;
    }

    public void setIsPublic(String isPublic) {
        this.isPublic = isPublic;
    }

    public String getIsDownload() {
        return isDownload;
    }

    public void setIsDownload(String isDownload) {
        this.isDownload = isDownload;
    }

    public String getFileSavePluginRegex() {
        return fileSavePluginRegex;
    }

    public void setFileSavePluginRegex(String fileSavePluginRegex) {
        this.fileSavePluginRegex = fileSavePluginRegex;
    }

    public String getIsTemp() {
        return isTemp;
    }

    public void setIsTemp(String isTemp) {
        this.isTemp = isTemp;
    }

    public String getIsLoop() {
        return isLoop;
    }

    public void setIsLoop(String isLoop) {
        this.isLoop = isLoop;
    }

    public String getIsStartPosition() {
        return isStartPosition;
    }

    public void setIsStartPosition(String isStartPosition) {
        this.isStartPosition = isStartPosition;
    }

    public String getLabelType() {
        return labelType;
    }

    public void setLabelType(String labelType) {
        this.labelType = labelType;
    }

    public String getIsConvertEncoding() {
        return isConvertEncoding;
    }

    public void setIsConvertEncoding(String isConvertEncoding) {
        this.isConvertEncoding = isConvertEncoding;
    }

    public String[] getConvertEncode() {
        return convertEncode;
    }

    public void setConvertEncode(String[] convertEncode) {
        this.convertEncode = convertEncode;
    }

    public String getIsRegexMustContainText() {
        return isRegexMustContainText;
    }

    public void setIsRegexMustContainText(String isRegexMustContainText) {
        this.isRegexMustContainText = isRegexMustContainText;
    }

    public String getIsRegexCantContainText() {
        return isRegexCantContainText;
    }

    public void setIsRegexCantContainText(String isRegexCantContainText) {
        this.isRegexCantContainText = isRegexCantContainText;
    }

    public String getIsRegexExcludeText() {
        return isRegexExcludeText;
    }

    public void setIsRegexExcludeText(String isRegexExcludeText) {
        this.isRegexExcludeText = isRegexExcludeText;
    }

    public String getIsRegexReplaceText() {
        return isRegexReplaceText;
    }

    public void setIsRegexReplaceText(String isRegexReplaceText) {
        this.isRegexReplaceText = isRegexReplaceText;
    }

    public String getIsDefaultValue() {
        return isDefaultValue;
    }

    public void setIsDefaultValue(String isDefaultValue) {
        this.isDefaultValue = isDefaultValue;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getLabelCombination() {
        return labelCombination;
    }

    public void setLabelCombination(String labelCombination) {
        this.labelCombination = labelCombination;
    }

    public String getFileSaveSubDir() {
        return fileSaveSubDir;
    }

    public void setFileSaveSubDir(String fileSaveSubDir) {
        this.fileSaveSubDir = fileSaveSubDir;
    }

    public String getAbsoluteUrlRegex() {
        return absoluteUrlRegex;
    }

    public void setAbsoluteUrlRegex(String absoluteUrlRegex) {
        this.absoluteUrlRegex = absoluteUrlRegex;
    }

    public String getAbsoluteUrlBase() {
        return absoluteUrlBase;
    }

    public void setAbsoluteUrlBase(String absoluteUrlBase) {
        this.absoluteUrlBase = absoluteUrlBase;
    }

    public Long getFilterInterId() {
        return filterInterId;
    }

    public void setFilterInterId(Long filterInterId) {
        this.filterInterId = filterInterId;
    }

    public Long getFilterPluginId() {
        return filterPluginId;
    }

    public void setFilterPluginId(Long filterPluginId) {
        this.filterPluginId = filterPluginId;
    }

    public String getIsDataOrigin() {
        return isDataOrigin;
    }

    public void setIsDataOrigin(String isDataOrigin) {
        this.isDataOrigin = isDataOrigin;
    }

    public String getDataOrigin() {
        return dataOrigin;
    }

    public void setDataOrigin(String dataOrigin) {
        this.dataOrigin = dataOrigin;
    }

    public String getJavascriptFilter() {
        return javascriptFilter;
    }

    public void setJavascriptFilter(String javascriptFilter) {
        this.javascriptFilter = javascriptFilter;
    }

    public Long getSiteId() {
        return siteId;
    }

    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }

    public String getIsSingleMatch() {
        return isSingleMatch;
    }

    public void setIsSingleMatch(String isSingleMatch) {
        this.isSingleMatch = isSingleMatch;
    }

    public String getTextComposition() {
        return textComposition;
    }

    public void setTextComposition(String textComposition) {
        this.textComposition = textComposition;
    }

    public String getIsHtmlPreprocess() {
        return isHtmlPreprocess;
    }

    public void setIsHtmlPreprocess(String isHtmlPreprocess) {
        this.isHtmlPreprocess = isHtmlPreprocess;
    }

    public String getLoopSplit() {
        return loopSplit;
    }

    public void setLoopSplit(String loopSplit) {
        this.loopSplit = loopSplit;
    }

    public Long getRulesVerId() {
        return rulesVerId;
    }

    public void setRulesVerId(Long rulesVerId) {
        this.rulesVerId = rulesVerId;
    }

    public String getSelectExpress() {
        return selectExpress;
    }

    public void setSelectExpress(String selectExpress) {
        this.selectExpress = selectExpress;
    }

    public String getSelectType() {
        return selectType;
    }

    public void setSelectType(String selectType) {
        this.selectType = selectType;
    }

    public String getSelectAttr() {
        return selectAttr;
    }

    public void setSelectAttr(String selectAttr) {
        this.selectAttr = selectAttr;
    }

    public String getIsFetchUrl() {
        return isFetchUrl;
    }

    public void setIsFetchUrl(String isFetchUrl) {
        this.isFetchUrl = isFetchUrl;
    }

    public String getFetchUrlHttpRequestParams() {
        return fetchUrlHttpRequestParams;
    }

    public void setFetchUrlHttpRequestParams(String fetchUrlHttpRequestParams) {
        this.fetchUrlHttpRequestParams = fetchUrlHttpRequestParams;
    }

    public Boolean getUnique() {
        return unique;
    }

    public void setUnique(Boolean unique) {
        this.unique = unique;
    }

    public String getAutoProperty() {
        return autoProperty;
    }

    public void setAutoProperty(String autoProperty) {
        this.autoProperty = autoProperty;
    }

    public Boolean getFetchUrlAutoExtract() {
        return fetchUrlAutoExtract;
    }

    public void setFetchUrlAutoExtract(Boolean fetchUrlAutoExtract) {
        this.fetchUrlAutoExtract = fetchUrlAutoExtract;
    }

    public Long getFetchUrlHttpRequestId() {
        return fetchUrlHttpRequestId;
    }

    public void setFetchUrlHttpRequestId(Long fetchUrlHttpRequestId) {
        this.fetchUrlHttpRequestId = fetchUrlHttpRequestId;
    }

    public Long getFileSavePluginId() {
        return fileSavePluginId;
    }

    public void setFileSavePluginId(Long fileSavePluginId) {
        this.fileSavePluginId = fileSavePluginId;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    @Override
    public Object primaryKey() {
        // Null until the object is persisted, since id comes from the identity column.
        return id;
    }
}
