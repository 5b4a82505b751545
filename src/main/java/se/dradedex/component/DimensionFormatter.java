package se.dradedex.component;

import java.awt.Dimension;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFormattedTextField;

/**
 * Formats a width and height as "WxH", for example "800x600". Typed text may separate the two
 * positive numbers by x, X or * with spaces around.
 */
public class DimensionFormatter extends JFormattedTextField.AbstractFormatter {

    private static final Pattern DIMENSION = Pattern.compile("\\s*(\\d{1,6})\\s*[xX*]\\s*(\\d{1,6})\\s*");

    /**
     * Parses a size.
     * @param text the typed text
     * @return the size as "WxH"
     * @throws ParseException if the text is no such size
     */
    public Object stringToValue(String text) throws ParseException {
        Matcher m = DIMENSION.matcher(text == null ? "" : text);
        if (!m.matches()) throw new ParseException("Not a size (width x height): " + text, 0);
        int width = Integer.parseInt(m.group(1));
        int height = Integer.parseInt(m.group(2));
        if (width == 0 || height == 0) throw new ParseException("Not a size (width x height): " + text, 0);
        return width + "x" + height;
    }

    /**
     * Formats a size.
     * @param value null, a Dimension or a size text
     * @return the size as "WxH", or "" for null
     * @throws ParseException if a text is no size
     */
    public String valueToString(Object value) throws ParseException {
        if (value == null) return "";
        if (value instanceof Dimension) {
            Dimension d = (Dimension)value;
            return d.width + "x" + d.height;
        }
        return (String)stringToValue(value.toString());
    }
}
