package app.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsaro.crawler.bean.RuleBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Extraction by rules: each search mode, the text filters, records of loop rules, a rule that must not be empty,
 * default values and temporary values.
 */
class CrawlParserTest {

    /**
     * Two .item entries, so the loop rules give two records. The #info div, the comment markers
     * and the h1 feed the rules that do not loop.
     */
    static final String PAGE = "<ul><li class=\"item\"><a href=\"/a1\">First <b>one</b></a><span>$10</span></li>"
            + "<li class=\"item\"><a href=\"/a2\">Second</a><span>$20</span></li></ul>"
            + "<div id=\"info\">Price: 99 USD</div><!--start-->Hello<!--end--><h1>Title</h1>";

    /** The records of the rules (JSON of rule beans) on PAGE, each as name to value. */
    static List<Map<String, String>> parse(String rulesJson) {
        FetchCallback page = new FetchCallback();
        page.setBody(PAGE);
        // parseRules fills this list in place. Each inner list is one record, holding one bean per
        // rule in rule order.
        List<List<RuleBean>> records = new ArrayList<List<RuleBean>>();
        CrawlParser.parseRules(new JsonUtil<List<RuleBean>>() {}.fromJson(rulesJson), records, new CrawlConfig(), page,
                "http://127.0.0.1/list");
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        for (List<RuleBean> record : records) {
            // LinkedHashMap keeps rule order, so the tests can compare whole records through
            // toString.
            Map<String, String> values = new LinkedHashMap<String, String>();
            for (RuleBean item : record) {
                // A temporary value stays in the record but is flagged as skipped. The suffix lets
                // a test tell it apart from a kept value.
                values.put(item.getName() + (item.isSkipped() ? "(skipped)" : ""), item.getValue());
            }
            result.add(values);
        }
        return result;
    }

    @Test
    void eachSearchModeFindsItsValues() {
        List<Map<String, String>> records = parse("["
                + "{name:'title',searchMode:'csspath',selectExpress:'.item a',isLoop:'true'},"
                + "{name:'link',searchMode:'csspath',selectExpress:'.item a',selectAttr:'href',isAbsolute:'true',isLoop:'true'},"
                + "{name:'html',searchMode:'csspath',selectExpress:'.item a',selectType:'html'},"
                + "{name:'price',searchMode:'regex',searchRegex:'Price: (\\\\d+)'},"
                + "{name:'between',startString:'<!--start-->',endString:'<!--end-->'},"
                + "{name:'both',searchMode:'label',labelCombination:'${title} at ${price}'}]");
        // Non-loop values repeat in every record. The second record gets the same price, 99, as
        // the first.
        assertEquals(2, records.size());
        assertEquals("{title=First one, link=http://127.0.0.1/a1, html=First <b>one</b>, price=99, between=Hello, "
                + "both=First one at 99}", records.get(0).toString());
        assertEquals("Second at 99", records.get(1).get("both"));
        assertEquals("http://127.0.0.1/a2", records.get(1).get("link"));
        // The pattern matches "USD", but its optional first group takes no part. The value is then
        // the empty string, not null, and the record is still made.
        assertEquals("[{unmatched=}]", parse("[{name:'unmatched',searchMode:'regex',searchRegex:'(EUR )?USD'}]").toString());
    }

    @Test
    void textFiltersShapeTheValues() {
        Map<String, String> record = parse("["
                + "{name:'tags',searchMode:'csspath',selectExpress:'.item a',selectType:'html',excludeHtmlTags:['b']},"
                + "{name:'text',searchMode:'csspath',selectExpress:'span',excludeText:['$']},"
                + "{name:'regexText',searchMode:'csspath',selectExpress:'#info',excludeText:['\\\\D'],isRegexExcludeText:'true'},"
                + "{name:'filter',searchMode:'csspath',selectExpress:'#info',regexFilter:'(\\\\d+) USD'},"
                + "{name:'len',searchMode:'csspath',selectExpress:'h1',textLen:3},"
                + "{name:'must',searchMode:'csspath',selectExpress:'h1',mustContainText:['^T'],isRegexMustContainText:'true'},"
                + "{name:'cant',searchMode:'csspath',selectExpress:'h1',cantContainText:['itl']}]").get(0);
        // "$10" minus "$" gives "10". Removing every \D from "Price: 99 USD" leaves "99". textLen
        // 3 cuts "Title" to "Tit". "Title" contains "itl", so cant is null.
        assertEquals("{tags=First one, text=10, regexText=99, filter=99, len=Tit, must=Title, cant=null}",
                record.toString());
    }

    @Test
    void recordsKeepOnlyWhatMustNotBeEmpty() {
        List<Map<String, String>> records = parse("["
                + "{name:'title',searchMode:'csspath',selectExpress:'.item a',isLoop:'true',mustContainText:['Sec'],isCantNull:'true'},"
                + "{name:'none',searchMode:'csspath',selectExpress:'.none',isDefaultValue:'true',defaultValue:'n/a'},"
                + "{name:'temp',searchMode:'csspath',selectExpress:'h1',isTemp:'true'}]");
        // Only "Second" contains "Sec", and isCantNull drops the whole "First" record. The
        // unmatched .none rule falls back to its default "n/a".
        assertEquals(1, records.size());
        assertEquals("{title=Second, none=n/a, temp(skipped)=Title}", records.get(0).toString());
        // A must-not-be-empty rule that finds nothing leaves no record at all, not an empty one.
        assertTrue(parse("[{name:'gone',searchMode:'csspath',selectExpress:'.none',isCantNull:'true'}]").isEmpty());
    }
}
