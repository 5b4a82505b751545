package se.dradedex.tags;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One element found in a text by {@link Elements}, with the text before and
 * after it, or one element built for output and written by {@link #toString()}.
 * Scriptlets <code>&lt;% ... %&gt;</code> are elements named <code>%</code>
 * and expressions <code>${...}</code> elements named <code>$</code>.
 */
public class Element {
    private String name;

    private Map attributes = new LinkedHashMap();

    private String content = "";

    private String preElement = "";

    private String postElement = "";

    private List children = new ArrayList();

    private char marker;

    /**
     * Creates an element to be written.
     * @param name the tag name.
     */
    public Element(String name) {
        this.name = name;
    }

    /**
     * Creates an element found in a text.
     */
    Element(String name, String pre, String content, String post) {
        this.name = name;
        this.preElement = pre;
        this.content = content;
        this.postElement = post;
        if (name.equals("%") && content.length() > 0
                && (content.charAt(0) == '=' || content.charAt(0) == '!')) {
            marker = content.charAt(0);
            this.content = content.substring(1);
        }
    }

    /**
     * @return the tag name, <code>%</code> for a scriptlet or <code>$</code> for an expression.
     */
    public String getName() {
        return name;
    }

    /**
     * @return the raw text between the start and end tag, empty for <code>&lt;x/&gt;</code>.
     */
    public String getContent() {
        return content;
    }

    /**
     * @return the text before the element.
     */
    public String getPreElement() {
        return preElement;
    }

    /**
     * @return the text after the element.
     */
    public String getPostElement() {
        return postElement;
    }

    /**
     * @return the attributes by name, a map the caller may change.
     */
    public Map getAttributes() {
        return attributes;
    }

    /**
     * @return the value of an attribute, or <code>null</code>.
     */
    public String getAttribute(String name) {
        Object value = attributes.get(name);
        return value != null ? value.toString() : null;
    }

    /**
     * @return the value of an attribute, or <code>defaultValue</code> if it is missing.
     */
    public String getAttribute(String name, String defaultValue) {
        String value = getAttribute(name);
        return value != null ? value : defaultValue;
    }

    /**
     * @return true if the attribute is <code>true</code>, in any case.
     */
    public boolean getBooleanAttribute(String name) {
        return "true".equalsIgnoreCase(getAttribute(name));
    }

    /**
     * Sets an attribute to the string form of a value; a null value leaves the attribute out.
     */
    public void setAttribute(String name, Object value) {
        if (value == null) {
            attributes.remove(name);
            return;
        }
        attributes.put(name, String.valueOf(value));
    }

    /**
     * Sets every attribute of a map.
     */
    public void setAttributes(Map props) {
        Iterator it = props.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            setAttribute(e.getKey().toString(), e.getValue());
        }
    }

    /**
     * Adds a child element, written after the content.
     */
    public void addContentElement(Element child) {
        children.add(child);
    }

    /**
     * @return true for <code>&lt;%= ... %&gt;</code>.
     */
    public boolean isEvalScriptlet() {
        return marker == '=';
    }

    /**
     * @return true for <code>&lt;%! ... %&gt;</code>.
     */
    public boolean isDefinitionScriptlet() {
        return marker == '!';
    }

    /**
     * @return the element as XML: the children each on a line of their own,
     * <code>&lt;name .../&gt;</code> when empty.
     */
    public String toString() {
        StringBuilder buf = new StringBuilder("<" + name);
        Iterator it = attributes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            buf.append(' ').append(e.getKey()).append("=\"").append(escape(String.valueOf(e.getValue()))).append('"');
        }
        if (children.isEmpty() && content.length() == 0) {
            return buf.append("/>").toString();
        }
        buf.append('>').append(content);
        for (int i = 0; i < children.size(); i++) {
            buf.append('\n').append(children.get(i));
        }
        if (!children.isEmpty()) {
            buf.append('\n');
        }
        return buf.append("</").append(name).append('>').toString();
    }

    private static String escape(String s) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': buf.append("&amp;"); break;
            case '<': buf.append("&lt;"); break;
            case '>': buf.append("&gt;"); break;
            case '"': buf.append("&quot;"); break;
            default: buf.append(c);
            }
        }
        return buf.toString();
    }
}
