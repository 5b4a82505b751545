package se.dradedex.util;

import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An XMLDecoder for files that someone else may have placed beside the images, such as info
 * files and saved filter lists. The document is read through once before it is decoded, and
 * refused unless it makes only plain values, colours, maps and collections of java.util and
 * objects of the given types, and calls nothing on them but their bean properties, add and put.
 */
public class SafeXMLDecoder extends XMLDecoder {
    private static final List<String> ELEMENTS = Arrays.asList("java", "object", "void", "null", "string",
            "boolean", "byte", "char", "short", "int", "long", "float", "double");
    private static final List<String> VALUES = Arrays.asList("java.lang.String", "java.lang.Boolean",
            "java.lang.Character", "java.lang.Byte", "java.lang.Short", "java.lang.Integer", "java.lang.Long",
            "java.lang.Float", "java.lang.Double", "java.awt.Color");

    /**
     * Reads the whole stream and closes it.
     * @param types the types, besides plain values and collections, that the document may make
     * @throws IOException if the stream can't be read or the document makes or calls anything else
     */
    public SafeXMLDecoder(InputStream in, Class<?>... types) throws IOException {
        super(check(in, types));
    }

    private static InputStream check(InputStream in, final Class<?>[] types) throws IOException {
        byte[] xml;
        try {
            xml = in.readAllBytes();
        } finally {
            in.close();
        }
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.newSAXParser().parse(new ByteArrayInputStream(xml), new DefaultHandler() {
                public void startElement(String uri, String localName, String element, Attributes attributes)
                        throws SAXException {
                    if (!ELEMENTS.contains(element))
                        throw new SAXException("Refused element " + element);
                    for (int i = 0; i < attributes.getLength(); i++) {
                        String name = attributes.getQName(i), value = attributes.getValue(i);
                        boolean allowed = name.equals("class") ? element.equals("java") || isAllowed(value, types)
                                : name.equals("method") ? value.equals("add") || value.equals("put")
                                : name.equals("property") ? !value.equals("class")
                                : Arrays.asList("id", "idref", "index", "code", "version").contains(name);
                        if (!allowed)
                            throw new SAXException("Refused " + name + "=\"" + value + "\"");
                    }
                }
            });
        } catch (SAXException e) {
            throw new IOException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new IOException(e.getMessage());
        }
        return new ByteArrayInputStream(xml);
    }

    private static boolean isAllowed(String className, Class<?>[] types) {
        if (VALUES.contains(className))
            return true;
        try {
            // Loaded as the decoder loads it, without running any of its code.
            Class<?> c = Class.forName(className, false, Thread.currentThread().getContextClassLoader());
            if (className.lastIndexOf('.') == "java.util".length() && className.startsWith("java.util.")
                    && (Map.class.isAssignableFrom(c) || Collection.class.isAssignableFrom(c)))
                return true;
            for (Class<?> type : types) {
                if (type.isAssignableFrom(c))
                    return true;
            }
        } catch (ClassNotFoundException e) {
        }
        return false;
    }
}
