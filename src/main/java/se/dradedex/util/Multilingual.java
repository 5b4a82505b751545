package se.dradedex.util;

/**
 * An object that sets its own texts again when the program's language changes.
 * Msg.setTexts calls it for every such field of the object it sets texts on.
 */
public interface Multilingual {
  void languageUpdated();
}
