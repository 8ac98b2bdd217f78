/*
 * Checks the lines MarkdownPageLines distils from a parsed document and the icon
 * MarkdownView.thumbnail paints from them. paint() draws an icon into an RGB image of the icon's
 * own size, and ink() tells whether a region holds any pixel unlike the one at (5, 5), which lies
 * inside the one-pixel border and above the 14-pixel margin and so shows the page background. At
 * width 240 the scale is 240 / 240 = 1, so page coordinates are pixel coordinates.
 */
package dev.brivezo.plugin.core.quick.viewer.markdown;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;

import org.junit.jupiter.api.Test;

import com.vladsch.flexmark.parser.Parser;

import dev.brivezo.plugin.core.quick.viewer.markdown.PageThumbnail.Line;

/** The page-strip thumbnail: MarkdownPageLines' rules, and the picture MarkdownView hands the host. */
class PageThumbnailTest
{
  @Test
  void viewHandsOnAThumbnailOfTheShownDocument()
  {
    MarkdownView view = MarkdownViewTest.view("# Title\n\n![pic](p.png) and text\n");
    // With scale 1 the title's first line starts at MARGIN, 14 px from the left and top; a 60 by
    // 16 box there covers the start of a bold 16-point title.
    BufferedImage titled = paint(view.thumbnail(240)); // full page scale: the title starts 14 px in
    assertTrue(view.editor.getText().contains("<img"), "the HTML is rendered before the images are unlinked");
    assertTrue(ink(titled, 14, 14, 60, 16));

    view.setMarkdown("just text\n");
    BufferedImage plain = paint(view.thumbnail(240));
    // A title line and a plain text line leave different pixels, so the icon follows the document
    // set last.
    assertFalse(Arrays.equals(pixels(titled), pixels(plain)));

    view.applyTheme(MarkdownTheme.DARK);
    // Pixel (5, 5), between the border and the margin, holds the page background.
    assertEquals(MarkdownTheme.DARK.background().getRGB(), paint(view.thumbnail(240)).getRGB(5, 5));
  }

  @Test
  void pageLinesFollowTheirRules()
  {
    String markdown = """
        # Title

        Intro text
        over two lines.

        - bullet
          - nested
        - [x] done
        - [ ] open

        3) third

        > quoted

        | a | b |
        |---|---|
        | c | d |

        ```
        x = 1
        ```

        ![pic](p.png)

        # Again
        """;
    // The paragraph's two lines join into one; bullets get "• " and four spaces per nesting level;
    // the table becomes code lines with cells joined by three spaces, its separator row an empty
    // code line that paints as a gap; the image paragraph adds no line; "Again" is a heading
    // because "Title" came first.
    assertEquals(List.of(Line.title("Title"), Line.blank(), Line.text("Intro text over two lines."), Line.blank(),
        Line.text("• bullet"), Line.text("    • nested"), Line.text("[x] done"), Line.text("[ ] open"), Line.blank(),
        Line.text("3) third"), Line.blank(), Line.muted("quoted"), Line.blank(),
        Line.code("a   b"), Line.code(""), Line.code("c   d"), Line.blank(), Line.code("x = 1"), Line.blank(),
        Line.heading("Again")), lines(markdown));

    // The title is only an H1 that comes before every other heading.
    assertEquals(List.of(Line.heading("First"), Line.blank(), Line.heading("Late")), lines("## First\n\n# Late\n"));
  }

  private static List<Line> lines(String markdown)
  {
    // Parsed with the view's OPTIONS, so task items and tables are recognised as they are in the
    // view.
    return MarkdownPageLines.of(Parser.builder(MarkdownView.OPTIONS).build().parse(markdown));
  }

  private static BufferedImage paint(Icon icon)
  {
    // TYPE_INT_RGB has no alpha; paintIcon fills the whole icon with the background before
    // drawing.
    BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    icon.paintIcon(null, g, 0, 0);
    g.dispose();
    return image;
  }

  private static boolean ink(BufferedImage image, int x, int y, int width, int height)
  {
    int paper = image.getRGB(5, 5);
    return Arrays.stream(image.getRGB(x, y, width, height, null, 0, width)).anyMatch(rgb -> rgb != paper);
  }

  private static int[] pixels(BufferedImage image)
  {
    return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
  }
}
