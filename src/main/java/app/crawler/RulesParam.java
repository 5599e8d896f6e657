package app.crawler;

/**
 * The fields of an extraction rule as the rule editor and the rules JSON give them; {@link CrawlRulesService} builds
 * a {@code Crawler_DataRulesTable} from them. The getters are in the order of that entity's constructor.
 */
public class RulesParam {

    private Long id;
    private Long rulesVerId;
    private Long siteId;
    private String labelType;
    private String defaultValue;
    private String isAbsolute;
    private String isCantNull;
    private String labelCombination;
    private String name;
    /**
     * Null until setUnique; after that never null, as setUnique takes a primitive.
     */
    private Boolean unique;
    private String isDataOrigin;
    private String dataOrigin;
    private String valueFromLabel;
    private String isDefaultValueFlag;
    /**
     * Array fields are stored and returned as given, not copied, so a caller's later change to the
     * array shows here.
     */
    private String[] excludeText;
    private String searchAttr;
    private String regexFilter;
    private String isConvertEncoding;
    private String[] fetchUrlFlag;
    private String fetchUrlRegex;
    private String searchMode;
    private String filterSort;
    private Long siteIdByUrl;
    private Integer sortOrder;
    private String noticeFlag;
    private String reserved;
    private String selectFilter;
    private String selectValue;
    private String selectEncoding;
    private String parentId;
    private String isTemp;
    private String[] matchFilter;
    private String dataSource;
    private String searchSelect;
    private String[] convertEncode;
    private String selectIndex;
    private Long searchExpression;
    private String isRegexExcludeText;
    private Long fetchSource;
    private String isDefaultValue;
    private String convertEncodeFlag;
    private String labelPrefix;
    private String absoluteUrlRegex;
    private String labelSuffix;
    private String escapeHtml;
    private String labelStart;
    private String labelEnd;
    private String replaceRegex;
    private String[] replaceText;
    private String dateFormat;
    private String ruleGroup;
    private String selectExpress;
    private String selectType;
    private String selectAttr;
    private String isFetchUrl;
    private String fetchUrlPattern;
    private String regexExclude;
    private String[] excludeHtmlTags;
    /**
     * Null until setFetchUrlAutoExtract; after that never null, as the setter takes a primitive.
     */
    private Boolean fetchUrlAutoExtract;
    private String labelFilter;

