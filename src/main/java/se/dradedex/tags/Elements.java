package se.dradedex.tags;

/**
 * Finds elements in a text. In template mode scriptlets <code>&lt;% ... %&gt;</code>
 * and expressions <code>${...}</code> are opaque, so markup inside them is not
 * seen; otherwise comments <code>&lt;!-- --&gt;</code> and processing
 * instructions <code>&lt;? ?&gt;</code> are skipped. Nested elements of the
 * same name are balanced.
 */
public class Elements {

    /**
     * @param name a tag name, or a namespace such as <code>ja:</code> that matches
     * any element in it.
     * @param doc the text to search.
     * @param template true for a skin template.
     * @return the first element with that name, or <code>null</code>.
     * @throws ElementException on malformed markup.
     */
    public static Element getElementByName(String name, String doc, boolean template)
            throws ElementException {
        return getNextElement(new String[] { name }, doc, template);
    }

    /**
     * @param names tag names or namespaces; <code>%</code> stands for a scriptlet
     * and <code>$</code> for an expression.
     * @return the element that comes first, or <code>null</code>.
     * @throws ElementException on malformed markup.
     */
    public static Element getNextElement(String[] names, String doc, boolean template)
            throws ElementException {
        int i = 0;
        while (i < doc.length()) {
            int skip = skip(doc, i, template);
            if (skip > i) {
                String kind = doc.startsWith("<%", i) ? "%" : doc.startsWith("${", i) ? "$" : "";
                if (matches(names, kind)) {
                    int end = skip - (kind.equals("%") ? 2 : 1);
                    return new Element(kind, doc.substring(0, i), doc.substring(i + 2, end), doc.substring(skip));
                }
                i = skip;
            } else if (doc.charAt(i) == '<' && matches(names, tagName(doc, i))) {
                return element(tagName(doc, i), doc, i, template);
            } else {
                i++;
            }
        }
        return null;
    }

    /**
     * @return the content of the first element with this name, or <code>null</code>.
     * @throws ElementException on malformed markup.
     */
    public static String contentOfElement(String name, String doc) throws ElementException {
        Element el = getElementByName(name, doc, false);
        return el != null ? el.getContent() : null;
    }

    /**
     * @return the text without <code>&lt;!-- ... --&gt;</code> comments.
     * @throws ElementException on an unterminated comment.
     */
    public static String stripComments(String s) throws ElementException {
        return strip(s, "<!--", "-->");
    }

    /**
     * @return the text without <code>&lt;%-- ... --%&gt;</code> comments.
     * @throws ElementException on an unterminated comment.
     */
    public static String stripJSPComments(String s) throws ElementException {
        return strip(s, "<%--", "--%>");
    }

    /**
     * @return the first scriptlet in the text, or <code>null</code>.
     * @throws ElementException on an unterminated scriptlet or expression.
     */
    public static Element getScriptlet(String s) throws ElementException {
        return getNextElement(new String[] { "%" }, s, true);
    }

    /**
     * @return the first expression <code>${...}</code> in the text, or <code>null</code>.
     * @throws ElementException on an unterminated scriptlet or expression.
     */
    public static Element getExpressionLanguage(String s) throws ElementException {
        return getNextElement(new String[] { "$" }, s, true);
    }

    private static String strip(String s, String open, String close) throws ElementException {
        StringBuilder buf = new StringBuilder();
        int i = 0;
        int start;
        while ((start = s.indexOf(open, i)) != -1) {
            int end = s.indexOf(close, start + open.length());
            if (end == -1) {
                throw new ElementException("Unterminated comment at " + excerpt(s, start));
            }
            buf.append(s.substring(i, start));
            i = end + close.length();
        }
        return buf.append(s.substring(i)).toString();
    }

    /**
     * @return the index after a scriptlet, expression, comment or processing
     * instruction starting at i, or i if there is none.
     * @throws ElementException if it is unterminated.
     */
    private static int skip(String doc, int i, boolean template) throws ElementException {
        String[][] regions = template ? new String[][] { { "<%", "%>" }, { "${", "}" } }
                : new String[][] { { "<!--", "-->" }, { "<?", "?>" } };
        for (int r = 0; r < regions.length; r++) {
            if (doc.startsWith(regions[r][0], i)) {
                int end = doc.indexOf(regions[r][1], i + regions[r][0].length());
                if (end == -1) {
                    throw new ElementException("Unterminated " + regions[r][0] + " at " + excerpt(doc, i));
                }
                return end + regions[r][1].length();
            }
        }
        return i;
    }

    private static boolean matches(String[] names, String tag) {
        for (int i = 0; i < names.length; i++) {
            if (tag.equals(names[i])
                    || (names[i].endsWith(":") && tag.startsWith(names[i]) && tag.length() > names[i].length())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the name of the tag starting at i, up to white space, / or &gt;.
     */
    private static String tagName(String doc, int i) {
        int end = i + 1;
        while (end < doc.length() && !Character.isWhitespace(doc.charAt(end))
                && doc.charAt(end) != '/' && doc.charAt(end) != '>') {
            end++;
        }
        return doc.substring(i + 1, end);
    }

    /**
     * @return the index of the &gt; that ends the tag starting at i.
     */
    private static int tagEnd(String doc, int i, boolean template) throws ElementException {
        for (int j = i + 1; j < doc.length(); j++) {
            char c = doc.charAt(j);
            int skip = template ? skip(doc, j, true) : j;
            if (skip > j) {
                j = skip - 1;
            } else if (c == '"' || c == '\'') {
                j = AttributeTokenizer.closingQuote(doc, j + 1, c);
                if (j == -1) {
                    break;
                }
            } else if (c == '>') {
                return j;
            }
        }
        throw new ElementException("Unterminated tag at " + excerpt(doc, i));
    }

    /**
     * Reads the element whose start tag begins at i, up to its balanced end tag.
     */
    private static Element element(String name, String doc, int i, boolean template)
            throws ElementException {
        int end = tagEnd(doc, i, template);
        boolean empty = doc.charAt(end - 1) == '/';
        String attrs = doc.substring(i + 1 + name.length(), empty ? end - 1 : end);
        Element el = null;
        if (empty) {
            el = new Element(name, doc.substring(0, i), "", doc.substring(end + 1));
        }
        int depth = 1;
        int j = end + 1;
        while (el == null) {
            if (j >= doc.length()) {
                throw new ElementException("Missing end tag </" + name + "> for " + excerpt(doc, i));
            }
            int skip = skip(doc, j, template);
            if (skip > j) {
                j = skip;
            } else if (doc.startsWith("</", j) && tagName(doc, j + 1).equals(name)) {
                int close = tagEnd(doc, j, false);
                if (--depth == 0) {
                    el = new Element(name, doc.substring(0, i), doc.substring(end + 1, j), doc.substring(close + 1));
                }
                j = close + 1;
            } else if (doc.charAt(j) == '<' && tagName(doc, j).equals(name)) {
                int close = tagEnd(doc, j, template);
                if (doc.charAt(close - 1) != '/') {
                    depth++;
                }
                j = close + 1;
            } else {
                j++;
            }
        }
        AttributeTokenizer.tokenize(attrs, el.getAttributes());
        return el;
    }

    private static String excerpt(String doc, int i) {
        return doc.substring(i, Math.min(i + 40, doc.length()));
    }
}
