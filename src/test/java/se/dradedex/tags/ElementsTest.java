/*
 * Exercises the string-based element parser on four kinds of input: a PAD-style XML reply, a
 * settings document it writes itself, a web host list, and skin template markup. Elements finds an
 * element by name in a string. Each returned Element gives its name, attributes, content, the text
 * before it (getPreElement) and the text after it (getPostElement). Callers walk a document by
 * searching again in the post element. AttributeTokenizer turns an attribute string into
 * Properties, and malformed input raises ElementException.
 */
package se.dradedex.tags;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The tag handling of se.dradedex.tags as the web replies, the settings files
 * and the skin templates use it.
 */
class ElementsTest {

    @Test
    void readsPadReplyAsMileNixSiteDoes() throws Exception {
        String pad = "<?xml version=\"1.0\"?>\n<!-- <Program_Version>old</Program_Version> -->\n"
                + "<XML_DIZ_INFO><Program_Info><Program_Version>8.1</Program_Version></Program_Info>\n"
                + "<MilenixExtension_Data>\n signupUrl=\"http://h/s?a=1&amp;b=2\" promotion='say \"hi\"'\n"
                + " myMileNixFileClusterSize=4096 defaultWidgets\n</MilenixExtension_Data></XML_DIZ_INFO>";
        // The commented-out Program_Version comes first in the text, yet the value found is 8.1,
        // so the XML comment is not matched.
        assertEquals("8.1", Elements.getElementByName("Program_Version", pad, false).getContent());
        Properties p = AttributeTokenizer.getProperties(
                Elements.getElementByName("MilenixExtension_Data", pad, false).getContent());
        // The entity &amp; is decoded. Single quotes may hold double quotes, a value may be
        // unquoted, and a bare name such as defaultWidgets gets an empty string.
        assertEquals("http://h/s?a=1&b=2", p.getProperty("signupUrl"));
        assertEquals("say \"hi\"", p.getProperty("promotion"));
        assertEquals("4096", p.getProperty("myMileNixFileClusterSize"));
        assertEquals("", p.getProperty("defaultWidgets"));
        assertEquals(4, p.size());
    }

