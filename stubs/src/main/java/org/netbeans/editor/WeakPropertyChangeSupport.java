// Stand-in for org.netbeans.editor.WeakPropertyChangeSupport (NetBeans editor library, not on
// Maven Central).
package org.netbeans.editor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps property change listeners through weak references, so a listener that nothing else holds
 * any more is dropped instead of being kept alive by the object it listens to.
 */
public class WeakPropertyChangeSupport {
    private final List listeners = new ArrayList();

    private static class Registration {
        final String propertyName;
        final WeakReference listener;

        Registration(String propertyName, PropertyChangeListener listener) {
            this.propertyName = propertyName;
            this.listener = new WeakReference(listener);
        }
    }

    /**
     * Adds a listener to the changes of every property.
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
        listeners.add(new Registration(null, l));
    }

    /**
     * Adds a listener to the changes of the named property.
     */
    public synchronized void addPropertyChangeListener(String propertyName, PropertyChangeListener l) {
        listeners.add(new Registration(propertyName, l));
    }

    /**
     * Removes a listener added for every property.
     */
    public synchronized void removePropertyChangeListener(PropertyChangeListener l) {
        removePropertyChangeListener(null, l);
    }

    /**
     * Removes a listener added for the named property, or for every property when the name is null.
     */
    public synchronized void removePropertyChangeListener(String propertyName, PropertyChangeListener l) {
        for (Iterator it = listeners.iterator(); it.hasNext();) {
            Registration r = (Registration) it.next();
            if ((propertyName == null ? r.propertyName == null : propertyName.equals(r.propertyName)) && r.listener.get() == l) {
                it.remove();
                return;
            }
        }
    }

    /**
     * Tells the listeners of every property and those of the named one about the change, unless
     * the old value equals the new one.
     */
    public void firePropertyChange(Object source, String propertyName, Object oldValue, Object newValue) {
        if (oldValue != null && oldValue.equals(newValue)) {
            return;
        }
        List targets = new ArrayList();
        synchronized (this) {
            for (Iterator it = listeners.iterator(); it.hasNext();) {
                Registration r = (Registration) it.next();
                Object l = r.listener.get();
                if (l == null) {
                    it.remove();
                } else if (r.propertyName == null || r.propertyName.equals(propertyName)) {
                    targets.add(l);
                }
            }
        }
        PropertyChangeEvent event = new PropertyChangeEvent(source, propertyName, oldValue, newValue);
        for (int i = 0; i < targets.size(); i++) {
            ((PropertyChangeListener) targets.get(i)).propertyChange(event);
        }
    }
}
