/*
 * Holds the album engine, main frame, explorer and album object factory as process-wide static
 * references behind a private constructor, so callers share one set through static accessors. Each
 * setter swaps its field and then reports the old and new value under a fixed property name to
 * registered listeners. Listeners only hear changes made after they register.
 */
package se.dradedex.milenix;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import se.dradedex.explorer.MileNixExplorer;

public class MileNixContext {
  
  private static AlbumBean engine;
  
  private static MileNixFrame frame;
  
  private static MileNixExplorer explorer;
  
  private static AlbumObjectFactory albumObjectfactory;
  
  
  /**
   * Created lazily by the first listener registration, with the class object as event source
   * because no instance exists; while it is null, setters notify nobody.
   */
  private static PropertyChangeSupport changeSupport; 
  
  
  public static AlbumBean getEngine() {
    return engine;
  }

  public static void setEngine(AlbumBean aEngine) {
    Object old = engine;
    engine = aEngine;
    // PropertyChangeSupport drops the event when old and new are equal and non-null, so setting
    // the same engine twice notifies once.
    firePropertyChange("engine", old, engine);
  }

  public static MileNixFrame getFrame() {
    return frame;
  }

  public static void setFrame(MileNixFrame aFrame) {
    Object old = frame;
    frame = aFrame;
    firePropertyChange("frame", old, frame);
  }

  public static MileNixExplorer getExplorer() {
    return explorer;
  }

  public static void setExplorer(MileNixExplorer aExplorer) {
    Object old = explorer;
    explorer = aExplorer;
    firePropertyChange("explorer", old, explorer);
  }

  private MileNixContext() {    
  }
    
  public static AlbumObjectFactory getAlbumObjectfactory() {
    return albumObjectfactory;
  }

  public static void setAlbumObjectfactory(AlbumObjectFactory aoFactory) {
    Object old = albumObjectfactory;
    albumObjectfactory = aoFactory;
    // Listeners filtering by name must use "albumObjectFactory" with a capital F, unlike the
    // accessor names.
    firePropertyChange("albumObjectFactory", old, albumObjectfactory);
  }
  
  public static synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
    if (listener == null) {
      return;
    }
    if (changeSupport == null) {
      changeSupport = new PropertyChangeSupport(MileNixContext.class);
    }
    changeSupport.addPropertyChangeListener(listener);
  }

  public static synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
    // Removing before any registration returns early instead of creating the support object.
    if (listener == null || changeSupport == null) {
      return;
    }
    changeSupport.removePropertyChangeListener(listener);
  }

  public static synchronized void addPropertyChangeListener(String propertyName,
      PropertyChangeListener listener) {
    if (listener == null) {
      return;
    }
    if (changeSupport == null) {
      changeSupport = new PropertyChangeSupport(MileNixContext.class);
    }
    changeSupport.addPropertyChangeListener(propertyName, listener);
  }

  protected static void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
    if (changeSupport == null) {
      return;
    }
    changeSupport.firePropertyChange(propertyName, oldValue, newValue);
  }

}
