/*
 * Drives a MarkdownView headless: view() parses the Markdown, gives the panel a size and lays out
 * every nested container by hand, and press() runs the action a key stroke is bound to, without
 * focus or a window. The find test is one sequence, each step relying on the bar's state left by
 * the step before: open or closed, query, current match, match-case setting. The theme test opens
 * the bar before switching, so there are highlights to compare under both palettes.
 */
package dev.brivezo.plugin.core.quick.viewer.markdown;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.html.HTMLDocument;

import org.junit.jupiter.api.Test;

/** The viewer as the host joins it: rendering, find, and themes. Headless, no window is shown. */
class MarkdownViewTest
{
  /**
   * Ignoring case, "apple" matches three times: "apple pie", "APPLE juice" and the table's header
   * cell; match case leaves out "APPLE juice".
   */
  private static final String FRUIT = "# Fruit\n\napple pie, APPLE juice\n\n| name | apple |\n|---|---|\n| x | y |\n";

  @Test
  void rendersHeadingsListsTasksAndTables()
  {
    MarkdownView view = view("# Title\n\n- one\n- [x] done\n\n| head | cell |\n|---|---|\n| a | b |\n");
    String text = text(view);

    assertTrue(text.contains("Title"));
    assertTrue(text.contains("one"));
    // OPTIONS sets the done marker to the ballot box with check followed by a space, so the task
    // box reaches the document as plain text.
    assertTrue(text.contains("☑ done"));
    assertTrue(text.contains("head") && text.contains("cell") && text.contains("b"));
    assertFalse(view.editor.isEditable());
  }

  @Test
  void findCountsStepsWrapsAndKeepsItsPlace()
  {
    MarkdownView view = view(FRUIT);
    FindBar bar = view.findBar;
    // An empty selection leaves Ctrl+F below nothing to seed the field with.
    view.editor.select(0, 0);

    press(view, KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK));
    assertTrue(bar.isVisible());
    bar.field().setText("apple");
    assertEquals("1 / 3", bar.statusText());
    assertEquals(3, view.editor.getHighlighter().getHighlights().length);

    // From match 1, Shift+Enter steps back to 3, Enter steps on from 3 to 1, and F3 on the view
    // then reaches 2.
    press(bar.field(), KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK));
    assertEquals("3 / 3", bar.statusText()); // wraps back
    press(bar.field(), KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
    assertEquals("1 / 3", bar.statusText()); // wraps on
    press(view, KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
    assertEquals("2 / 3", bar.statusText());

    // New content while the bar is open is searched again, keeping the current match.
    view.setMarkdown(FRUIT + "\nanother apple\n");
    // setMarkdown ends in render(), which calls findBar.contentChanged(); the added line raises
    // the count from 3 to 4.
    assertEquals("2 / 4", bar.statusText());

    // With case matched the lower-case hits are "apple pie", the header cell and "another apple",
    // three in all.
    bar.matchCaseButton().doClick();
    assertEquals("1 / 3", bar.statusText());
    bar.field().setText("pear");
    assertEquals(Messages.tr("find.no.results"), bar.statusText());

    // Escape on the field closes the bar and takes every find highlight off the editor.
    press(bar.field(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
    assertFalse(bar.isVisible());
    assertEquals(0, view.editor.getHighlighter().getHighlights().length);

    // From the document, F3 opens the closed bar and Ctrl+F seeds it with the selection.
    bar.field().setText("apple");
    press(view, KeyStroke.getKeyStroke(KeyEvent.VK_F3, InputEvent.SHIFT_DOWN_MASK));
    assertTrue(bar.isVisible());
    bar.close();
    // The offset into the document's text is the offset editor.select takes, so getSelectedText
    // then yields "pie", which occurs once.
    int pie = text(view).indexOf("pie");
    view.editor.select(pie, pie + 3);
    press(view, KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK));
    assertEquals("pie", bar.field().getText());
    assertEquals("1 / 1", bar.statusText());
  }

  @Test
  void themeColoursTheDocumentAndTheHighlights()
  {
    MarkdownView view = view(FRUIT);
    view.findBar.open("apple");
    // Read from the first highlight's painter while the theme is still LIGHT.
    Color lightHighlight = highlightColour(view);

    view.applyTheme(MarkdownTheme.DARK);
    HTMLDocument document = (HTMLDocument) view.editor.getDocument();
    // applyTheme rendered a new document whose style sheet carries a body rule built by
    // css(theme), so its colour is the dark foreground.
    Color text = document.getForeground(document.getStyleSheet().getRule("body"));

    assertEquals(MarkdownTheme.DARK.foreground(), text);
    assertEquals(MarkdownTheme.DARK.background(), view.editor.getBackground());
    assertNotEquals(lightHighlight, highlightColour(view));
    // The new document went through contentChanged, so the three matches are highlighted again,
    // now with the dark painter.
    assertEquals(3, view.editor.getHighlighter().getHighlights().length);
  }

  /**
   * No window is shown, so nothing lays the view out unless it is sized and laid out here.
   */
  static MarkdownView view(String markdown)
  {
    MarkdownView view = new MarkdownView();
    view.setMarkdown(markdown);
    view.setSize(500, 200);
    layOut(view);
    return view;
  }

  /**
   * Parents are laid out before their children, so each child has its bounds before its own
   * children are placed.
   */
  static void layOut(Component component)
  {
    if (component instanceof Container container)
    {
      container.doLayout();
      for (Component child : container.getComponents())
        layOut(child);
    }
  }

  private static String text(MarkdownView view)
  {
    try
    {
      return view.editor.getDocument().getText(0, view.editor.getDocument().getLength());
    }
    catch (BadLocationException e)
    {
      throw new AssertionError(e);
    }
  }

  /**
   * WHEN_FOCUSED is tried first for the find field's own keys; MarkdownView's bind() puts its keys
   * under WHEN_ANCESTOR_OF_FOCUSED_COMPONENT. The action runs with a null event.
   */
  private static void press(JComponent component, KeyStroke keyStroke)
  {
    Object name = component.getInputMap(JComponent.WHEN_FOCUSED).get(keyStroke);
    if (name == null)
      name = component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(keyStroke);
    component.getActionMap().get(name).actionPerformed(null);
  }

  private static Color highlightColour(MarkdownView view)
  {
    // Expects at least one highlight, painted by a DefaultHighlightPainter.
    Highlighter.Highlight first = view.editor.getHighlighter().getHighlights()[0];
    return ((DefaultHighlighter.DefaultHighlightPainter) first.getPainter()).getColor();
  }
}
