package se.dradedex.tags;

import java.util.Map;
import java.util.Properties;

/**
 * Splits an attribute string such as <code>a="1" b='2' c=3 flag</code> into
 * names and values. Quoted values may hold scriptlets <code>&lt;% ... %&gt;</code>
 * with quotes of their own. The entities <code>&amp;amp; &amp;lt; &amp;gt;
 * &amp;quot; &amp;apos;</code> are decoded; an attribute without a value gets
 * the empty string.
 */
public class AttributeTokenizer {

    /**
     * @param attrs the attribute string.
     * @return the attributes by name.
     * @throws ElementException on a missing name or value, or an unterminated quote.
     */
    public static Properties getProperties(String attrs) throws ElementException {
        Properties props = new Properties();
        tokenize(attrs, props);
        return props;
    }

    /**
     * Puts the attributes of <code>s</code> into <code>map</code>.
     */
    static void tokenize(String s, Map map) throws ElementException {
        int n = s.length();
        int i = skipSpace(s, 0);
        while (i < n) {
            int start = i;
            while (i < n && !Character.isWhitespace(s.charAt(i)) && s.charAt(i) != '=') {
                i++;
            }
            String name = s.substring(start, i);
            if (name.length() == 0) {
                throw new ElementException("Attribute name missing: " + s);
            }
            i = skipSpace(s, i);
            String value = "";
            if (i < n && s.charAt(i) == '=') {
                i = skipSpace(s, i + 1);
                if (i >= n) {
                    throw new ElementException("Value missing for attribute " + name);
                }
                char c = s.charAt(i);
                if (c == '"' || c == '\'') {
                    int end = closingQuote(s, i + 1, c);
                    if (end == -1) {
                        throw new ElementException("Unterminated value for attribute " + name);
                    }
                    value = s.substring(i + 1, end);
                    i = end + 1;
                } else {
                    start = i;
                    while (i < n && !Character.isWhitespace(s.charAt(i))) {
                        i++;
                    }
                    value = s.substring(start, i);
                }
                i = skipSpace(s, i);
            }
            map.put(name, decode(value));
        }
    }

    /**
     * @return the index of the quote that closes a value starting at
     * <code>from</code>, skipping scriptlets, or -1.
     */
    static int closingQuote(String s, int from, char quote) {
        for (int i = from; i < s.length(); i++) {
            if (s.startsWith("<%", i)) {
                i = s.indexOf("%>", i + 2);
                if (i == -1) {
                    return -1;
                }
                i++;
            } else if (s.charAt(i) == quote) {
                return i;
            }
        }
        return -1;
    }

    private static int skipSpace(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return i;
    }

    private static final String[] ENTITIES = { "&lt;", "&gt;", "&quot;", "&apos;", "&amp;" };

    private static final String CHARS = "<>\"'&";

    private static String decode(String s) {
        if (s.indexOf('&') == -1) {
            return s;
        }
        StringBuilder buf = new StringBuilder();
        int i = 0;
        next:
        while (i < s.length()) {
            for (int e = 0; e < ENTITIES.length; e++) {
                if (s.startsWith(ENTITIES[e], i)) {
                    buf.append(CHARS.charAt(e));
                    i += ENTITIES[e].length();
                    continue next;
                }
            }
            buf.append(s.charAt(i++));
        }
        return buf.toString();
    }
}
