package app.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HtmlDecoratorTest {

    @Test
    void stripsScriptsAndInjectsBaseAndHelpersAfterHead() {
        // Mixed-case HEAD and SCRIPT tags, a newline inside a script and a closing "</script >"
        // with a space must all be handled; the head tag keeps its case and attributes.
        String html = "<html><HEAD lang=x><script>bad()</script></HEAD><body>"
                + "<SCRIPT type=\"a\">\nworse()</script >ok</body></html>";
        // The "$1" in the base URL must come out unchanged in the href.
        String out = HtmlDecorator.decorateHtml(html, "GBK", "UA/1", null, "http://h/a?x=$1");
        assertTrue(out.startsWith("<!DOCTYPE html><html><HEAD lang=x><base href=\"http://h/a?x=$1\"/><script>"), out);
        assertTrue(out.contains("function getNewCrawlerCharset(){return 'GBK';}"), out);
        assertTrue(out.contains("function getNewCrawlerUserAgent(){return 'UA/1';}</script></HEAD><body>ok</body>"), out);
        assertFalse(out.contains("bad()") || out.contains("worse()"), out);
    }

    @Test
    void pageWithoutHeadOnlyGetsDoctype() {
        // With no head there is nowhere to put the base and helpers, so only the doctype is added,
        // but scripts are still removed.
        assertEquals("<!DOCTYPE html><p>hi</p>", HtmlDecorator.decorateHtml("<p>hi</p><script>x</script>",
                "UTF-8", "UA", null, "http://h/"));
    }
}
