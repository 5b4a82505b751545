package se.dradedex.tags;

/**
 * A small XML document: the declaration followed by one root element.
 */
public class XMLDocument {
    private Element root;

    /**
     * @param root the document element.
     */
    public XMLDocument(Element root) {
        this.root = root;
    }

    /**
     * @return the XML declaration, a newline and the root element as text.
     */
    public String toString() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + root;
    }
}
