package com.evsaro.crawler.bean;

import com.evsaro.crawler.model.Crawler_HttpInterTable;
import com.evsaro.crawler.model.Crawler_HttpRequestTable;

import java.io.Serializable;

/**
 * One extraction rule of a rule group, as the crawler applies it to a page, and the value it extracted.
 * Rule groups are lists of these beans; labelType "2" marks a variable (such as SYS_VAR_NEXTLINKMATCHRULES).
 */
public class RuleBean implements Serializable {

    /**
     * Changing this breaks reading back beans serialized under the old value, such as stored rule
     * groups.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String isAbsolute;
    private String isCantNull;
    private String isOffset;
    private String searchMode;
    private String searchRegex;
    private String startString;
    private String endString;
    private String[] excludeHtmlTags;
    private String[] mustContainText;
    private String[] cantContainText;
    private String[] excludeText;
    private String[] replaceText;
    private String regexFilter;
    private String functionExpression;
    /**
     * Wrapper types, so either may be null when the rule leaves it unset.
     */
    private Integer textLen;
    private Integer index;
    private String mergeRules;
    private String filterSort;
    private String valueFromLabel;
    private String isPublic;
    private String isDownload;
    private String fileSavePluginRegex;
    private String isTemp;
    private String isLoop;
    private String isStartPosition;
    private String labelType;
    private String isConvertEncoding;
    private String[] convertEncode;
    private String isRegexMustContainText;
    private String isRegexCantContainText;
    private String isRegexExcludeText;
    private String isRegexReplaceText;
    private String isDefaultValue;
    private String defaultValue;
    private String labelCombination;
    private String fileSaveSubDir;
    private String absoluteUrlRegex;
    private String absoluteUrlBase;
    private Long filterInterId;
    private Long filterPluginId;
    private String isDataOrigin;
    private String dataOrigin;
    private String javascriptFilter;
    private Long siteId;
    private String isSingleMatch;
    private String textComposition;
    private String isHtmlPreprocess;
    private String loopSplit;
    private Long rulesVerId;
    private String selectExpress;
    private String selectType;
    private String selectAttr;
    private String isFetchUrl;
    private String fetchUrlHttpRequestParams;
    /**
     * Taken from the constructor and read through isUnique().
     */
    private boolean unique;
    private String autoProperty;
    /**
     * A Boolean, so null is a third state distinct from false.
     */
    private Boolean fetchUrlAutoExtract;

    /**
     * Not set by the constructor; these stay null until their setters are called.
     */
    private Crawler_HttpRequestTable fetchUrlHttpRequest;
    private Crawler_HttpInterTable filterInter;
    private Serializable filterPlugin;
    private Serializable fileSavePlugin;

    /** The value extracted for this rule. */
    private String value;

    /** Set when the extracted value is left out of the results. */
    private boolean skipped;

    /**
     * The unusedN parameters are slots the caller always passes as null.
     */
    public RuleBean(Long id, Object unused2, String name, String isAbsolute, String isCantNull, String isOffset,
            String searchMode, String searchRegex, String startString, String endString, String[] excludeHtmlTags,
            String[] mustContainText, String[] cantContainText, String[] excludeText, String[] replaceText,
            String regexFilter, String functionExpression, Integer textLen, Integer index, Object unused20,
            String mergeRules, String filterSort, String valueFromLabel, String isPublic, Object unused25,
            String isDownload, String fileSavePluginRegex, String isTemp, String isLoop, String isStartPosition,
            String labelType, String isConvertEncoding, String[] convertEncode, String isRegexMustContainText,
            String isRegexCantContainText, String isRegexExcludeText, String isRegexReplaceText,
            String isDefaultValue, String defaultValue, String labelCombination, String fileSaveSubDir,
            String absoluteUrlRegex, String absoluteUrlBase, Object unused44, Object unused45, Long filterInterId,
            Long filterPluginId, String isDataOrigin, String dataOrigin, String javascriptFilter, Long siteId,
            String isSingleMatch, String textComposition, String isHtmlPreprocess, String loopSplit, Long rulesVerId,
            String selectExpress, String selectType, String selectAttr, String isFetchUrl, Object unused61,
            String fetchUrlHttpRequestParams, boolean unique, String autoProperty, Boolean fetchUrlAutoExtract) {
        // Most parameters are Strings, so swapping two of them still compiles; the order must
        // match this list exactly. The unusedN parameters are dropped and never stored.
        this.id = id;
        this.name = name;
        this.isAbsolute = isAbsolute;
        this.isCantNull = isCantNull;
        this.isOffset = isOffset;
        this.searchMode = searchMode;
        this.searchRegex = searchRegex;
        this.startString = startString;
        this.endString = endString;
        // The arrays are stored as passed, without a copy, so later changes to the caller's arrays
        // show up in this bean.
        this.excludeHtmlTags = excludeHtmlTags;
        this.mustContainText = mustContainText;
        this.cantContainText = cantContainText;
        this.excludeText = excludeText;
        this.replaceText = replaceText;
        this.regexFilter = regexFilter;
        this.functionExpression = functionExpression;
        this.textLen = textLen;
        this.index = index;
        this.mergeRules = mergeRules;
        this.filterSort = filterSort;
        this.valueFromLabel = valueFromLabel;
        this.isPublic = isPublic;
        this.isDownload = isDownload;
        this.fileSavePluginRegex = fileSavePluginRegex;
        this.isTemp = isTemp;
        this.isLoop = isLoop;
        this.isStartPosition = isStartPosition;
        this.labelType = labelType;
        this.isConvertEncoding = isConvertEncoding;
        this.convertEncode = convertEncode;
        this.isRegexMustContainText = isRegexMustContainText;
        this.isRegexCantContainText = isRegexCantContainText;
        this.isRegexExcludeText = isRegexExcludeText;
        this.isRegexReplaceText = isRegexReplaceText;
        this.isDefaultValue = isDefaultValue;
        this.defaultValue = defaultValue;
        this.labelCombination = labelCombination;
        this.fileSaveSubDir = fileSaveSubDir;
        this.absoluteUrlRegex = absoluteUrlRegex;
        this.absoluteUrlBase = absoluteUrlBase;
        this.filterInterId = filterInterId;
        this.filterPluginId = filterPluginId;
        this.isDataOrigin = isDataOrigin;
        this.dataOrigin = dataOrigin;
        this.javascriptFilter = javascriptFilter;
        this.siteId = siteId;
        this.isSingleMatch = isSingleMatch;
        this.textComposition = textComposition;
        this.isHtmlPreprocess = isHtmlPreprocess;
        this.loopSplit = loopSplit;
        this.rulesVerId = rulesVerId;
        this.selectExpress = selectExpress;
        this.selectType = selectType;
        this.selectAttr = selectAttr;
        this.isFetchUrl = isFetchUrl;
        this.fetchUrlHttpRequestParams = fetchUrlHttpRequestParams;
        this.unique = unique;
        this.autoProperty = autoProperty;
        this.fetchUrlAutoExtract = fetchUrlAutoExtract;
    }

