package se.dradedex.component;

import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.JTextComponent;

/**
 * Gives a text component a right-click menu with Cut, Copy, Paste, Delete and Select All. Each
 * item is enabled only when it can act on the selection, the clipboard and the editability of
 * the component. The menu is the component's popup menu, so callers may insert their own items.
 */
public class JSmartTextComponentSupport implements ActionListener, PopupMenuListener {

    private JTextComponent text;
    private JMenuItem cut = item("Cut", "images/cut.png");
    private JMenuItem copy = item("Copy", "images/copy.png");
    private JMenuItem paste = item("Paste", "images/paste.png");
    private JMenuItem delete = item("Delete", null);
    private JMenuItem selectAll = item("Select All", null);

    /**
     * Installs the menu as the popup menu of the given text component.
     * @param text the text component
     */
    public JSmartTextComponentSupport(JTextComponent text) {
        this.text = text;
        JPopupMenu popup = new JPopupMenu();
        popup.add(cut);
        popup.add(copy);
        popup.add(paste);
        popup.add(delete);
        popup.addSeparator();
        popup.add(selectAll);
        popup.addPopupMenuListener(this);
        text.setComponentPopupMenu(popup);
    }

    private JMenuItem item(String name, String image) {
        Icon icon = image == null ? null : new ImageIcon(JSmartTextComponentSupport.class.getResource(image));
        JMenuItem item = new JMenuItem(name, icon);
        item.addActionListener(this);
        return item;
    }

    /**
     * Runs the chosen menu item on the text component.
     */
    public void actionPerformed(ActionEvent e) {
        Object item = e.getSource();
        if (item == cut) text.cut();
        else if (item == copy) text.copy();
        else if (item == paste) text.paste();
        else if (item == delete) text.replaceSelection("");
        else if (item == selectAll) text.selectAll();
    }

    /**
     * Enables the items that can act just before the menu shows.
     */
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        boolean selection = text.getSelectionStart() != text.getSelectionEnd();
        boolean editable = text.isEditable() && text.isEnabled();
        cut.setEnabled(selection && editable);
        copy.setEnabled(selection);
        paste.setEnabled(editable && clipboardHasText());
        delete.setEnabled(selection && editable);
        selectAll.setEnabled(text.getDocument().getLength() > 0);
    }

    private boolean clipboardHasText() {
        try {
            return text.getToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.stringFlavor);
        } catch (IllegalStateException e) {
            // Another application holds the clipboard.
            return false;
        }
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
    }

    public void popupMenuCanceled(PopupMenuEvent e) {
    }
}
