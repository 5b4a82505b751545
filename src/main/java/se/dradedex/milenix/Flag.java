/*
 * Lists the flags an album object can carry, each tied to a named icon from Icons and a color.
 * toString gives a localized name from the key "flag." plus the lower-case constant name, for
 * example flag.review for Review. getIcon() returns the icon loaded once per constant, while
 * getIcon(size) draws a new rounded square in the flag's color on every call.
 */
package se.dradedex.milenix;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public enum Flag {
    NoFlag("small.flag.empty", Color.black), 
    Select("small.flag.red", new Color(232, 49, 46)), 
    Second("small.flag.yellow", new Color(236, 187, 79)), 
    Review("small.flag.blue", new Color(72, 171, 233)), 
    Approved("small.flag.green", new Color(80, 177, 70));
    
    public String toString() { return Msg.get("flag." + name().toLowerCase()); }
    
    private final Icon icon;
    private final Color color;
    
    private Flag(String iconName, Color color) {
        this.color = color;
        this.icon = Icons.getIcon(iconName);
    }
    
    public Icon getIcon() {
        return icon;
    }
    
    public Icon getIcon(int size) {
        // Render our own flag, use .5 to get lines on pixel border to render crisp
        BufferedImage bi = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        // Nudge to correct position
        g.translate(-.5, -.5);
        g.setColor(color);
        // Example: size 16 gives side 12, margin 2 and corner arc 6, which centers a 12-pixel
        // square in the 16-pixel image.
        int side = (int)(size * 0.75);
        int margin = (size - side) / 2;
        int radius = side / 2;
        // NoFlag is drawn as a black outline only, and every other flag as a filled square.
        if (this == NoFlag) g.drawRoundRect(margin, margin, side, side, radius, radius);
        else g.fillRoundRect(margin, margin, side, side, radius, radius);
        g.dispose();
        return new ImageIcon(bi);
    }
}
