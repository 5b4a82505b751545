/*
 * Copies the state of Swing components held in a holder's fields into a string map and back, using
 * each field's name as the key. getProperties turns each public or package-private field's
 * component state into a string, and goes into nested holders, whose entries merge into the same
 * map. syncUI walks the same fields and pushes the matching map values back into the components.
 * Lists are written as item1="..." item2="..." by toAttributes and read back through
 * AttributeTokenizer, so the two directions stay in step.
 */
package se.dradedex.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.text.JTextComponent;

import se.dradedex.component.JColorSelector;
import se.dradedex.tags.AttributeTokenizer;
import se.dradedex.tags.ElementException;

/**
 * Methods:
 * <ul>
 * <li><code>getProperties(): <code> JComponentHolder --> Properties
 * <li><code>syncUI(): <code> Map,JComponentHolder --> void
 * </ul>
 */
public class PropertyBinder {

  public static Properties getProperties(JComponentHolder jComponentHolder) {
    return getProperties(jComponentHolder, new Properties());
  }

  /**
   * Fills and returns the given props, so a caller can gather several holders into one map; a
   * later field with the same name overwrites an earlier entry.
   */
  public static Properties getProperties(JComponentHolder jComponentHolder, Properties props) {
    try {
      Class<?> guiClass = jComponentHolder.getClass();
      Field[] fields = BeanBinder.getFields(guiClass);
      for (int i = 0; i < fields.length; i++) {
        String name = fields[i].getName();
        fields[i].setAccessible(true);
        int mods = fields[i].getModifiers();
        // setAccessible is called on every field, but only public and package-private fields are
        // read; private and protected ones are skipped.
        if (!Modifier.isPrivate(mods) && !Modifier.isProtected(mods)) {
          Object comp = fields[i].get(jComponentHolder);
          if (comp instanceof JComponentHolder) {
            // Recursively get property hooked under another bean
            // This bean may contain sub-groups of radio buttons etc. not covered by other rules
            Properties subProps = getProperties((JComponentHolder)comp);
            props.putAll(subProps);
          } else if (comp instanceof JComponent) {
            // JCheckBox is a subclass of JToggleButton in Swing, so both branches give the same
            // "true"/"false" result.
            if (comp instanceof JTextComponent) {
              JTextComponent tc = (JTextComponent)comp;
              props.setProperty(name,tc.getText());
            } else if (comp instanceof JComboBox) {
              // Get selected item
              JComboBox jc = (JComboBox)comp;
              Object sel = jc.getSelectedItem();
              // With no selection the key is left out, not written as an empty string.
              if (sel != null) {
                if (sel instanceof Item) {
                  // Get the value from Item
                  sel = ((Item)sel).value.toString();
                }
                props.setProperty(name,sel.toString());
              }
            } else if (comp instanceof JCheckBox) {
              JCheckBox cb = (JCheckBox)comp;
              // Written as "true"/"false", which syncUI reads back as selected or not.
              props.setProperty(name,cb.isSelected()?"true":"false");
            } else if (comp instanceof JToggleButton) {
              JToggleButton tb = (JToggleButton)comp;
              props.setProperty(name,tb.isSelected()?"true":"false");
            } else if (comp instanceof JColorSelector) {
              JColorSelector cs = (JColorSelector)comp;
              props.setProperty(name,cs.getHTMLColor());
            } else if (comp instanceof JSlider) {
              JSlider js = (JSlider)comp;
              props.setProperty(name,js.getValue()+"");
            } else if (comp instanceof PersistentList) {
              // A list holding ["a","b"] is stored as the single string item1="a" item2="b".
              props.setProperty(name,toAttributes(((PersistentList)comp).getContent()));
            }
          } else {
            if (comp instanceof ButtonGroup) {
              ButtonGroup bg = (ButtonGroup)comp;
              Enumeration e = bg.getElements();
              while (e.hasMoreElements()) {
                AbstractButton button = (AbstractButton)e.nextElement();
                // A ButtonGroup allows at most one selected button, so the key gets that button's
                // action command, or stays absent when none is selected.
                if (button.isSelected()) {
                  props.setProperty(name,button.getActionCommand());
                }
              }
            } else if (comp instanceof Attributizer) {
              Attributizer attr = (Attributizer)comp;
              props.setProperty(name,attr.getAttributes());
            }
          }
        }
      }
      return props;
    } catch (IllegalAccessException ex) {
      // Only the exception's message text is kept in the wrapping RuntimeException.
      throw new RuntimeException(ex.toString());
    }
  }

