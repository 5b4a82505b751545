package se.dradedex.util;

/**
 * A component whose content PropertyBinder saves and restores as a list of strings.
 */
public interface PersistentList {
  String[] getContent();

  void setContent(String[] content);
}
