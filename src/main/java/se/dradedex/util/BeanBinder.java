package se.dradedex.util;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JSlider;
import javax.swing.text.JTextComponent;

import se.dradedex.component.JColorSelector;

/**
 * Binds bean properties to Properties, command lines and the widgets of windows.
 * <p>
 * A property x has the setter "set" + x with its first letter in upper case, and the getter
 * "get" + X (or "is" + X for a boolean); a listed getter gives the property name with its first
 * letter in lower case, so setNThreads and getNThreads make the property nThreads.
 * Property values are text: String, boolean ("true", "yes" or "1"), int, long, double (or their
 * wrappers), File and enum setters are bound; setters of other types are left alone.
 * <p>
 * A window is bound by field name: the non-private, non-protected field named as the property
 * (text component, combo box, check box or toggle button, slider, color selector, button group,
 * or any object with isSelected/setSelected), looked up among the window's own fields first and
 * then inside the JComponentHolder fields it holds.
 */
public class BeanBinder {

  /**
   * The fields declared by a class and its superclasses, up to the first class of the JDK.
   */
  public static Field[] getFields(Class c) {
    List fields = new ArrayList();
    for (Class k = c; k != null && !k.getName().startsWith("java.") && !k.getName().startsWith("javax."); k = k.getSuperclass()) {
      fields.addAll(Arrays.asList(k.getDeclaredFields()));
    }
    return (Field[])fields.toArray(new Field[fields.size()]);
  }

  /**
   * Reads "-name value" options; "-name" followed by another option or by nothing gives "true".
   * Arguments that are no option (a project file, a skin file) are left out.
   */
  public static Properties parseArgsOptions(String[] args) {
    Properties props = new Properties();
    for (int i = 0; i < args.length; i++) {
      if (args[i].startsWith("-") && args[i].length() > 1) {
        String name = args[i].substring(1);
        if (i + 1 < args.length && !args[i + 1].startsWith("-")) {
          props.setProperty(name, args[++i]);
        } else {
          props.setProperty(name, "true");
        }
      }
    }
    return props;
  }