  /**
   * Accepts any Map; each value is turned into text with toString before it is applied.
   */
  public static void syncUI(Map props, JComponentHolder jComponentHolder) {
    try {
      Class<?> guiClass = jComponentHolder.getClass();
      Field[] fields = BeanBinder.getFields(guiClass);
      for (int i = 0; i < fields.length; i++) {
        String name = fields[i].getName();
        fields[i].setAccessible(true);
        int mods = fields[i].getModifiers();
        if (!Modifier.isPrivate(mods) && !Modifier.isProtected(mods)) {
          Object comp = fields[i].get(jComponentHolder);
          // Nested holders are always visited, even when the map has no key with their field name.
          if (props.containsKey(name) || comp instanceof JComponentHolder) {
            if (comp instanceof JComponentHolder) {
              syncUI(props, (JComponentHolder)comp);
            } else {
              String value = props.get(name).toString();
              if (comp instanceof JComponent) {
                if (comp instanceof JTextComponent) {
                  JTextComponent tc = (JTextComponent)comp;
                  tc.setText(value);
                } else if (comp instanceof JComboBox) {
                  // Get selected item
                  JComboBox jc = (JComboBox)comp;
                  boolean setOk = false;
                  // Integer items are compared by their decimal text, so the value "5" selects the
                  // item Integer 5; other items are compared directly with the string.
                  for (int k = 0; k < jc.getItemCount(); k++) {
                    Object item = jc.getItemAt(k);
                    if (item instanceof Integer) {
                      item = ((Integer)item).toString();
                    }
                    if (item.equals(value)) {
                      jc.setSelectedIndex(k);
                      setOk = true;
                      break;
                    }
                  }
                  // When nothing matched, Swing's setSelectedItem leaves an uneditable combo box
                  // unchanged and puts the text into an editable one.
                  if (!setOk) {
                    jc.setSelectedItem(value);
                  }
                } else if (comp instanceof JCheckBox) {
                  JCheckBox cb = (JCheckBox)comp;
                  // Only the exact strings "true", "yes" and "1" select the box; any other value,
                  // "TRUE" included, clears it.
                  cb.setSelected(value.equals("true")||value.equals("yes")||value.equals("1"));
                } else if (comp instanceof JToggleButton) {
                  JToggleButton tb = (JToggleButton)comp;
                  tb.setSelected(value.equals("true")||value.equals("yes")||value.equals("1"));
                } else if (comp instanceof JColorSelector) {
                  JColorSelector cs = (JColorSelector)comp;
                  cs.setColor(value);
                } else if (comp instanceof JSlider) {
                  JSlider js = (JSlider)comp;
                  // A non-numeric value makes parseInt throw NumberFormatException.
                  js.setValue(Integer.parseInt(value));
                } else if (comp instanceof PersistentList) {
                  try {
                    ArrayList values = new ArrayList();
                    Properties p = AttributeTokenizer.getProperties(value);
                    // Items are read as item1, item2, and so on, stopping at the first missing
                    // number, so a gap drops the items after it.
                    for (int j = 1;; j++) {
                      String val = p.getProperty("item"+j);
                      if (val == null) {
                        // No more items to get
                        break;
                      }
                      values.add(val);
                    }
                    ((PersistentList)comp).setContent((String[])values.toArray(new String[values.size()]));
                  } catch (ElementException ex) {
                    throw new RuntimeException(ex);
                  }
                }
              } else if (comp instanceof ButtonGroup) {
                ButtonGroup bg = (ButtonGroup)comp;
                Enumeration e = bg.getElements();
                while (e.hasMoreElements()) {
                  AbstractButton button = (AbstractButton)e.nextElement();
                  String ac = button.getActionCommand();
                  // The first button whose action command equals the value is selected; with no
                  // match the group stays as it was.
                  if (ac != null && ac.equals(value)) {
                    bg.setSelected(button.getModel(),true);
                    break;
                  }
                }
              }
            }
          }
        }
      }
    } catch (IllegalAccessException ex) {
      throw new RuntimeException(ex.toString());
    }
  }

  /**
   * Numbers the values from 1, for example ["x","y"] gives item1="x" item2="y"; an empty array
   * gives "".
   */
  private static String toAttributes(String[] values) {
    StringBuilder buf = new StringBuilder();
    boolean first = true;
    for (int i = 0; i < values.length; i++) {
      if (!first) {
        buf.append(' ');
      }
      first = false;
      buf.append("item"+(i+1)+"=\""+values[i]+"\"");
    }
    return buf.toString();
  }

}
