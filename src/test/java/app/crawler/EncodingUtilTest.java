package app.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class EncodingUtilTest {

    @Test
    void urlCodingUsesUtf8() {
        assertEquals("a+b%26%E4%B8%AD", EncodingUtil.urlEncode("a b&中"));
        assertEquals("a b&中", EncodingUtil.urlDecode("a+b%26%E4%B8%AD"));
    }

    @Test
    void numericEntitiesOfTwoToFiveDigitsAreDecoded() {
        // Two to five digits are decoded, so the one-digit "&#7;" stays as it is.
        assertEquals("a中A$b&#7;", EncodingUtil.unescapeNumericEntities("a&#20013;&#65;&#36;b&#7;"));
    }

    @Test
    void unicodeAndControlEscapesAreDecoded() {
        // Hex digits may be mixed case, "\\\\" yields one backslash, and an unknown escape such as
        // "\\q" yields its letter.
        assertEquals("中\tx\\q\n", EncodingUtil.unescapeUnicode("\\u4E2d\\tx\\\\\\q\\n"));
        assertThrows(IllegalArgumentException.class, () -> EncodingUtil.unescapeUnicode("\\u12G4"));
    }

    @Test
    void namedHtmlEntitiesAreDecoded() {
        assertEquals("<p>&\u00a0", EncodingUtil.unescapeHtml("&lt;p&gt;&amp;&nbsp;"));
    }
}
