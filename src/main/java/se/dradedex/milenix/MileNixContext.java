package se.dradedex.milenix;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;

import se.dradedex.explorer.MileNixExplorer;

/**
 * Shared singleton holding the engine, frame, explorer and related objects.
 */
public class MileNixContext {

    private AlbumBean engine;
    private MileNixFrame frame;
    private MileNixExplorer explorer;
    private Actions actions;
    private AlbumObjectFactory albumObjectfactory;
    private PluginContext pluginContext;
    private PropertyChangeSupport changeSupport;

    /**
     * Instances come only from the static getInstance methods.
     */
    private MileNixContext() {
    };
    private static MileNixContext theInstance;

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static MileNixContext getInstance() {
        if (theInstance == null) {
            theInstance = new MileNixContext();
        }
        return theInstance;
    }

    /**
     * Unlike the public variant, this also sets the frame on every call, firing a "frame" change
     * if any listener is registered.
     */
    static MileNixContext getInstance(MileNixFrame frame) {
        if (theInstance == null) {
            theInstance = new MileNixContext();
        }
        theInstance.setFrame(frame);
        return theInstance;
    }

    public AlbumBean getEngine() {
        return engine;
    }

    public void setEngine(AlbumBean aEngine) {
        // The old value is kept before assigning so listeners receive both the previous and the
        // new engine.
        Object old = this.engine;
        this.engine = aEngine;
        firePropertyChange("engine", old, engine);
    }

    public MileNixFrame getFrame() {
        return frame;
    }

    public void setFrame(MileNixFrame aFrame) {
        Object old = this.frame;
        this.frame = aFrame;
        firePropertyChange("frame", old, frame);
    }

    public MileNixExplorer getExplorer() {
        return explorer;
    }

    /**
     * Built on first request and bound to this context, so one Actions object serves the whole
     * context.
     */
    public Actions getActions() {
        if (actions == null) {
            actions = new Actions(this);
        }
        return actions;
    }

    public PluginContext getPluginContext() {
        if (pluginContext == null) {
            pluginContext = new PluginContext(this);
        }
        return pluginContext;
    }

    /**
     * Looks up the engine's current skin name as a skin directory. The engine must be set first,
     * or this throws NullPointerException.
     */
    public File getSkinDir() {
        return Config.getConfig().chainedSkinsDir.getFile(engine.getSkin());
    }

    public void setExplorer(MileNixExplorer aExplorer) {
        Object old = this.explorer;
        this.explorer = aExplorer;
        firePropertyChange("explorer", old, explorer);
    }

    /**
     * Unlike the other lazy getters, the factory is never created here. setAlbumObjectfactory must
     * run first, or this throws.
     */
    public AlbumObjectFactory getAlbumObjectfactory() {
        if (albumObjectfactory == null) {
            throw new RuntimeException("Factory has not been set");
        }
        return albumObjectfactory;
    }

    public void setAlbumObjectfactory(AlbumObjectFactory aoFactory) {
        Object old = this.albumObjectfactory;
        this.albumObjectfactory = aoFactory;
        // The event name is "albumObjectFactory", with a capital F. Listeners registered by name
        // must use this spelling.
        firePropertyChange("albumObjectFactory", old, albumObjectfactory);
    }


    /**
      * Add a PropertyChangeListener to the listener list.
      * The listener is registered for all properties.
      *
      * @param listener  The PropertyChangeListener to be added
      */
    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        if (listener == null) {
            return;
        }
        // The support object exists only once a listener is added.
        if (changeSupport == null) {
            changeSupport = new PropertyChangeSupport(this);
        }
        changeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Remove a PropertyChangeListener from the listener list.
     * This removes a PropertyChangeListener that was registered
     * for all properties.
     *
     * @param listener  The PropertyChangeListener to be removed
     */
    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
        if (listener == null || changeSupport == null) {
            return;
        }
        changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Add a PropertyChangeListener for a specific property.  The listener
     * will be invoked only when a call on firePropertyChange names that
     * specific property.
     *
     * @param propertyName  The name of the property to listen on.
     * @param listener  The PropertyChangeListener to be added
     */
    public synchronized void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        if (listener == null) {
            return;
        }
        if (changeSupport == null) {
            changeSupport = new PropertyChangeSupport(this);
        }
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    /**
     * Report a bound property update to any registered listeners.
     * No event is fired if old and new are equal and non-null.
     *
     * @param propertyName  The programmatic name of the property
     *		that was changed.
     * @param oldValue  The old value of the property.
     * @param newValue  The new value of the property.
     */
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        // Before any listener is added, setters fire nothing. A listener added later is not told
        // about earlier values.
        if (changeSupport == null) {
            return;
        }
        changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

}
