/*
 * Supplies the enum and REST localizer for a language code, caching one instance per upper-cased
 * code in static maps shared by all threads. The code comes from a per-thread value set through
 * setLocaleString, or from SystemLocale when the thread has none. A cache miss is filled by
 * reflectively loading the class named after this package plus "EnumLocalizer_" or
 * "RestLocalizer_" and the upper-cased code. If that load fails, the English class is used
 * instead. Every public method synchronizes on the class, so cache reads and fills happen under
 * one lock.
 */
package components.common.locale;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;

import java.util.HashMap;
import java.util.Map;

public class ThreadLocalizer {

  private static Map<String, EnumLocalizer> enumLocalizer = new HashMap<>();

  private static Map<String, RestLocalizer> restLocalizer = new HashMap<>();

  /**
   * Each thread sees only its own value; null means the thread has chosen no language and the
   * system language applies.
   */
  private static ThreadLocal<String>         localeString = new ThreadLocal<>();

  public static synchronized EnumLocalizer getEnumLocalizer() {
    String lang = localeString.get();
    EnumLocalizer loc = null;
    if (lang == null) lang = SystemLocale.getLanguage();
    loc = enumLocalizer.get(lang);
    if (loc == null) {
      try {
        // Class.newInstance needs an accessible no-argument constructor. The name suffix is the
        // upper-cased code, so "de" loads EnumLocalizer_DE.
        loc = (EnumLocalizer) Class.forName(ThreadLocalizer.class.getPackage().getName() + ".EnumLocalizer_" + lang.toUpperCase()).newInstance();
      }
      catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
        ErrorHandler.handleException(e);
        loc = new EnumLocalizer_EN();
      }
      setEnumLocalizer(loc, lang);
    }
    return loc;
  }

  public static synchronized EnumLocalizer getEnumLocalizer(String lang) {
    EnumLocalizer loc = enumLocalizer.get(lang.toUpperCase());
    if (loc == null) {
      try {
        // For example, "fr" with no EnumLocalizer_FR class raises ClassNotFoundException.
        // ErrorHandler is told, and the English localizer is cached under "FR", so later calls for
        // "fr" return it without another reflective lookup.
        loc = (EnumLocalizer) Class.forName(EnumLocalizer.class.getPackage().getName() + ".EnumLocalizer_" + lang.toUpperCase()).newInstance();
      }
      catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
        ErrorHandler.handleException(e);
        loc = new EnumLocalizer_EN();
      }
      setEnumLocalizer(loc, lang);
    }
    return loc;
  }

  public static synchronized void setEnumLocalizer(EnumLocalizer enumLocalizer, String lang) {
    ThreadLocalizer.enumLocalizer.put(lang.toUpperCase(), enumLocalizer);
  }

  public static synchronized RestLocalizer getRestLocalizer() {
    String lang = localeString.get();
    RestLocalizer loc = null;
    if (lang == null) lang = SystemLocale.getLanguage();
    loc = restLocalizer.get(lang);
    if (loc == null) {
      try {
        loc = (RestLocalizer) Class.forName(ThreadLocalizer.class.getPackage().getName() + ".RestLocalizer_" + lang.toUpperCase()).newInstance();
      }
      catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
        // On the REST path a missing class is only logged as a warning, not passed to
        // ErrorHandler, before falling back to English.
        LogManager.logger.getLog().warning("Enum Locale Handler for Lang: " + lang + " not available. Using default.");
        loc = new RestLocalizer_EN();
      }
      setRestLocalizer(loc, lang);
    }
    return loc;
  }

  /**
   * Not synchronized itself, but its only callers are the two synchronized getters, so it always
   * runs under the class lock.
   */
  private static void setRestLocalizer(RestLocalizer restLocalizer, String lang) {
    ThreadLocalizer.restLocalizer.put(lang.toUpperCase(), restLocalizer);
  }

  public static synchronized RestLocalizer getRestLocalizer(String lang) {
    RestLocalizer loc = restLocalizer.get(lang.toUpperCase());
    if (loc == null) {
      try {
        loc = (RestLocalizer) Class.forName(ThreadLocalizer.class.getPackage().getName() + ".RestLocalizer_" + lang.toUpperCase()).newInstance();
      }
      catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
        LogManager.logger.getLog().warning("Enum Locale Handler for Lang: " + lang + " not available. Using default.");
        loc = new RestLocalizer_EN();
      }
      setRestLocalizer(loc, lang);
    }
    return loc;
  }

  /**
   * Lazily copies the system language into this thread's slot. After the first call, later
   * SystemLocale changes no longer affect this thread.
   */
  public static synchronized String getLocaleString() {
    String loc = localeString.get();
    if (loc == null) {
      loc = SystemLocale.getLanguage();
      setLocaleString(loc);
    }
    return loc;
  }

  /**
   * Upper-cases before storing, so the value matches cache keys and class suffixes. A null
   * argument throws NullPointerException.
   */
  public static synchronized void setLocaleString(String locale) {
    localeString.set(locale.toUpperCase());
  }
}