    public String getName() {
        return name;
    }

    public String getIsAbsolute() {
        return isAbsolute;
    }

    public String getIsCantNull() {
        return isCantNull;
    }

    public String getSearchMode() {
        return searchMode;
    }

    public String getSearchRegex() {
        return searchRegex;
    }

    public String getStartString() {
        return startString;
    }

    public String getEndString() {
        return endString;
    }

    /**
     * Returns the stored array itself; changing its elements changes this rule.
     */
    public String[] getExcludeHtmlTags() {
        return excludeHtmlTags;
    }

    public String[] getMustContainText() {
        return mustContainText;
    }

    public String[] getCantContainText() {
        return cantContainText;
    }

    public String[] getExcludeText() {
        return excludeText;
    }

    public String getRegexFilter() {
        return regexFilter;
    }

    public Integer getTextLen() {
        return textLen;
    }

    public String getIsTemp() {
        return isTemp;
    }

    public String getIsLoop() {
        return isLoop;
    }

    public String getIsDownload() {
        return isDownload;
    }

    public String getFileSavePluginRegex() {
        return fileSavePluginRegex;
    }

    public String getFileSaveSubDir() {
        return fileSaveSubDir;
    }

    public String getIsConvertEncoding() {
        return isConvertEncoding;
    }

    public String[] getConvertEncode() {
        return convertEncode;
    }

    public String getLabelType() {
        return labelType;
    }

    public String getIsRegexMustContainText() {
        return isRegexMustContainText;
    }

    public String getIsRegexCantContainText() {
        return isRegexCantContainText;
    }

    public String getIsRegexExcludeText() {
        return isRegexExcludeText;
    }

    public String getIsDefaultValue() {
        return isDefaultValue;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getLabelCombination() {
        return labelCombination;
    }

    public String getAbsoluteUrlBase() {
        return absoluteUrlBase;
    }

    public Long getSiteId() {
        return siteId;
    }

    /**
     * Returns rulesVerId under a different name.
     */
    public Long getVersionId() {
        return rulesVerId;
    }

    public String getSelectExpress() {
        return selectExpress;
    }

    public String getSelectType() {
        return selectType;
    }

    public String getSelectAttr() {
        return selectAttr;
    }

    /** True for a variable rule (labelType "2"). */
    public boolean isSysVar() {
        // Written as "2".equals(...) so a null labelType yields false rather than throwing.
        return "2".equals(labelType);
    }

    public void setFetchUrlHttpRequest(Crawler_HttpRequestTable fetchUrlHttpRequest) {
        this.fetchUrlHttpRequest = fetchUrlHttpRequest;
    }

    public void setFilterInter(Crawler_HttpInterTable filterInter) {
        this.filterInter = filterInter;
    }

    public void setFilterPlugin(Serializable filterPlugin) {
        this.filterPlugin = filterPlugin;
    }

    /** The file-save plugin of a download rule, as a crawl runs it (an app.crawler.FetchRequest). */
    public Serializable getFileSavePlugin() {
        return fileSavePlugin;
    }

    public void setFileSavePlugin(Serializable fileSavePlugin) {
        this.fileSavePlugin = fileSavePlugin;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isSkipped() {
        return skipped;
    }

    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }

    public boolean isUnique() {
        return unique;
    }
}