    /**
     * A new getter goes where its field sits in the entity constructor's argument list, to keep
     * the order the class comment names.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRulesVerId() {
        return rulesVerId;
    }

    public void setRulesVerId(Long rulesVerId) {
        this.rulesVerId = rulesVerId;
    }

    public Long getSiteId() {
        return siteId;
    }

    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }

    public String getLabelType() {
        return labelType;
    }

    public void setLabelType(String labelType) {
        this.labelType = labelType;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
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

    public String getLabelCombination() {
        return labelCombination;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * May return null, so callers unboxing it must check first.
     */
    public Boolean getUnique() {
        return unique;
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

    public String getValueFromLabel() {
        return valueFromLabel;
    }

    public void setValueFromLabel(String valueFromLabel) {
        this.valueFromLabel = valueFromLabel;
    }

    public String getIsDefaultValueFlag() {
        return isDefaultValueFlag;
    }

    /**
     * The array itself, not a copy.
     */
    public String[] getExcludeText() {
        return excludeText;
    }

    /**
     * Kept as given; the caller's array is shared.
     */
    public void setExcludeText(String[] excludeText) {
        this.excludeText = excludeText;
    }

    public String getSearchAttr() {
        return searchAttr;
    }

    public String getRegexFilter() {
        return regexFilter;
    }

    public void setRegexFilter(String regexFilter) {
        this.regexFilter = regexFilter;
    }

    public void setIsConvertEncoding(String isConvertEncoding) {
        this.isConvertEncoding = isConvertEncoding;
    }

    /**
     * The array itself, not a copy.
     */
    public String[] getFetchUrlFlag() {
        return fetchUrlFlag;
    }

    public String getFetchUrlRegex() {
        return fetchUrlRegex;
    }

    public String getSearchMode() {
        return searchMode;
    }

    public void setSearchMode(String searchMode) {
        this.searchMode = searchMode;
    }

    public String getFilterSort() {
        return filterSort;
    }

    public void setFilterSort(String filterSort) {
        this.filterSort = filterSort;
    }

    public Long getSiteIdByUrl() {
        return siteIdByUrl;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public String getNoticeFlag() {
        return noticeFlag;
    }

    public String getReserved() {
        return reserved;
    }

    public String getSelectFilter() {
        return selectFilter;
    }

    public String getSelectValue() {
        return selectValue;
    }

    public String getSelectEncoding() {
        return selectEncoding;
    }

    public String getParentId() {
        return parentId;
    }

    public String getIsTemp() {
        return isTemp;
    }

    public void setIsTemp(String isTemp) {
        this.isTemp = isTemp;
    }

    /**
     * The array itself, not a copy.
     */
    public String[] getMatchFilter() {
        return matchFilter;
    }

    public String getDataSource() {
        return dataSource;
    }

    public String getSearchSelect() {
        return searchSelect;
    }

    /**
     * The array itself, not a copy.
     */
    public String[] getConvertEncode() {
        return convertEncode;
    }

    /**
     * Kept as given; the caller's array is shared.
     */
    public void setConvertEncode(String[] convertEncode) {
        this.convertEncode = convertEncode;
    }

    public String getSelectIndex() {
        return selectIndex;
    }

    public Long getSearchExpression() {
        return searchExpression;
    }

    public String getIsRegexExcludeText() {
        return isRegexExcludeText;
    }

    public void setIsRegexExcludeText(String isRegexExcludeText) {
        this.isRegexExcludeText = isRegexExcludeText;
    }

    public Long getFetchSource() {
        return fetchSource;
    }

    public String getIsDefaultValue() {
        return isDefaultValue;
    }

    public void setIsDefaultValue(String isDefaultValue) {
        this.isDefaultValue = isDefaultValue;
    }

    public String getConvertEncodeFlag() {
        return convertEncodeFlag;
    }

    public String getLabelPrefix() {
        return labelPrefix;
    }

    public String getAbsoluteUrlRegex() {
        return absoluteUrlRegex;
    }

    public void setAbsoluteUrlRegex(String absoluteUrlRegex) {
        this.absoluteUrlRegex = absoluteUrlRegex;
    }

    public String getLabelSuffix() {
        return labelSuffix;
    }

    public String getEscapeHtml() {
        return escapeHtml;
    }

    public String getLabelStart() {
        return labelStart;
    }

    public String getLabelEnd() {
        return labelEnd;
    }

    public String getReplaceRegex() {
        return replaceRegex;
    }

    /**
     * The array itself, not a copy.
     */
    public String[] getReplaceText() {
        return replaceText;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public String getRuleGroup() {
        return ruleGroup;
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

    public String getFetchUrlPattern() {
        return fetchUrlPattern;
    }

    public String getRegexExclude() {
        return regexExclude;
    }

    /**
     * Kept as given; the caller's array is shared.
     */
    public void setExcludeHtmlTags(String[] excludeHtmlTags) {
        this.excludeHtmlTags = excludeHtmlTags;
    }

    /**
     * May return null, so callers unboxing it must check first.
     */
    public Boolean getFetchUrlAutoExtract() {
        return fetchUrlAutoExtract;
    }

    public void setLabelFilter(String labelFilter) {
        this.labelFilter = labelFilter;
    }

    /**
     * Once called, unique can no longer be null.
     */
    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    /** The unique flag again: the rule's constructor takes it where unique is null. */
    public Boolean getUniqueFlag() {
        return unique;
    }

    /** The convert-encoding flag ("true" when convertEncode is set). */
    public String getIsConvertEncoding() {
        return isConvertEncoding;
    }

    /**
     * The array itself, not a copy.
     */
    public String[] getExcludeHtmlTags() {
        return excludeHtmlTags;
    }

    /**
     * Once called, fetchUrlAutoExtract can no longer be null.
     */
    public void setFetchUrlAutoExtract(boolean fetchUrlAutoExtract) {
        this.fetchUrlAutoExtract = fetchUrlAutoExtract;
    }
}
