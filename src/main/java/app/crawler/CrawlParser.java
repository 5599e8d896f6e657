package app.crawler;

import com.evsaro.crawler.bean.RuleBean;
import com.evsaro.crawler.bean.TextItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.QueryParser;
import org.jsoup.select.Selector;

/**
 * Extracts data from a fetched page by a group of rules. Each rule finds its values by its search mode:
 * "csspath" (the elements of selectExpress: their selectAttr, else their html when selectType is "html", else
 * their text), "regex" (the matches of searchRegex, group 1 when it has a group), "label" (labelCombination with
 * each ${name} replaced by the value of that rule in the same record), else the texts between startString and
 * endString. A rule with isConvertEncoding "true" converts each value by its convertEncode list
 * ({@link TextTransformProcessor}). Then the text filters apply: excludeHtmlTags, excludeText, regexFilter, textLen,
 * mustContainText and cantContainText (as regular expressions when their isRegex flag is "true"; a value they reject
 * is empty); isAbsolute makes a value an absolute URL. A rule with isDownload "true" runs its file-save plugin on
 * each value ({@link FileSaveManager}, the page URL as base URL). A rule with isLoop "true", or every rule when the
 * site's isLoop is set, gives one record per value, the others give their first value to every record; an empty
 * value takes defaultValue when isDefaultValue is "true"; a record where a rule with isCantNull "true" is empty is
 * dropped; the values of rules with isTemp "true" are marked skipped.
 */
public final class CrawlParser {

    private CrawlParser() {
    }

    /** Adds to records one list per record: a copy of each rule of the group holding its value. */
    public static void parseRules(List<RuleBean> rules, List<List<RuleBean>> records, CrawlConfig config,
            FetchCallback page, String url) {
        // A null body becomes "" so the regex and start/end searches always get a string to scan.
        String html = page.getBody() == null ? "" : page.getBody();
        // The final URL is preferred as the base, so relative links resolve against the page
        // actually fetched; Jsoup is given "" when neither URL is known.
        String base = page.getFinalUrl() != null ? page.getFinalUrl() : url;
        Document doc = Jsoup.parse(html, base == null ? "" : base);
        Map<String, List<String>> found = new HashMap<String, List<String>>();
        // Starts at 1 so a group with no loop rule, or whose loop rules found nothing, still gives
        // one record. Example: loop rules with 3 and 5 values give 5 records, and the first rule
        // is null in records 4 and 5.
        int count = 1;
        for (RuleBean rule : rules) {
            // Label rules get no entry in found; they are combined per record in the second pass.
            if (!"label".equals(rule.getSearchMode())) {
                List<String> values = new ArrayList<String>();
                for (String value : search(rule, doc, html)) {
                    values.add(filter(rule, value, base));
                }
                // Rules are keyed by name, so a later rule with the same name replaces an earlier
                // one's values for both.
                found.put(rule.getName(), values);
                if (config.isLoop() || isTrue(rule.getIsLoop())) {
                    count = Math.max(count, values.size());
                }
            }
        }
        for (int i = 0; i < count; i++) {
            Map<String, String> row = new HashMap<String, String>();
            List<RuleBean> record = new ArrayList<RuleBean>();
            boolean complete = true;
            for (RuleBean rule : rules) {
                List<String> values = found.get(rule.getName());
                String value = null;
                if (values != null) {
                    // Non-loop rules give their first value to every record.
                    int at = config.isLoop() || isTrue(rule.getIsLoop()) ? i : 0;
                    value = at < values.size() ? values.get(at) : null;
                    row.put(rule.getName(), value);
                }
                record.add(copy(rule, value));
            }
            // Runs in rule order, so a label sees only the labels before it; names not yet in row
            // become "".
            for (RuleBean item : record) {
                if ("label".equals(item.getSearchMode())) {
                    // When labelCombination is null, defaultValue is used as the expression.
                    item.setValue(combine(item.getLabelCombination() != null ? item.getLabelCombination()
                            : item.getDefaultValue(), row));
                    row.put(item.getName(), item.getValue());
                }
                // The default is applied before the isCantNull check, so a defaulted value keeps
                // the record.
                if ((item.getValue() == null || item.getValue().isEmpty()) && isTrue(item.getIsDefaultValue())) {
                    item.setValue(item.getDefaultValue());
                }
                if ((item.getValue() == null || item.getValue().isEmpty()) && isTrue(item.getIsCantNull())) {
                    complete = false;
                }
            }
            if (complete) {
                records.add(record);
            }
        }
    }

    private static List<String> search(RuleBean rule, Document doc, String html) {
        List<String> values = new ArrayList<String>();
        if ("csspath".equals(rule.getSearchMode())) {
            // An attribute, when set, wins over selectType.
            for (Element e : doc.select(rule.getSelectExpress())) {
                String attr = rule.getSelectAttr();
                if (attr != null && !attr.isEmpty()) {
                    values.add(e.attr(attr));
                } else {
                    values.add("html".equalsIgnoreCase(rule.getSelectType()) ? e.html() : e.text());
                }
            }
        } else if ("regex".equals(rule.getSearchMode())) {
            // DOTALL lets "." span lines; an unmatched group 1 gives "".
            Matcher m = Pattern.compile(rule.getSearchRegex(), Pattern.DOTALL).matcher(html);
            while (m.find()) {
                values.add(m.groupCount() > 0 ? StringUtils.defaultString(m.group(1)) : m.group());
            }
        } else if (rule.getStartString() != null && !rule.getStartString().isEmpty() && rule.getEndString() != null
                && !rule.getEndString().isEmpty()) {
            // Each search resumes after the end string, so matches never overlap; a start with no
            // end after it stops the search. Example: "<b>a</b><b>c" with "<b>" and "</b>" gives
            // only "a".
            int from = html.indexOf(rule.getStartString());
            while (from >= 0) {
                int start = from + rule.getStartString().length();
                int end = html.indexOf(rule.getEndString(), start);
                if (end < 0) {
                    break;
                }
                values.add(html.substring(start, end));
                from = html.indexOf(rule.getStartString(), end + rule.getEndString().length());
            }
        }
        return values;
    }