  /**
   * Sets each property of the bean that has a key in props; keys without a setter are ignored.
   * @throws BeanBinderException when a value does not convert or a setter throws
   */
  public static void setProperties(Object bean, Map props) {
    for (Iterator it = props.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry)it.next();
      if (e.getValue() != null) {
        setProperty(bean, e.getKey().toString(), e.getValue().toString());
      }
    }
  }

  /**
   * Sets the bean's properties from the widgets of a window.
   * @throws BeanBinderException when a value does not convert or a setter throws
   */
  public static void setProperties(Object bean, Object ui) {
    try {
      for (Iterator it = setterNames(bean.getClass()).iterator(); it.hasNext();) {
        String name = (String)it.next();
        Object widget = findWidget(ui, name);
        String value = widget != null ? readWidget(widget) : null;
        if (value != null) {
          setProperty(bean, name, value);
        }
      }
    } catch (IllegalAccessException ex) {
      throw new BeanBinderException(ex.toString(), ex);
    }
  }

  public static void setProperties(Object bean, Object[] uis) {
    for (int i = 0; i < uis.length; i++) {
      setProperties(bean, uis[i]);
    }
  }

  /**
   * Shows the bean's properties (read-only ones too) in the widgets of a window.
   * Only the getters of properties that have a widget are called.
   */
  public static void getProperties(Object bean, Object ui) {
    try {
      Map getters = getters(bean.getClass(), true);
      for (Iterator it = getters.entrySet().iterator(); it.hasNext();) {
        Map.Entry e = (Map.Entry)it.next();
        Object widget = findWidget(ui, (String)e.getKey());
        String value = widget != null ? valueOf(bean, (Method)e.getValue()) : null;
        if (value != null) {
          writeWidget(widget, value);
        }
      }
    } catch (IllegalAccessException ex) {
      throw new BeanBinderException(ex.toString(), ex);
    }
  }

  public static void getProperties(Object bean, Object[] uis) {
    for (int i = 0; i < uis.length; i++) {
      getProperties(bean, uis[i]);
    }
  }

  /**
   * The bean's readable and writable properties as text.
   */
  public static Properties getProperties(Object bean) {
    return getProperties(bean, false);
  }

  /**
   * The same, added into the given Properties, which are returned.
   */
  public static Properties getProperties(Object bean, Properties into) {
    into.putAll(getProperties(bean));
    return into;
  }

  /**
   * The bean's properties as text: with includeReadOnly every readable one, else only those with
   * a setter. Null values and getters that throw are left out.
   */
  public static Properties getProperties(Object bean, boolean includeReadOnly) {
    Properties props = new Properties();
    Map getters = getters(bean.getClass(), includeReadOnly);
    for (Iterator it = getters.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry)it.next();
      String value = valueOf(bean, (Method)e.getValue());
      if (value != null) {
        props.setProperty((String)e.getKey(), value);
      }
    }
    return props;
  }

  /**
   * The getters of a class by property name; without includeReadOnly only those of properties with a setter.
   * Sorted by name as the bean introspector lists them, so widgets are always set in one order (the skin before its style).
   */
  private static Map getters(Class c, boolean includeReadOnly) {
    Map getters = new TreeMap();
    Method[] methods = c.getMethods();
    for (int i = 0; i < methods.length; i++) {
      Method m = methods[i];
      String name = m.getName();
      Class type = m.getReturnType();
      String rest;
      if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length > 0) {
        continue;
      } else if (name.startsWith("get") && name.length() > 3 && type != void.class) {
        rest = name.substring(3);
      } else if (name.startsWith("is") && name.length() > 2 && (type == boolean.class || type == Boolean.class)) {
        rest = name.substring(2);
      } else {
        continue;
      }
      String property = Character.toLowerCase(rest.charAt(0)) + rest.substring(1);
      if (includeReadOnly || findSetter(c, property) != null) {
        getters.put(property, m);
      }
    }
    return getters;
  }

  /**
   * The getter's value as text (an enum by its name); null for a null value or a getter that throws.
   */
  private static String valueOf(Object bean, Method getter) {
    try {
      Object value = getter.invoke(bean, new Object[0]);
      if (value instanceof Enum) {
        return ((Enum)value).name();
      }
      return value != null ? value.toString() : null;
    } catch (InvocationTargetException ex) {
      return null;
    } catch (IllegalAccessException ex) {
      return null;
    }
  }

  private static void setProperty(Object bean, String name, String value) {
    Method setter = findSetter(bean.getClass(), name);
    if (setter == null) {
      return;
    }
    Object arg;
    try {
      arg = convert(value, setter.getParameterTypes()[0]);
    } catch (IllegalArgumentException ex) {
      throw new BeanBinderException(name + ": " + ex.getMessage(), ex);
    }
    try {
      setter.invoke(bean, new Object[] {arg});
    } catch (InvocationTargetException ex) {
      Throwable cause = ex.getTargetException();
      throw new BeanBinderException(cause.getMessage(), cause);
    } catch (IllegalAccessException ex) {
      throw new BeanBinderException(ex.getMessage(), ex);
    }
  }

  /**
   * The public setter of a property whose type can be bound, preferring the one that takes a String.
   */
  private static Method findSetter(Class c, String property) {
    String name = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
    Method found = null;
    Method[] methods = c.getMethods();
    for (int i = 0; i < methods.length; i++) {
      Method m = methods[i];
      if (m.getName().equals(name) && m.getParameterTypes().length == 1 && !Modifier.isStatic(m.getModifiers())
          && isConvertible(m.getParameterTypes()[0])) {
        if (m.getParameterTypes()[0] == String.class) {
          return m;
        }
        if (found == null) {
          found = m;
        }
      }
    }
    return found;
  }

  private static Set setterNames(Class c) {
    Set names = new LinkedHashSet();
    Method[] methods = c.getMethods();
    for (int i = 0; i < methods.length; i++) {
      String name = methods[i].getName();
      if (name.startsWith("set") && name.length() > 3 && methods[i].getParameterTypes().length == 1) {
        String property = Character.toLowerCase(name.charAt(3)) + name.substring(4);
        if (findSetter(c, property) != null) {
          names.add(property);
        }
      }
    }
    return names;
  }

  private static boolean isConvertible(Class type) {
    return type.isAssignableFrom(String.class) || type == boolean.class || type == Boolean.class
        || type == int.class || type == Integer.class || type == long.class || type == Long.class
        || type == double.class || type == Double.class || type == File.class || type.isEnum();
  }

  /**
   * @throws IllegalArgumentException (a NumberFormatException too) when the text does not convert
   */
  private static Object convert(String value, Class type) {
    if (type.isAssignableFrom(String.class)) {
      return value;
    } else if (type == boolean.class || type == Boolean.class) {
      return Boolean.valueOf(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equals("1"));
    } else if (type == int.class || type == Integer.class) {
      return Integer.valueOf(value.trim());
    } else if (type == long.class || type == Long.class) {
      return Long.valueOf(value.trim());
    } else if (type == double.class || type == Double.class) {
      return Double.valueOf(value.trim());
    } else if (type == File.class) {
      return new File(value);
    }
    return Enum.valueOf(type, value);
  }

  /**
   * The value of the window's field of that name, or of such a field in one of its
   * JComponentHolders; null when there is none.
   */
  private static Object findWidget(Object ui, String name) throws IllegalAccessException {
    Field[] fields = getFields(ui.getClass());
    List holders = new ArrayList();
    for (int i = 0; i < fields.length; i++) {
      int mods = fields[i].getModifiers();
      if (Modifier.isPrivate(mods) || Modifier.isProtected(mods)) {
        continue;
      }
      fields[i].setAccessible(true);
      Object value = fields[i].get(ui);
      if (fields[i].getName().equals(name) && value != null) {
        return value;
      }
      if (value instanceof JComponentHolder && value != ui) {
        holders.add(value);
      }
    }
    for (int i = 0; i < holders.size(); i++) {
      Object widget = findWidget(holders.get(i), name);
      if (widget != null) {
        return widget;
      }
    }
    return null;
  }

  /**
   * The widget's value as text; null when it has none (nothing selected) or is no widget.
   */
  private static String readWidget(Object widget) {
    if (widget instanceof JTextComponent) {
      return ((JTextComponent)widget).getText();
    } else if (widget instanceof JComboBox) {
      Object sel = ((JComboBox)widget).getSelectedItem();
      if (sel instanceof Item) {
        sel = ((Item)sel).value;
      }
      return sel != null ? sel.toString() : null;
    } else if (widget instanceof JSlider) {
      return String.valueOf(((JSlider)widget).getValue());
    } else if (widget instanceof JColorSelector) {
      return ((JColorSelector)widget).getHTMLColor();
    } else if (widget instanceof ButtonGroup) {
      for (Enumeration e = ((ButtonGroup)widget).getElements(); e.hasMoreElements();) {
        AbstractButton button = (AbstractButton)e.nextElement();
        if (button.isSelected()) {
          return button.getActionCommand();
        }
      }
      return null;
    }
    try {
      return String.valueOf(widget.getClass().getMethod("isSelected", new Class[0]).invoke(widget, new Object[0]));
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Shows a value in a widget; a combo box selects the item whose value (or Integer text) equals it.
   */
  private static void writeWidget(Object widget, String value) {
    if (widget instanceof JTextComponent) {
      ((JTextComponent)widget).setText(value);
    } else if (widget instanceof JComboBox) {
      JComboBox combo = (JComboBox)widget;
      for (int k = 0; k < combo.getItemCount(); k++) {
        Object item = combo.getItemAt(k);
        if (item instanceof Integer) {
          item = item.toString();
        }
        if (item != null && item.equals(value)) {
          combo.setSelectedIndex(k);
          return;
        }
      }
      combo.setSelectedItem(value);
    } else if (widget instanceof JSlider) {
      ((JSlider)widget).setValue(Integer.parseInt(value));
    } else if (widget instanceof JColorSelector) {
      ((JColorSelector)widget).setColor(value);
    } else if (widget instanceof ButtonGroup) {
      ButtonGroup group = (ButtonGroup)widget;
      for (Enumeration e = group.getElements(); e.hasMoreElements();) {
        AbstractButton button = (AbstractButton)e.nextElement();
        if (value.equals(button.getActionCommand())) {
          group.setSelected(button.getModel(), true);
          return;
        }
      }
    } else {
      try {
        widget.getClass().getMethod("setSelected", new Class[] {boolean.class}).invoke(widget, new Object[] {Boolean.valueOf(value)});
      } catch (Exception ex) {
        // Not a widget: nothing to show.
      }
    }
  }
}
