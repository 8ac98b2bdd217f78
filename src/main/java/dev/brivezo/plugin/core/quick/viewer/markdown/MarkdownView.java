package dev.brivezo.plugin.core.quick.viewer.markdown;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import com.vladsch.flexmark.ext.gfm.tasklist.TaskListExtension;
import com.vladsch.flexmark.ext.tables.TablesExtension;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.ast.Node;
import com.vladsch.flexmark.util.data.DataHolder;
import com.vladsch.flexmark.util.data.MutableDataSet;

/**
 * The Markdown viewer that the host's quick viewer creates: Markdown rendered to
 * HTML by flexmark (tables and task lists on) in a read-only editor with smooth
 * wheel scrolling, a {@link FindBar} above it (Ctrl+F, F3, Shift+F3), a light or
 * dark {@link MarkdownTheme} and a page-strip thumbnail of the document.
 */
public final class MarkdownView extends JPanel
{
  private static final long serialVersionUID = 1L;

  /**
   * Tables and task lists on; the task boxes are drawn as text, as the HTML view
   * would make live, clickable check boxes of them.
   */
  static final DataHolder OPTIONS = new MutableDataSet()
      .set(Parser.EXTENSIONS, List.of(TablesExtension.create(), TaskListExtension.create()))
      .set(TaskListExtension.ITEM_DONE_MARKER, "&#9745; ")
      .set(TaskListExtension.ITEM_NOT_DONE_MARKER, "&#9744; ");

  private final transient Parser parser = Parser.builder(OPTIONS).build();
  private final transient HtmlRenderer renderer = HtmlRenderer.builder(OPTIONS).build();

  final JEditorPane editor = new JEditorPane();
  final JScrollPane scrollPane = new JScrollPane(editor);
  final FindBar findBar = new FindBar(editor, scrollPane);

  private String html = "";
  private transient List<PageThumbnail.Line> lines = List.of();
  private MarkdownTheme theme = MarkdownTheme.LIGHT;

  public MarkdownView()
  {
    super(new BorderLayout());
    editor.setContentType("text/html");
    editor.setEditable(false);
    scrollPane.setBorder(BorderFactory.createEmptyBorder());
    PrecisionWheelScroller.install(scrollPane);
    add(findBar, BorderLayout.NORTH);
    add(scrollPane, BorderLayout.CENTER);

    // Bound on the view, so the keys work from the document and from the find bar alike.
    bind(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK), "mdFind",
        () -> findBar.open(editor.getSelectedText()));
    bind(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), "mdFindNext", findBar::next);
    bind(KeyStroke.getKeyStroke(KeyEvent.VK_F3, InputEvent.SHIFT_DOWN_MASK), "mdFindPrevious", findBar::previous);

    // Themed from the start, so the find bar has its highlight painters before the first search.
    applyTheme(theme);
  }

  /** Shows the given Markdown text in place of the current document. */
  public void setMarkdown(String markdown)
  {
    Node document = parser.parse(markdown);
    html = renderer.render(document);
    // MarkdownPageLines unlinks the images, so the HTML is rendered before the lines are taken.
    lines = MarkdownPageLines.of(document);
    render();
  }

  /** Colours the document, the find bar and the thumbnail with the given theme. */
  public void applyTheme(MarkdownTheme theme)
  {
    this.theme = theme;
    editor.setBackground(theme.background());
    editor.setForeground(theme.foreground());
    findBar.applyTheme(theme);
    render(); // the theme's colours live in the document's style sheet
  }

  /** The page-strip thumbnail of the shown document, {@code width} pixels wide, in the current theme. */
  public Icon thumbnail(int width)
  {
    return new PageThumbnail(lines, theme, width);
  }

  /** Whether the keyboard focus owner is {@code component} or lies inside it. */
  static boolean hasFocusWithin(Component component)
  {
    Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    return owner != null && SwingUtilities.isDescendingFrom(owner, component);
  }

  /** Lays the HTML out in a new document styled by the theme, and lets an open find bar search it again. */
  private void render()
  {
    HTMLEditorKit kit = (HTMLEditorKit) editor.getEditorKit();
    HTMLDocument document = (HTMLDocument) kit.createDefaultDocument();
    document.getStyleSheet().addRule(css(theme));
    try
    {
      kit.read(new StringReader(html), document, 0);
    }
    catch (IOException | BadLocationException e)
    {
      throw new IllegalStateException(e); // cannot happen when reading a string from the start
    }
    editor.setDocument(document);
    findBar.contentChanged();
  }

  private static String css(MarkdownTheme theme)
  {
    return """
        body { font-family: sans-serif; font-size: 12pt; margin: 12px; color: %s; background-color: %s; }
        th { background-color: %s; }
        th, td { border: 1px solid %s; padding: 3px 8px; }
        blockquote { color: %s; border-left: 3px solid %s; margin: 6px 0 6px 0; padding-left: 10px; }
        code, pre { font-family: monospaced; }
        """.formatted(hex(theme.foreground()), hex(theme.background()), hex(theme.tableHeaderBackground()),
        hex(theme.border()), hex(theme.muted()), hex(theme.border()));
  }

  private static String hex(Color color)
  {
    return String.format("#%06x", color.getRGB() & 0xFFFFFF);
  }

  private void bind(KeyStroke keyStroke, String name, Runnable action)
  {
    getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke, name);
    getActionMap().put(name, new AbstractAction()
    {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(ActionEvent event)
      {
        action.run();
      }
    });
  }
}
