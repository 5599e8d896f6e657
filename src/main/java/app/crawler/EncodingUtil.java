/*
 * Converts text between encoded and plain forms: URL encoding and decoding in one shared charset,
 * numeric HTML entities, backslash escapes and named HTML entities. The URL methods log failures
 * and return the input unchanged instead of throwing.
 */
package app.crawler;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.commons.lang.StringEscapeUtils;

public final class EncodingUtil {
	private static String charset = "UTF-8";

	public static String urlEncode(String s) {
		try {
			s = URLEncoder.encode(s, charset);
		} catch (Exception e) {
			ErrorLogger.logError(e);
		}
		return s;
	}

	public static String urlDecode(String s) {
		try {
			// A malformed percent sequence makes decode throw; the catch logs it and the method
			// returns s unchanged, as urlEncode does.
			s = URLDecoder.decode(s, charset);
		} catch (Exception e) {
			ErrorLogger.logError(e);
		}
		return s;
	}
	
	/**
	 * Replaces numeric HTML entities (ampersand, hash, 2 to 5 decimal digits,
	 * semicolon) with the characters they encode.
	 * 
	 * @param htmlCode
	 *            HTML Code with Numeric Entities
	 * @return HTML with the Numeric Entities replaced
	 */
	public static String unescapeNumericEntities(String htmlCode) {
		// The callback parses the captured decimal digits as a code point, so &#65; becomes 65 and
		// then "A"; one-digit or six-digit forms do not match the pattern and stay as written.
		return RegexUtil.replaceAll("&#(\\d{2,5});", htmlCode,
				new RegexUtil.Replacer() {
					@Override
					public String replaceEntity(String entity, String codePoint) {
						return Character.toString(Integer
								.parseInt(codePoint));
					}
				}, 1);
	}
	
	/**
	 * Decodes backslash-u escapes with four hex digits and the escapes for
	 * tab, carriage return, newline and form feed.
	 * 
	 * @param utfString
	 * @return String
	 */
	public static String unescapeUnicode(String utfString) {
		int length = utfString.length();
		StringBuffer sb = new StringBuffer(length);
		final int digits = 4;
		final char escape = '\\';
		final char chU = 'u';
		int i = 0;
		while (i < length) {
			char ch = utfString.charAt(i++);
			if (ch == escape) {
				char nextChar = utfString.charAt(i++);
				if (nextChar == chU) {
					int code = 0;
					for (int j = 0; j < digits; j++) {
						char aChar = utfString.charAt(i++);
						switch (aChar) {
						case '0':
						case '1':
						case '2':
						case '3':
						case '4':
						case '5':
						case '6':
						case '7':
						case '8':
						case '9':
							code = (code << 4) + aChar - '0';
							break;
						case 'A':
						case 'B':
						case 'C':
						case 'D':
						case 'E':
						case 'F':
							code = (code << 4) + 10 + aChar - 'A';
							break;
						case 'a':
						case 'b':
						case 'c':
						case 'd':
						case 'e':
						case 'f':
							code = (code << 4) + 10 + aChar - 'a';
							break;
						default:
							throw new IllegalArgumentException(
									"Malformed   \\uxxxx   encoding.");
						}
					}
					sb.append((char) code);
				} else {
					// t, r, n and f become control characters; any other character, even a second
					// backslash, is kept without its backslash.
					if (nextChar == 't')
						nextChar = '\t';
					else if (nextChar == 'r')
						nextChar = '\r';
					else if (nextChar == 'n')
						nextChar = '\n';
					else if (nextChar == 'f')
						nextChar = '\f';
					sb.append(nextChar);
				}
			} else {
				sb.append(ch);
			}

		}
		return sb.toString();
	}

	public static String unescapeHtml(String htmlCode) {
		return StringEscapeUtils.unescapeHtml(htmlCode);
	}
}
