/*
 * Tests BeanBinder, which copies values by property name between a bean's getters and setters and
 * three other things: Properties, the fields of window objects, and command-line options. Values
 * are converted between strings and the property types. Setter and conversion failures are wrapped
 * in BeanBinderException. Window fields are matched by field name, and fields inside objects that
 * implement JComponentHolder are searched as well.
 */
package se.dradedex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class BeanBinderTest {

  public static class Bean {
    private int nThreads = 1;
    private String size = "100x100";
    private boolean slides;

    public void setNThreads(int n) {
      nThreads = n;
    }

    public int getNThreads() {
      return nThreads;
    }

    /**
     * A value without an 'x' is refused, which the error test uses to check that the setter's
     * message is passed on.
     */
    public void setSize(String s) throws Exception {
      if (s.indexOf('x') < 0) {
        throw new Exception("Invalid size " + s);
      }
      size = s;
    }

    public String getSize() {
      return size;
    }

    public void setSlides(boolean b) {
      slides = b;
    }

    public boolean isSlides() {
      return slides;
    }

    /**
     * Only a getter, so version is read-only.
     */
    public String getVersion() {
      return "8.0";
    }
  }

  public static class Panel implements JComponentHolder {
    /**
     * Each Item holds a value and a label. Binding nThreads 4 selects "Four", so the combo box is
     * matched by value.
     */
    JComboBox nThreads = new JComboBox(new Object[] {new Item("2", "Two"), new Item("4", "Four")});
    JCheckBox slides = new JCheckBox();
  }

  public static class Window {
    JTextField size = new JTextField();
    Panel panel = new Panel();
  }

  @Test
  void bindsBeanAndMapByPropertyName() {
    Bean bean = new Bean();
    Properties props = new Properties();
    props.setProperty("nThreads", "4");
    props.setProperty("slides", "yes");
    props.setProperty("unknown", "x");
    BeanBinder.setProperties(bean, props);
    assertEquals(4, bean.getNThreads());
    assertTrue(bean.isSlides());

    Properties out = BeanBinder.getProperties(bean);
    assertEquals("4", out.getProperty("nThreads"));
    assertEquals("true", out.getProperty("slides"));
    assertFalse(out.containsKey("version"));
    assertEquals("8.0", BeanBinder.getProperties(bean, true).getProperty("version"));
  }

  @Test
  void setterAndConversionErrorsBecomeBeanBinderExceptions() {
    Properties props = new Properties();
    props.setProperty("size", "big");
    BeanBinderException ex = assertThrows(BeanBinderException.class, () -> BeanBinder.setProperties(new Bean(), props));
    // The exception carries the setter's own message.
    assertEquals("Invalid size big", ex.getMessage());
    props.setProperty("size", "1x1");
    props.setProperty("nThreads", "many");
    // "many" cannot be converted to int, which also gives a BeanBinderException.
    assertThrows(BeanBinderException.class, () -> BeanBinder.setProperties(new Bean(), props));
  }

  @Test
  void bindsWindowFieldsAlsoInsideHolders() {
    Bean bean = new Bean();
    bean.setNThreads(4);
    Window window = new Window();
    // With an array of windows, getProperties fills the components: the size field gets "100x100"
    // and the combo box selects the item with value 4.
    BeanBinder.getProperties(bean, new Object[] {window});
    assertEquals("Four", window.panel.nThreads.getSelectedItem().toString());
    assertEquals("100x100", window.size.getText());

    window.size.setText("800x600");
    // Index 0 is the item with value "2", which comes back to the bean as the int 2.
    window.panel.nThreads.setSelectedIndex(0);
    window.panel.slides.setSelected(true);
    BeanBinder.setProperties(bean, window);
    assertEquals("800x600", bean.getSize());
    assertEquals(2, bean.getNThreads());
    assertTrue(bean.isSlides());
  }

  @Test
  void parsesCommandLineOptions() {
    // The leading "project.jap" is not an option and is not stored. "-directory" takes the
    // following word as its value. "-slides", followed by another option, and "-ui", at the end,
    // become "true", giving three entries.
    Properties props = BeanBinder.parseArgsOptions(new String[] {"project.jap", "-directory", "photos", "-slides", "-ui"});
    assertEquals(3, props.size());
    assertEquals("photos", props.getProperty("directory"));
    assertEquals("true", props.getProperty("slides"));
    assertEquals("true", props.getProperty("ui"));
  }
}
