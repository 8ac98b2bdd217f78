package dev.brivezo.plugin.core.quick.viewer.markdown;

import java.awt.Color;

/**
 * The colours of the Markdown viewer: a light and a dark palette for the host to
 * pick, painting the rendered document, the find bar and the page-strip thumbnail.
 */
public enum MarkdownTheme
{
  LIGHT(false, 0xFFFFFF, 0x24292F, 0xF3F4F6, 0xD0D7DE, 0x6A737D),
  DARK(true, 0x1E1F22, 0xDFE1E5, 0x2B2D30, 0x4E5157, 0x8C9096);

  private final boolean dark;
  private final Color background;
  private final Color foreground;
  private final Color tableHeaderBackground;
  private final Color border;
  private final Color muted;

  MarkdownTheme(boolean dark, int background, int foreground, int tableHeaderBackground, int border, int muted)
  {
    this.dark = dark;
    this.background = new Color(background);
    this.foreground = new Color(foreground);
    this.tableHeaderBackground = new Color(tableHeaderBackground);
    this.border = new Color(border);
    this.muted = new Color(muted);
  }

  /** Whether this is the dark palette. */
  public boolean isDark()
  {
    return dark;
  }

  /** The page behind the document. */
  public Color background()
  {
    return background;
  }

  /** The document's text. */
  public Color foreground()
  {
    return foreground;
  }

  /** Table header cells, and the find bar. */
  public Color tableHeaderBackground()
  {
    return tableHeaderBackground;
  }

  /** Table, quote and find bar borders. */
  public Color border()
  {
    return border;
  }

  /** Quotes and secondary text. */
  public Color muted()
  {
    return muted;
  }
}
