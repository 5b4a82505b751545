package se.dradedex.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A map with an outer scope.
 * Has methods to flatten the two maps into one,
 * in that case the inner scope's values replaces
 * outer scope's values with the same name.
 */
public class Scope implements Map {

  protected Scope outer;

  protected Map map;

  public Scope() {
    map = new PrintSafeHashMap();
  }

  public Scope(Scope outer) {
    this();
    this.outer = outer;
  }

  public Scope(Map map) {
    this.map = map;
  }

  public Scope(Map map,Scope outer) {
    this.map = map;
    this.outer = outer;
  }

  /**
   * A key mapped to null here falls through to the outer scope.
   */
  public Object get(Object key) {
    Object res = map.get(key);
    if (res == null && outer != null) {
      res = outer.get(key);
    }
    return res;
  }

  public Object put(Object key,Object value) {
    return map.put(key,value);
  }

  public void putAll(Map more) {
    if (more != null) {
      map.putAll(more);
    }
  }

  public Object remove(Object key) {
    return map.remove(key);
  }

  public Scope getOuter() {
    return outer;
  }

  public void setOuter(Scope outer) {
    this.outer = outer;
  }

  public Map getMap() {
    return map;
  }

  /**
   * Always builds a new map: the outermost scope is copied first and each inner level overlays it,
   * so inner values win.
   */
  protected Map flatten2() {
    if (outer == null) {
      return new PrintSafeHashMap(map);
    }
    Map flatMap = outer.flatten2();
    flatMap.putAll(map);
    return flatMap;
  }

  /**
   * With no outer scope this returns the live map, so keySet, values and entrySet reflect it
   * directly. Otherwise they work on a copy.
   */
  public Map flatten() {
    if (outer == null) {
      return map;
    }
    return flatten2();
  }

  /**
   * Create an inner scope with the containing one available.

   * @return The new, inner scope
   */

  public Scope push(Map map) {
    if (map == null) {
      return this;
    }
    return new Scope(map,this);
  }

  /**
   * Remove pushed scope map.
   *
   * @param map The scope map to be removed
   * @return The new outer scope
   */

  public Scope remove(Map map) {
    // A Scope is itself a Map, so a pushed scope can be passed here.
    if (this == map) {
      // Remove self
      return outer;
    }
    // Unlinks the first scope whose outer is map and returns the scope just inside it.
    for (Scope scope = this; scope != null; scope = scope.outer) {
      if (scope.outer == map) {
        scope.outer = scope.outer.outer;
        return scope;
      }
    }
    // Map not there
    return this;
  }

  public int size() {
    // Counts every level, so shadowed keys are counted more than once.
    return outer!=null?outer.size()+map.size():map.size();
  }

  public boolean isEmpty() {
    // Only the inner map is checked.
    return map.isEmpty();
  }

  public boolean containsKey(Object key) {
    boolean contains = map.containsKey(key);
    if (!contains && outer != null) {
      return outer.containsKey(key);
    }
    return contains;
  }

  public boolean containsValue(Object value) {
    boolean contains = map.containsValue(value);
    if (!contains && outer != null) {
      return outer.containsValue(value);
    } else {
      return contains;
    }
  }

  public void clear() {
    map.clear();
  }

  public Set keySet() {
    return flatten().keySet();
  }

  public Collection values() {
    return flatten().values();
  }

  public Set entrySet() {
    return flatten().entrySet();
  }

  /**
   * Useless, just substitutes the inner map's equals.
   */
  public boolean equals(Object o) {
    return map.equals(o);
  }

  /**
   * To meet the spec of equals.
   */
  public int hashCode() {
    // A constant hash is consistent with any equals.
    return 1;
  }

  public String toString() {
    return flatten().toString();
  }

}
