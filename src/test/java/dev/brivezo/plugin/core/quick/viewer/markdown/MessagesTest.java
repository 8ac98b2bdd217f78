package dev.brivezo.plugin.core.quick.viewer.markdown;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The viewer's strings from messages*.properties. */
class MessagesTest
{
  @AfterEach
  void backToEnglish()
  {
    Messages.use(Locale.ENGLISH);
  }

  @Test
  void readsFormatsAndFallsBack()
  {
    Messages.use(Locale.JAPANESE); // no file of its own: the base bundle
    assertEquals(Locale.JAPANESE, Messages.locale());
    assertEquals("No results", Messages.tr("find.no.results"));

    // A missing key shows itself, and is then the pattern that arguments are formatted into.
    assertEquals("find.nothing", Messages.tr("find.nothing"));
    assertEquals("2 of 3", Messages.tr("{0} of {1}", 2, 3));
    assertEquals("{0 of", Messages.tr("{0 of", 2)); // malformed: shown as written
  }
}
