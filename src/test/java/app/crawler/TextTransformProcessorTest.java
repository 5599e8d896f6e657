package app.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evsaro.crawler.bean.TextItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The text step of the processor chain: transforms in their order, and every item handed on.
 */
class TextTransformProcessorTest {

    /**
     * Every item the processor hands to the next step is collected here, so a test can check what
     * was passed on.
     */
    private final List<TextItem> passed = new ArrayList<TextItem>();

    private String process(TextItem item) {
        ProcessCallback<TextItem> next = (i, items, rItems, params) -> passed.add(i);
        new TextTransformProcessor().process(item, null, null, null, next);
        // The item passed on must be the same item, so its text is changed in place and read back
        // afterwards.
        assertEquals(item, passed.get(passed.size() - 1));
        return item.getText();
    }

    @Test
    void transformsApplyInTheirOrder() {
        // URL decoding gives "a &lt;b&gt;", and then the HTML step turns that into "a <b>".
        assertEquals("a <b>", process(new TextItem("a+%26lt%3Bb%26gt%3B", true, Arrays.asList("urlDecoder", "html"))));
        // An unknown transform name leaves the text as it is, and the chain carries on with the
        // next one.
        assertEquals("%E4%B8%AD%26", process(new TextItem("&#20013;&", true, Arrays.asList("ascii", "nope", "urlEncoder"))));
        assertEquals("\u4e2d", process(new TextItem("\\u4e2d", true, Arrays.asList("unicode"))));
    }

    @Test
    void itemsWithoutTransformsPassUnchanged() {
        // With the flag false, the listed transforms are not applied.
        assertEquals("&amp;", process(new TextItem("&amp;", false, Arrays.asList("html"))));
        assertEquals("&amp;", process(new TextItem("&amp;", true, null)));
        assertEquals("", process(new TextItem("", true, Arrays.asList("urlEncoder"))));
        // One item is passed on per call, even when nothing was transformed.
        assertEquals(3, passed.size());
    }
}
