package se.dradedex.explorer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import se.dradedex.milenix.Main;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.MileNixFrame;

/**
 * Starts the program's main window as a user does and drives it on the event thread, for the
 * window tests.
 */
public class Ui {
    public interface Get<T> {
        T get() throws Exception;
    }

    public interface Run {
        void run() throws Exception;
    }

    public static MileNixFrame start() throws Exception {
        Main.main(new String[0]);
        return MileNix.mainFrame;
    }

    public static MileNixExplorer explorer() {
        return MileNixContext.getInstance().getExplorer();
    }

    public static <T> T get(Get<T> step) throws Exception {
        AtomicReference<T> result = new AtomicReference<T>();
        AtomicReference<Exception> error = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(step.get());
            } catch (Exception ex) {
                error.set(ex);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    public static void run(Run step) throws Exception {
        get(() -> {
            step.run();
            return null;
        });
    }

    /** Waits up to 30 s for the condition, checked on the event thread. */
    public static void await(Get<Boolean> condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            if (get(condition)) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in time");
    }

    /** Writes a JPEG whose left half has one colour and right half another. */
    public static File jpeg(File f, Color left, Color right) throws Exception {
        BufferedImage im = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(left);
        g.fillRect(0, 0, 160, 240);
        g.setColor(right);
        g.fillRect(160, 0, 160, 240);
        g.dispose();
        f.getParentFile().mkdirs();
        ImageIO.write(im, "jpg", f);
        return f;
    }

    /** True when the colour is within a JPEG's error of the expected one. */
    public static boolean near(int rgb, Color c) {
        Color a = new Color(rgb);
        return Math.abs(a.getRed() - c.getRed()) < 40 && Math.abs(a.getGreen() - c.getGreen()) < 40
                && Math.abs(a.getBlue() - c.getBlue()) < 40;
    }

    /** The colour of an image near its left edge, half way down. */
    public static int left(Image image) {
        BufferedImage im = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
        im.getGraphics().drawImage(image, 0, 0, null);
        return im.getRGB(3, im.getHeight() / 2);
    }

    /** The thumbnail of the shown object of the given name, or null. */
    public static MileNixObject jao(String name) {
        for (Component c : explorer().explorer.getComponents()) {
            if (((MileNixObject)c).ao.getName().equals(name)) {
                return (MileNixObject)c;
            }
        }
        return null;
    }

    /** A mouse press on a thumbnail as the explorer gets it. */
    public static void press(MileNixObject jao, int clicks, int modifiers, int y) {
        explorer().mouseOnComponentAdapter.mousePressed(new MouseEvent(jao, MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(), modifiers, 5, y, clicks, false, MouseEvent.BUTTON1));
    }

    @SuppressWarnings("unchecked")
    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test((T)c)) {
                return (T)c;
            }
            if (c instanceof Container) {
                T found = find((Container)c, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Every component of the given type under the root, in layout order. */
    @SuppressWarnings("unchecked")
    public static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> list = new ArrayList<T>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                list.add((T)c);
            }
            if (c instanceof Container) {
                list.addAll(all((Container)c, type));
            }
        }
        return list;
    }

    /** Waits for a shown dialog holding a component of the given type that passes the test. */
    public static <T extends Component> T inDialog(Class<T> type, Predicate<T> test) throws Exception {
        AtomicReference<T> found = new AtomicReference<T>();
        await(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    found.set(find((JDialog)w, type, test));
                    if (found.get() != null) {
                        return true;
                    }
                }
            }
            return false;
        });
        return found.get();
    }

    /** Gives an answer to the option pane that holds the component. */
    public static void answer(Component inPane, Object value) throws Exception {
        Component pane = inPane instanceof JOptionPane ? inPane : SwingUtilities.getAncestorOfClass(JOptionPane.class, inPane);
        run(() -> ((JOptionPane)pane).setValue(value));
    }

    /** Closes the dialogs that are showing, such as tips. */
    public static void closeDialogs() throws Exception {
        run(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    w.dispose();
                }
            }
        });
    }
}
