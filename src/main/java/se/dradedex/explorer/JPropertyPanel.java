/*
 * Shows and edits one AlbumObject's name, title, file date and time, and rating on a main tab,
 * with an optional tab holding a table of user variables that a small toggle button shows and
 * hides. The current object is held in ao. Switching goes through setAlbumObject, which first
 * writes pending edits to the outgoing object. Text fields write back through save() when they
 * lose focus, rating changes are saved at once, and the table writes its map on focus loss outside
 * an edit. JSmallLabel and JSmallTextField are the compact components used for the rows.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableCellEditor;

import se.dradedex.component.JMapTable;
import se.dradedex.component.JPlainToggleButton;
import se.dradedex.component.JRatingSlider;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectImpl;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Platform;

public class JPropertyPanel extends JPanel {

    /**
     * Label that is bold and two points smaller on macOS, and transparent on every platform.
     */
    public static class JSmallLabel extends JLabel {

        public JSmallLabel() {
            this(null);
        }

        public JSmallLabel(String text) {
            super(text);
            if (Platform.isMac()) {
                setFont(getFont().deriveFont(Font.BOLD, getFont().getSize2D() - 2));
            }
            setOpaque(false);
        }
    }

    /**
     * Text field that looks like plain text until focused. It keeps the original border's insets
     * as an empty border, so the text does not move when the real border is shown on focus gain
     * and hidden again on focus loss.
     */
    public static class JSmallTextField extends JSmartTextField {

        private Border originalBorder;
        private Border emptyBorder;

        public JSmallTextField() {
            init();
        }

        public JSmallTextField(int length) {
            super(length);
            init();
        }

        private void init() {
            if (Platform.isMac()) {
                setFont(getFont().deriveFont(getFont().getSize2D() - 2));
            }
            setOpaque(false);
            originalBorder = getBorder();
            Insets in = originalBorder.getBorderInsets(this);
            emptyBorder = BorderFactory.createEmptyBorder(in.top, in.left, in.bottom, in.right);
            setBorder(emptyBorder);
            registerKeyboardAction(null, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), JComponent.WHEN_FOCUSED);
            registerKeyboardAction(null, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), JComponent.WHEN_FOCUSED);
            addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // Enter asks the field's focus cycle root to pass focus on, so the field loses
                    // focus and any focus-loss handler, such as JPropertyPanel's save, runs.
                    getFocusCycleRootAncestor().transferFocus();
                }
            });
            addFocusListener(new FocusListener() {

                public void focusGained(FocusEvent e) {
                    setBorder(originalBorder);
                }

                public void focusLost(FocusEvent e) {
                    setBorder(emptyBorder);
                }
            });
        }
    }
    private JTabbedPane tabs = new JTabbedPane();
    private JPanel general = new JPanel();
    /**
     * Map editor for the object's "userVariables" property, shown only in the variables tab.
     */
    JMapTable userVariablesTable = new JMapTable();
    /**
     * Column width of each text field.
     */
    private static final int LEN = 14;
    private JSmallTextField fileName = new JSmallTextField(LEN);
    private JSmallTextField title = new JSmallTextField(LEN);
    private JSmallTextField date = new JSmallTextField(LEN);
    private JSmallTextField time = new JSmallTextField(LEN);
    private JRatingSlider rating = new JRatingSlider(5);
    /**
     * Object whose properties are shown. It is null before the first setAlbumObject and after
     * setAlbumObject(null); while it is null, save() and the rating and table listeners return at
     * once.
     */
    private AlbumObject ao;
    private JPlainToggleButton advancedModeButton = new JPlainToggleButton(Icons.getIcon("tiny.plus"));
    JEditPanel editPanel;
    /**
     * Forwards to the edit panel's previous and next image actions, which must exist by the time
     * these fire.
     */
    Action previousImage = new AbstractAction() {

        public void actionPerformed(ActionEvent e) {
            editPanel.previousImageAction.actionPerformed(e);
        }
    };
    Action nextImage = new AbstractAction() {

        public void actionPerformed(ActionEvent e) {
            editPanel.nextImageAction.actionPerformed(e);
        }
    };

    public JPropertyPanel(JEditPanel editPanel) {
        this.editPanel = editPanel;
        init();
    }

    public void addTab(String title, Component component) {
        // Inserted at index 1, right after the main tab, so added tabs sit before the variables
        // tab whether that tab is already shown or appended later.
        tabs.insertTab(title, null, component, null, 1);
    }

    public void removeTab(Component component) {
        tabs.remove(component);
    }

    @Override
    public void setFocusable(boolean focusable) {
        // Only the four text fields change. super is not called, so the panel's own focusability
        // stays as it was.
        fileName.setFocusable(focusable);
        title.setFocusable(focusable);
        date.setFocusable(focusable);
        time.setFocusable(focusable);
    }

    public void setAlbumObject(AlbumObject ao) {
        // Pending edits are written to the outgoing object before ao changes. A null object leaves
        // the fields showing the old values.
        // An open cell editor is stopped first, so its edit reaches the outgoing object and it is
        // not left on a row that clear() removes.
        if (userVariablesTable.isEditing()) {
            TableCellEditor cellEditor = userVariablesTable.getCellEditor();
            if (cellEditor != null && cellEditor.stopCellEditing() && this.ao != null) {
                Map vars = userVariablesTable.getMap();
                AlbumObjectProperties props = this.ao.getProperties();
                if (vars.size() == 0) {
                    props.remove("userVariables");
                } else {
                    props.put("userVariables", (Map) vars);
                }
                props.save();
            }
        }
        save();
        this.ao = ao;
        if (ao == null) {
            return;
        }
        fileName.setText(ao.getName());
        // Date and time come from the file's modification time in the locale's short formats. For
        // other AlbumObject types these fields keep the previous object's text.
        if (ao instanceof AlbumObjectImpl) {
            File file = ((AlbumObjectImpl) ao).getFile();
            Date fileDate = new Date(file.lastModified());
            DateFormat datePart = DateFormat.getDateInstance(DateFormat.SHORT);
            DateFormat timePart = DateFormat.getTimeInstance(DateFormat.SHORT);
            date.setText(datePart.format(fileDate));
            time.setText(timePart.format(fileDate));
        }
        AlbumObjectProperties aoprop = ao.getProperties();
        title.setText((String) aoprop.get("title"));
        // A missing rating shows as 0.
        Integer r = (Integer) aoprop.get("rating");
        if (r != null) {
            rating.setValue(r.intValue());
        } else {
            rating.setValue(0);
        }
        // The table is cleared even when the new object has no variables, so the previous object's
        // entries never linger.
        userVariablesTable.clear();
        Map userVariables = (Map) aoprop.get("userVariables");
        if (userVariables != null) {
            userVariablesTable.putAll(userVariables);
        }
    }

    public void componentShown() {
        requestFocusInWindow();
    }

    private void init() {
        setLayout(new BorderLayout());
        setBackground(SystemColor.text);
        setOpaque(true);
        // These client properties are read by the Quaqua look and feel: no content border and an
        // adjusted visual margin.
        tabs.putClientProperty("Quaqua.TabbedPane.contentBorderPainted", Boolean.FALSE);
        tabs.putClientProperty("Quaqua.Component.visualMargin", new Insets(3, -3, -4, -3));
        userVariablesTable.setHeaderNames(
                Msg.get("ui.userVariablesNameColumn"),
                Msg.get("ui.userVariablesValueColumn"));
        general.setOpaque(true);
        general.setBackground(SystemColor.text);
        general.setLayout(new RiverLayout(4, 0));
        // After a 1 by 1 spacer, each row is a label starting a line ("br") and a field at the tab
        // stop stretched to fill the width ("tab hfill").
        general.add("br", emptyArea(1));
        general.add("br", new JSmallLabel(Msg.get("edit.name")));
        general.add("tab hfill", fileName);
        general.add("br", new JSmallLabel(Msg.get("edit.titleLabel")));
        general.add("tab hfill", title);
        general.add("br", new JSmallLabel(Msg.get("edit.date")));
        general.add("tab hfill", date);
        general.add("br", new JSmallLabel(Msg.get("edit.time")));
        general.add("tab hfill", time);
        general.add("br", new JSmallLabel(Msg.get("edit.rating")));
        general.add("tab hfill", rating);
        advancedModeButton.setToolTipText(Msg.get("ui.advancedPanel"));
        advancedModeButton.setSelectedIcon(Icons.getIcon("tiny.minus"));
        advancedModeButton.setRealBorder(BorderFactory.createEmptyBorder(3, 10, 3, 3));
        tabs.addTab(Msg.get("ui.mainPanel"), general);
        add(tabs, BorderLayout.CENTER);
        JPanel jp = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 0));
        jp.setOpaque(false);
        jp.add(advancedModeButton);
        add(jp, BorderLayout.SOUTH);
        final JScrollPane scroller = new JScrollPane(userVariablesTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroller.setBorder(BorderFactory.createEmptyBorder());
        // The scroll pane asks for only 30 by 30 pixels, so showing the variables tab adds little
        // to the panel's preferred size.
        scroller.setPreferredSize(new Dimension(30, 30));
        advancedModeButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Selecting the button appends the variables tab and deselecting it removes the
                // tab. Setting this panel again as the split pane's bottom component and
                // validating makes the split pane lay out again with the changed tabs.
                if (advancedModeButton.isSelected()) {
                    tabs.addTab(Msg.get("ui.variables"), scroller);
                } else {
                    tabs.remove(scroller);
                }

                editPanel.vSplitPane.setBottomComponent(JPropertyPanel.this);
                editPanel.vSplitPane.validate();
            }
        });
        rating.addChangeListener(new ChangeListener() {

            // Each rating change is stored and saved immediately rather than waiting for a focus
            // loss.
            public void stateChanged(ChangeEvent e) {
                if (ao == null) {
                    return;
                }
                AlbumObjectProperties aop = ao.getProperties();
                aop.put("rating", rating.getValue());
                aop.save();
            }
        });
        // Shared by the four text fields. Leaving any of them runs save(), which checks every
        // field, not only the one that was left.
        FocusListener fl = new FocusListener() {

            public void focusGained(FocusEvent e) {
            }

            public void focusLost(FocusEvent e) {
                save();
            }
        };
        fileName.addFocusListener(fl);
        title.addFocusListener(fl);
        date.addFocusListener(fl);
        time.addFocusListener(fl);
        userVariablesTable.addFocusListener(new FocusAdapter() {

            @Override
            public void focusLost(FocusEvent e) {
                // While a cell is being edited the editor component holds focus, so this focus
                // loss is skipped. The map is then written later, by another focus loss, by
                // setAlbumObject or by save() while the table owns focus.
                if (ao == null) {
                    return;
                }
                if (userVariablesTable.isEditing()) {
                    return;
                }
                Map vars = userVariablesTable.getMap();
                AlbumObjectProperties props = ao.getProperties();
                // An empty map removes the property instead of storing an empty one.
                if (vars.size() == 0) {
                    props.remove("userVariables");
                } else {
                    props.put("userVariables", (Map) vars);
                }
                props.save();
            }
        });
    }

    private static void setSmallerFont(JComponent comp) {
        Font f = comp.getFont();
        comp.setFont(f.deriveFont(f.getSize2D() - 2));
    }

    /**
     * Name, title and file time are written only when the field text differs from what the object
     * or file holds. Title, date and variables are handled only for AlbumObjectImpl.
     */
    void save() {
        if (ao == null) {
            return;
        }
        if (!fileName.getText().equals(ao.getName())) {
            ao.setName(fileName.getText());
        }
        if (ao instanceof AlbumObjectImpl) {
            AlbumObjectProperties props = ao.getProperties();
            // A missing title counts as "", so an empty field on an untitled object writes
            // nothing.
            String t = (String) props.get("title");
            if (t == null) {
                t = "";
            }
            if (!title.getText().equals(t)) {
                props.put("title", title.getText());
                props.save();
            }
            File file = ((AlbumObjectImpl) ao).getFile();
            Date fileDate = new Date(file.lastModified());
            DateFormat datePart = DateFormat.getDateInstance(DateFormat.SHORT);
            DateFormat timePart = DateFormat.getTimeInstance(DateFormat.SHORT);
            // The fields are compared with the file time, formatted the same way setAlbumObject
            // fills them. If either differs, both texts are parsed together with a pattern made of
            // the two short patterns joined by a space; for example "M/d/yy" and "h:mm a" give
            // "M/d/yy h:mm a". Short time patterns carry no seconds, so a changed time sets the
            // file to a whole minute. Text that does not parse leaves the file time unchanged.
            if (!date.getText().equals(datePart.format(fileDate))
                    || !time.getText().equals(timePart.format(fileDate))) {
                DateFormat dateTimeFormat = new SimpleDateFormat(((SimpleDateFormat) datePart).toPattern() + " " + ((SimpleDateFormat) timePart).toPattern());
                try {
                    Date newDate = dateTimeFormat.parse(date.getText() + " " + time.getText());
                    file.setLastModified(newDate.getTime());
                } catch (ParseException ex) {
                    // Just ignore
                }
            }
            // The table's map is written here only while the table owns focus; otherwise its own
            // focus listener or setAlbumObject writes it.
            if (userVariablesTable.isFocusOwner()) {
                Map vars = userVariablesTable.getMap();
                if (vars.size() == 0) {
                    props.remove("userVariables");
                } else {
                    props.put("userVariables", (Map) vars);
                }
                props.save();
            }
        }
    }

    /**
     * Invisible square spacer whose side is the given number of pixels.
     */
    private static Component emptyArea(int size) {
        return Box.createRigidArea(new Dimension(size, size));
    }
}
