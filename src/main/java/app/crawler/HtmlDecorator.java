package app.crawler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decorates an HTML web page: removes its script elements, then adds a base tag
 * and a script that silences image load errors and exposes the charset and
 * user-agent through javascript functions.
 */
public class HtmlDecorator {

    public static String decorateHtml(final String html,
                                      final String charset,
                                      final String userAgent,
                                      final String resourceName,
                                      final String url) {
        String errorHandler = "document.addEventListener('readystatechange',"
                + " function(){var imgs=document.getElementsByTagName('img');"
                + "for(var i in imgs)"
                + "{var fun=imgs[i];if(fun){imgs[i].onerror=function(){}}}})";
        String baseHref = url;
        // The doctype is prepended before the script removal, so a document that already has one
        // ends up with two.
        String content = "<!DOCTYPE html>" + html;
        // Scripts are stripped before the injection, or the injected script would be removed too.
        // The lazy match removes each script element separately instead of everything between the
        // first and last.
        Pattern pattern = Pattern.compile("(<\\s*script[^>]*?>.*?</\\s*script[^>]*?>)", Pattern.DOTALL
                | Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(content);
        content = matcher.replaceAll("");

        // Search case insensitive.
        pattern = Pattern.compile("(<\\s*head[^>]*?>)", Pattern.DOTALL
                | Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(content);

        StringBuilder builder = new StringBuilder();
        // Add a base element for rendering the HTML.
        builder.append("$1<base href=\"");
        // Quoted because "$" and "\" in the values would otherwise be read as group references by
        // replaceFirst. "$1" keeps the matched head tag ahead of the added elements.
        builder.append(Matcher.quoteReplacement(String.valueOf(baseHref)));
        builder.append("\"/>");
        builder.append("<script>");
        builder.append(errorHandler);
        builder.append("; function getNewCrawlerCharset(){return '");
        builder.append(Matcher.quoteReplacement(String.valueOf(charset)));
        builder.append("';}");
        builder.append(";function getNewCrawlerUserAgent(){return '");
        builder.append(Matcher.quoteReplacement(String.valueOf(userAgent)));
        builder.append("';}");
        builder.append("</script>");
        // Only the first head tag is decorated. Without one, the page is returned with only its
        // scripts removed.
        return matcher.replaceFirst(builder.toString());
    }

}
