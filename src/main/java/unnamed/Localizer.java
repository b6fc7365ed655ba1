package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

public final class Localizer {

  /* For localization. */
  private final static String languageCode;
  private static Hashtable strings;

  static {
    // Get language code etc.
    strings = null;
    String langCode = null;
    try {
      new ResourceLoader();
      InputStream in = ResourceLoader.openResource("language_file");
      if (in != null) {
        // Any failure while loading is swallowed; localize() then returns keys unchanged and the
        // language code falls back to EN.
        strings = PropertiesParser.parse(in, '=', "UTF-8");
        langCode = (String) strings.get("language_key");
      }
    } catch (Throwable t) {
    }

    if (langCode == null) {
      langCode = "EN";
    }
    languageCode = langCode;
  }

  /**
   * Utility class, not instantiated.
   */
  private Localizer() {
  }

  /**
   * Return the english or the localized text.
   * 
   * @param key
   *            the requested value for the key.
   * @return if the key is in the localized dictionary return the localized text,
   *         at other cases return the key itself.
   */
  public static String localize(final String key) {
    String result = null;
    if (strings != null) {
      result = (String) strings.get(key);
    }
    // A missing key returns the key itself, so keys serve as the English text.
    if (result == null) {
      return key;
    }
    return result;
  }
}