    @Test
    void writesAndReadsBackSettingsAsAccountManagerDoes() throws Exception {
        Element root = new Element("ftp-accounts");
        for (int i = 1; i <= 2; i++) {
            Element el = new Element("account");
            Properties props = new Properties();
            props.setProperty("name", "Site" + i);
            props.setProperty("ftpPassword", "a<b>&\"c'" + i);
            el.setAttributes(props);
            // An Integer value is accepted and is read back as the string "21".
            el.setAttribute("ftpPort", Integer.valueOf(21));
            root.addContentElement(el);
        }
        String doc = new XMLDocument(root).toString();
        assertTrue(doc.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ftp-accounts>\n<account "), doc);
        assertTrue(doc.endsWith("/>\n</ftp-accounts>"), doc);
        // An element with no content is written in its self-closing form.
        assertEquals("<empty/>", new Element("empty").toString());

        List names = new ArrayList();
        Element ae;
        // Each search begins in the text after the previous account, so the loop visits the
        // accounts in order and stops when getElementByName returns null.
        while ((ae = Elements.getElementByName("account", doc, false)) != null) {
            Map attrs = ae.getAttributes();
            // The password's <, >, &, double and single quotes come back unchanged, so the writer
            // escapes them and the reader decodes them.
            assertEquals("a<b>&\"c'" + (names.size() + 1), attrs.get("ftpPassword"));
            assertEquals("21", ae.getAttribute("ftpPort"));
            names.add(attrs.get("name"));
            doc = ae.getPostElement();
        }
        assertEquals("[Site1, Site2]", names.toString());
    }

    @Test
    void readsWebHostListAsJSignupWizardDoes() throws Exception {
        // stripComments removes the commented-out web-host, so the first host found is A. The
        // attribute ftp-port=21 shows that unquoted values are accepted.
        String hosts = Elements.stripComments("<web-hosts><!-- <web-host name=\"x\"></web-host> -->"
                + "<web-host name=\"A\" ftp-port=21><info-en>English</info-en><info>Plain</info>"
                + "<signup-form><field>user</field><field>mail</field></signup-form></web-host>"
                + "<web-host name='B'/></web-hosts>");
        Element host = Elements.getElementByName("web-host", hosts, false);
        assertEquals("A", host.getAttribute("name"));
        // contentOfElement matches the name exactly, so the earlier info-en does not count as
        // info.
        assertEquals("Plain", Elements.contentOfElement("info", host.getContent()));
        assertNull(Elements.contentOfElement("info-sv", host.getContent()));
        String fields = Elements.getElementByName("signup-form", host.getContent(), false).getContent();
        Element field = Elements.getElementByName("field", fields, false);
        assertEquals("user", field.getContent());
        assertEquals("mail", Elements.contentOfElement("field", field.getPostElement()));
        Element b = Elements.getElementByName("web-host", host.getPostElement(), false);
        assertEquals("B", b.getAttribute("name"));
        // The self-closing host B has empty content, and only the closing tag of the list follows
        // it.
        assertEquals("", b.getContent());
        assertEquals("</web-hosts>", b.getPostElement());
    }

    @Test
    void findsTemplateElementsAsTheTemplateParserDoes() throws Exception {
        String[] names = { "ja:if", "ja:fileiterator", "%", "$" };
        String doc = "<h1>$title $titles</h1></ja:if><ja:iffy>"
                + "<ja:if test=\"<%= level > 0 && s.equals(\"a\") %>\" not>"
                + "<ja:if exists=\"x\"/><ja:if exists=\"y\">in</ja:if></ja:if>\n <ja:else>no</ja:else> tail";
        Element el = Elements.getNextElement(names, doc, true);
        assertEquals("ja:if", el.getName());
        assertEquals("<h1>$title $titles</h1></ja:if><ja:iffy>", el.getPreElement());
        // A scriptlet inside a quoted attribute may hold quotes, > and &&, and none of them ends
        // the tag.
        assertEquals("<%= level > 0 && s.equals(\"a\") %>", el.getAttribute("test"));
        assertTrue(el.getAttributes().containsKey("not"));
        // The content runs to the closing tag that pairs with this opening one. The inner ja:if
        // elements, one self-closing and one with a body, are part of the content.
        assertEquals("<ja:if exists=\"x\"/><ja:if exists=\"y\">in</ja:if>", el.getContent());
        Element elseElem = Elements.getElementByName("ja:", el.getPostElement(), true);
        assertEquals("ja:else", elseElem.getName());
        assertEquals("\n ", elseElem.getPreElement());
        assertEquals(" tail", elseElem.getPostElement());

        Element script = Elements.getNextElement(names, "a <%! int n = 1; %> b", true);
        assertEquals("%", script.getName());
        assertTrue(script.isDefinitionScriptlet());
        // For <%! the content starts after the "!", which marks a definition scriptlet rather than
        // an evaluating <%= one.
        assertEquals(" int n = 1; ", script.getContent());
        // The "<ja:if>" inside the scriptlet's string is not taken as an element.
        Element eval = Elements.getScriptlet("x=<%= \"<ja:if>\" %>;");
        assertTrue(eval.isEvalScriptlet());
        assertEquals(";", eval.getPostElement());
        Element expr = Elements.getNextElement(names, "$a ${album.title}!", true);
        assertEquals("$", expr.getName());
        // "$" matches only the braced ${...} form. The plain $a is left in the text before it, and
        // a text with only plain $ names gives null.
        assertEquals("album.title", expr.getContent());
        assertEquals("$a ", expr.getPreElement());
        // A <%-- --%> comment is removed whole, including a scriptlet inside it.
        assertEquals("ab", Elements.stripJSPComments("a<%-- <% x %> --%>b"));
        assertNull(Elements.getNextElement(names, "<p>$name and $other</p>", true));
    }

    @Test
    void malformedMarkupThrowsElementException() {
        // A tag with no closing >, an element with no closing tag, an unclosed quote and an
        // unclosed scriptlet each throw ElementException.
        assertThrows(ElementException.class, () -> Elements.getElementByName("result", "<result", false));
        assertThrows(ElementException.class,
                () -> Elements.getElementByName("ja:if", "<ja:if exists=\"x\">open", true));
        assertThrows(ElementException.class, () -> AttributeTokenizer.getProperties("a=\"open"));
        assertThrows(ElementException.class, () -> Elements.getScriptlet("<%= x"));
    }
}
