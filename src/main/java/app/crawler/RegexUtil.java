package app.crawler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces each match of a regular expression with the text a callback
 * computes from the match.
 */
public final class RegexUtil {

    private RegexUtil() {
    }

    /**
     * Replaces every match of regex in input with what the replacer returns
     * for the whole match and the text of the given group.
     */
    public static String replaceAll(String regex, String input, Replacer replacer, int group) {
        Matcher matcher = Pattern.compile(regex).matcher(input);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            // group must exist in regex, or group() throws IndexOutOfBoundsException. A group that
            // took no part in the match gives null.
            String text = replacer.replaceEntity(matcher.group(), matcher.group(group));
            // quoteReplacement keeps $ and \ in the computed text literal, not group references.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(text));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Computes the replacement of one match.
     */
    public interface Replacer {
        String replaceEntity(String match, String groupText);
    }
}