    /** The value after the rule's text filters, or null when a filter rejects it. */
    private static String filter(RuleBean rule, String value, String base) {
        // Conversion runs first, so every filter below sees the converted text.
        if (isTrue(rule.getIsConvertEncoding())) {
            TextItem item = new TextItem(value, true,
                    rule.getConvertEncode() == null ? null : Arrays.asList(rule.getConvertEncode()));
            new TextTransformProcessor().processItem(item, null, null, null, (i, items, rItems, params) -> {
            });
            value = item.getText();
        }
        if (rule.getExcludeHtmlTags() != null) {
            for (String tag : rule.getExcludeHtmlTags()) {
                // Removes opening, closing and self-closing tags of that name in any case, keeping
                // their content. The name is quoted, and only whitespace may follow it, so "b"
                // does not strip "<br>".
                value = value.replaceAll("(?is)</?" + Pattern.quote(tag) + "(\\s[^>]*)?/?>", "");
            }
        }
        if (rule.getExcludeText() != null) {
            for (String text : rule.getExcludeText()) {
                // In regex mode each text is a pattern; otherwise every literal occurrence is
                // removed.
                value = isTrue(rule.getIsRegexExcludeText()) ? value.replaceAll(text, "") : value.replace(text, "");
            }
        }
        if (rule.getRegexFilter() != null && !rule.getRegexFilter().isEmpty()) {
            Matcher m = Pattern.compile(rule.getRegexFilter(), Pattern.DOTALL).matcher(value);
            // A filter that does not match gives "", not null.
            value = !m.find() ? "" : m.groupCount() > 0 ? StringUtils.defaultString(m.group(1)) : m.group();
        }
        // Trimming comes before the length cut, so textLen counts trimmed characters.
        value = value.trim();
        // A null or non-positive textLen means no limit.
        if (rule.getTextLen() != null && rule.getTextLen() > 0 && value.length() > rule.getTextLen()) {
            value = value.substring(0, rule.getTextLen());
        }
        if (rule.getMustContainText() != null) {
            for (String text : rule.getMustContainText()) {
                if (!contains(value, text, rule.getIsRegexMustContainText())) {
                    // Every mustContainText entry must match; null then counts as empty for
                    // defaults and isCantNull.
                    return null;
                }
            }
        }
        if (rule.getCantContainText() != null) {
            for (String text : rule.getCantContainText()) {
                if (contains(value, text, rule.getIsRegexCantContainText())) {
                    return null;
                }
            }
        }
        // An empty value is left empty; when the URL cannot be built, the value stays as it was.
        if (isTrue(rule.getIsAbsolute()) && !value.isEmpty()) {
            String url = UrlBuilder.build(rule.getAbsoluteUrlBase() != null ? rule.getAbsoluteUrlBase() : base, value);
            value = url != null ? url : value;
        }
        if (isTrue(rule.getIsDownload()) && rule.getFileSavePlugin() != null) {
            // The plugin's result replaces the value.
            value = ConfigFactory.getInstance().getAppContext().getFileSaveManager().runFileSavePlugin(
                    (FetchRequest) rule.getFileSavePlugin(), value, rule.getFileSavePluginRegex(), base,
                    rule.getFileSaveSubDir(), rule.getSiteId(), null);
        }
        return value;
    }

    private static boolean contains(String value, String text, String isRegex) {
        return isTrue(isRegex) ? Pattern.compile(text).matcher(value).find() : value.contains(text);
    }

    private static String combine(String expression, Map<String, String> row) {
        if (expression == null) {
            return null;
        }
        // An unknown ${name} becomes ""; quoteReplacement keeps "$" and "\" in values literal.
        Matcher m = Pattern.compile("\\$\\{([^}]+)\\}").matcher(expression);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = row.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static RuleBean copy(RuleBean rule, String value) {
        // A deep copy, so setting the value never changes the shared rule; RuleBean must be
        // serializable.
        RuleBean item = (RuleBean) SerializationUtils.clone(rule);
        item.setValue(value);
        item.setSkipped(isTrue(rule.getIsTemp()));
        return item;
    }

    /**
     * Case-insensitive; null is false.
     */
    private static boolean isTrue(String flag) {
        return "true".equalsIgnoreCase(flag);
    }

    /** Logs each csspath rule of the records whose selector does not parse. */
    public static void checkRules(AppContext context, List<List<RuleBean>> records) {
        for (List<RuleBean> record : records) {
            for (RuleBean rule : record) {
                if ("csspath".equals(rule.getSearchMode()) && rule.getSelectExpress() != null) {
                    try {
                        // A bad selector is only logged; the rule stays in the record.
                        QueryParser.parse(rule.getSelectExpress());
                    } catch (Selector.SelectorParseException e) {
                        context.getLogService().writeLog(rule.getSiteId(), LogType.LOGS.name(),
                                rule.getName() + ": " + e.getMessage());
                    }
                }
            }
        }
    }

    /** The items of a record that are its data: without the variables and the values marked skipped. */
    public static List<RuleBean> parseRuleGroup(List<RuleBean> record) {
        List<RuleBean> data = new ArrayList<RuleBean>();
        for (RuleBean item : record) {
            // The skipped mark comes from isTemp in copy.
            if (!item.isSysVar() && !item.isSkipped()) {
                data.add(item);
            }
        }
        return data;
    }
}
