package se.dradedex.util;

import java.util.Locale;

/**
 * Names the languages of the program's text files.
 */
public class LanguageMapper {
  /**
   * The language's own name for a code such as "sv" or "zh_TW" (the part of a texts file name
   * after "texts_"), starting with a capital letter; the code itself when the language is unknown.
   */
  public static String getFullName(String code) {
    int sep = code.indexOf('_');
    String language = sep < 0 ? code : code.substring(0, sep);
    Locale locale = sep < 0 ? new Locale(language) : new Locale(language, code.substring(sep + 1));
    String name = locale.getDisplayName(locale);
    if (name.length() == 0 || locale.getDisplayLanguage(locale).equals(language)) {
      return code;
    }
    return name.substring(0, 1).toUpperCase(locale) + name.substring(1);
  }
}
