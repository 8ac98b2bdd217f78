package dev.brivezo.plugin.core.quick.viewer.markdown;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.List;

import javax.swing.Icon;

/**
 * The page-strip thumbnail of a Markdown document: the styled lines distilled by
 * {@link MarkdownPageLines}, painted as a small page in the theme's colours.
 * Whatever runs past the page's right or bottom margin is cut there.
 */
final class PageThumbnail implements Icon
{
  /** The page is laid out at this size and scaled to the icon's width. */
  private static final int PAGE_WIDTH = 240;
  private static final int PAGE_HEIGHT = 340;
  private static final int MARGIN = 14;
  /** The height of a blank line between blocks. */
  private static final int GAP = 5;

  /** How a line is painted. */
  enum Style
  {
    TITLE(new Font(Font.SANS_SERIF, Font.BOLD, 16)),
    HEADING(new Font(Font.SANS_SERIF, Font.BOLD, 11)),
    TEXT(new Font(Font.SANS_SERIF, Font.PLAIN, 8)),
    MUTED(new Font(Font.SANS_SERIF, Font.PLAIN, 8)),
    CODE(new Font(Font.MONOSPACED, Font.PLAIN, 7));

    private final Font font;

    Style(Font font)
    {
      this.font = font;
    }
  }

  /** One line of the page; an empty text is a blank line. */
  record Line(Style style, String text)
  {
    static Line title(String text)
    {
      return new Line(Style.TITLE, text);
    }

    static Line heading(String text)
    {
      return new Line(Style.HEADING, text);
    }

    static Line text(String text)
    {
      return new Line(Style.TEXT, text);
    }

    static Line muted(String text)
    {
      return new Line(Style.MUTED, text);
    }

    static Line code(String text)
    {
      return new Line(Style.CODE, text);
    }

    static Line blank()
    {
      return new Line(Style.TEXT, "");
    }
  }

  private final List<Line> lines;
  private final MarkdownTheme theme;
  private final int width;

  PageThumbnail(List<Line> lines, MarkdownTheme theme, int width)
  {
    this.lines = lines;
    this.theme = theme;
    this.width = width;
  }

  @Override
  public int getIconWidth()
  {
    return width;
  }

  @Override
  public int getIconHeight()
  {
    return Math.round(width * (float) PAGE_HEIGHT / PAGE_WIDTH);
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y)
  {
    Graphics2D page = (Graphics2D) g.create();
    try
    {
      page.translate(x, y);
      page.setColor(theme.background());
      page.fillRect(0, 0, getIconWidth(), getIconHeight());
      page.setColor(theme.border());
      page.drawRect(0, 0, getIconWidth() - 1, getIconHeight() - 1);

      page.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      // Without fractional metrics the scaled-down glyphs are hinted into blots.
      page.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
      page.scale((double) width / PAGE_WIDTH, (double) width / PAGE_WIDTH);
      page.clipRect(MARGIN, MARGIN, PAGE_WIDTH - 2 * MARGIN, PAGE_HEIGHT - 2 * MARGIN);

      int top = MARGIN;
      for (Line line : lines)
      {
        if (top >= PAGE_HEIGHT - MARGIN)
          break; // the rest lies below the page
        if (line.text().isEmpty())
        {
          top += GAP;
          continue;
        }
        page.setFont(line.style().font);
        page.setColor(line.style() == Style.MUTED ? theme.muted() : theme.foreground());
        FontMetrics metrics = page.getFontMetrics();
        page.drawString(line.text(), MARGIN, top + metrics.getAscent());
        top += metrics.getHeight();
      }
    }
    finally
    {
      page.dispose();
    }
  }
}
