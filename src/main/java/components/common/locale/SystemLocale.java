/*
 * Process-wide language code, starting as the JVM default locale's language upper-cased, such as
 * "DE", accessed under a class lock.
 */
package components.common.locale;

import java.util.Locale;

public class SystemLocale {

  private static String language = Locale.getDefault().getLanguage().toUpperCase();

  public static synchronized String getLanguage() {
    return language;
  }

  public static synchronized void setLanguage(String language) {
    SystemLocale.language = language;
  }
}
