package dev.brivezo.plugin.core.quick.viewer.markdown;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import lombok.extern.slf4j.Slf4j;

/**
 * Resolves every user-facing string of the Markdown viewer from a per-locale
 * {@code messages*.properties} bundle beside this class; a locale without its own
 * file falls back to the base bundle, never to the system default locale.
 */
@Slf4j
public final class Messages
{
  static final String BUNDLE = "dev.brivezo.plugin.core.quick.viewer.markdown.messages";

  /**
   * A locale without its own file resolves to the base bundle, not to the JVM default locale.
   */
  private static final ResourceBundle.Control NO_SYSTEM_FALLBACK =
      ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

  private static volatile Locale locale = Locale.ENGLISH;
  /**
   * If the base bundle is absent, getBundle throws and class initialisation fails.
   */
  private static volatile ResourceBundle bundle = load(Locale.ENGLISH);

  private Messages()
  {
  }

  /** Switches the viewer strings to the given locale (English when null). */
  public static void use(Locale language)
  {
    Locale target = language == null ? Locale.ENGLISH : language;
    bundle = load(target);
    locale = target;
  }

  /** The locale most recently passed to {@link #use(java.util.Locale)}. */
  public static Locale locale()
  {
    return locale;
  }

  /** Returns the translated message for the active locale, or the key itself when missing. */
  public static String tr(String key)
  {
    try
    {
      return bundle.getString(key);
    }
    catch (MissingResourceException e)
    {
      log.warn("Missing message: {}", key);
      // Returning the key keeps something visible in the UI when a translation is missing.
      return key;
    }
  }

  /** Returns the message formatted with MessageFormat arguments. */
  public static String tr(String key, Object... args)
  {
    String pattern = tr(key);
    // Without arguments the pattern is returned unformatted, so quotes and braces show exactly as
    // written. With arguments, MessageFormat quoting rules apply.
    if (args == null || args.length == 0)
      return pattern;

    try
    {
      // The active locale governs how numeric and date arguments are formatted.
      return new MessageFormat(pattern, locale).format(args);
    }
    catch (IllegalArgumentException e)
    {
      log.warn("Malformed message {}: {}", key, e.getMessage());
      return pattern;
    }
  }

  static ResourceBundle load(Locale language)
  {
    return ResourceBundle.getBundle(BUNDLE, language,
        Messages.class.getClassLoader(), NO_SYSTEM_FALLBACK);
  }
}
