package dev.brivezo.plugin.core.quick.viewer.markdown;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;

/**
 * Document-wide Find for {@link MarkdownView}: a compact bar for the rendered
 * document, highlighting of every match in the open document (current one
 * emphasised), Enter/Shift+Enter and the up/down buttons stepping between
 * matches, and an optional seed text for the find box.
 */
final class FindBar extends JPanel
{
  private static final long serialVersionUID = 1L;

  /** One match in the open document. */
  record Match(int start, int end)
  {
  }

  private final JEditorPane editor;
  private final JScrollPane scrollPane;

  private final JTextField query = new JTextField(18);
  private final JLabel status = new JLabel(" ");

  private final JToggleButton matchCase = button(new JToggleButton("Aa"), Messages.tr("find.match.case"));
  private final JButton previous = button(new JButton("▲"), Messages.tr("find.previous"));
  private final JButton next = button(new JButton("▼"), Messages.tr("find.next"));
  private final JButton close = button(new JButton("✕"), Messages.tr("find.close"));

  private final List<Match> matches = new ArrayList<>();
  private final List<Object> highlights = new ArrayList<>();
  private int current = -1;

  private DefaultHighlighter.DefaultHighlightPainter allPainter;
  private DefaultHighlighter.DefaultHighlightPainter currentPainter;
  private Color errorColor = Color.RED;
  private Color mutedColor = Color.GRAY;

  FindBar(JEditorPane editor, JScrollPane scrollPane)
  {
    super(new GridBagLayout());
    this.editor = editor;
    this.scrollPane = scrollPane;
    setVisible(false);

    query.putClientProperty("JTextField.placeholderText", Messages.tr("find.placeholder")); // flatlaf
    query.putClientProperty("JTextField.showClearButton", Boolean.TRUE); // flatlaf
    query.getDocument().addDocumentListener(new DocumentListener()
    {
      @Override
      public void insertUpdate(DocumentEvent e)
      {
        // Every edit re-searches from the scroll position and reveals the chosen match.
        search(true);
      }

      @Override
      public void removeUpdate(DocumentEvent e)
      {
        search(true);
      }

      @Override
      public void changedUpdate(DocumentEvent e)
      {
        search(true);
      }
    });

    bind(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "mdFindNext", this::next);
    bind(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "mdFindNext", this::next);
    bind(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), "mdFindPrevious", this::previous);
    bind(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "mdFindPrevious", this::previous);
    bind(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "mdFindClose", this::close);
    matchCase.addActionListener(e -> search(true));
    previous.addActionListener(e -> previous());
    next.addActionListener(e -> next());
    close.addActionListener(e -> close());

    GridBagConstraints c = new GridBagConstraints();
    c.gridy = 0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(0, 0, 0, 4);
    c.weightx = 1.0;
    add(query, c);
    c.weightx = 0;
    add(status, c);
    add(matchCase, c);
    add(previous, c);
    add(next, c);
    c.insets = new Insets(0, 0, 0, 0);
    add(close, c);
  }

  /**
   * Opens the bar (or just re-focuses it if already open), seeding the query
   * with the given text when there is any. An already-typed query is kept on a
   * re-open - and re-searched: the document may have been re-rendered since the
   * bar last ran, orphaning the old highlights.
   */
  void open(String selection)
  {
    if (!isVisible())
    {
      setVisible(true);
      revalidateParent();
    }

    // A seed equal to the current query takes the else branch, so the query is re-searched here
    // instead of being set again.
    if (selection != null && !selection.isEmpty() && !selection.equals(query.getText()))
      query.setText(selection); // document listener searches + jumps to the first match
    else
      search(true); // re-search the (possibly re-rendered) document

    // The query is selected so typing replaces it rather than appending.
    query.selectAll();
    query.requestFocusInWindow();
  }

  /** Hides the bar and clears the highlights (returning focus to the editor if the bar had it). */
  void close()
  {
    if (!isVisible())
      return;

    // Focus must be checked before the bar is hidden, because hiding it moves focus away.
    boolean hadFocus = MarkdownView.hasFocusWithin(this);
    clearHighlights();
    matches.clear();
    current = -1;
    setVisible(false);
    revalidateParent();

    if (hadFocus)
      editor.requestFocusInWindow();
  }

  /** Steps to the next match, wrapping around. */
  void next()
  {
    step(+1);
  }

  /** Steps to the previous match, wrapping around. */
  void previous()
  {
    step(-1);
  }

  /** Called when the document was re-rendered while the bar is open. */
  void contentChanged()
  {
    if (isVisible())
      search(false);
  }

  /** The current matches (unmodifiable snapshot). */
  List<Match> matches()
  {
    return List.copyOf(matches);
  }

  /** Index of the current match in {@link #matches()}, or -1. */
  int current()
  {
    return current;
  }

  /** The match-count / "No results" text shown in the status label. */
  String statusText()
  {
    return status.getText();
  }

  /** The query input. */
  JTextField field()
  {
    return query;
  }

  JToggleButton matchCaseButton()
  {
    return matchCase;
  }

  void applyTheme(MarkdownTheme theme)
  {
    Color bg = theme.background();
    Color fg = theme.foreground();
    setBackground(theme.tableHeaderBackground());
    setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createMatteBorder(0, 0, 1, 0, theme.border()),
        BorderFactory.createEmptyBorder(3, 8, 3, 4)));

    query.setBackground(bg);
    query.setForeground(fg);
    query.setCaretColor(fg);

    mutedColor = theme.muted();
    errorColor = theme.isDark() ? new Color(0xFF, 0x6B, 0x68) : new Color(0xC6, 0x28, 0x28);

    // Soft amber for every match, stronger orange for the current one -
    // blended against each theme's background so neither washes out.
    Color amber = new Color(0xFF, 0xC1, 0x07);
    Color orange = new Color(0xFF, 0x8F, 0x00);
    allPainter = new DefaultHighlighter.DefaultHighlightPainter(
        blend(bg, amber, theme.isDark() ? 0.35f : 0.45f));
    currentPainter = new DefaultHighlighter.DefaultHighlightPainter(
        blend(bg, orange, theme.isDark() ? 0.70f : 0.75f));

    updateStatus();

    if (isVisible())
      paintHighlights(); // painters just changed - repaint in the new colours
  }

  // ========== search ==========

  private void search(boolean jumpToMatch)
  {
    // Remember where the current match started before everything is cleared, so a re-search
    // without jumping can land on the match at or after that offset instead of resetting to the
    // first one.
    int previousStart = current >= 0 && current < matches.size() ? matches.get(current).start() : -1;

    clearHighlights();
    matches.clear();
    current = -1;

    String needle = query.getText();
    if (!needle.isEmpty())
      collect(needle, matchCase.isSelected());

    if (!matches.isEmpty())
      current = jumpToMatch ? fromTop() : near(previousStart);

    paintHighlights();
    updateStatus();

    if (jumpToMatch && current >= 0)
      reveal(matches.get(current));
  }

  /** Every occurrence of {@code needle} in the document, in order. */
  private void collect(String needle, boolean caseSensitive)
  {
    String text;
    try
    {
      Document doc = editor.getDocument();
      text = doc.getText(0, doc.getLength());
    }
    catch (BadLocationException e)
    {
      return; // cannot happen for a full read
    }

    int n = needle.length();
    // The needle is never empty here because search only calls collect for non-empty text. With n
    // == 0, at += n - 1 would undo the loop's increment and the loop would never end.
    for (int at = 0; at + n <= text.length(); at++)
    {
      if (text.regionMatches(!caseSensitive, at, needle, 0, n))
      {
        matches.add(new Match(at, at + n));
        // Matches do not overlap. For example, "aa" in "aaaa" gives two matches, at 0 and 2, not
        // three.
        at += n - 1; // non-overlapping
      }
    }
  }

  /** First match at or below the current scroll position, or the last one. */
  private int fromTop()
  {
    // Searching from the scroll position means typing or reopening does not yank the view back to
    // the top of the document.
    int top = scrollPane.getViewport().getViewPosition().y;
    for (int i = 0; i < matches.size(); i++)
    {
      Rectangle r = bounds(matches.get(i));
      // A match with no layout position yet is accepted rather than skipped.
      if (r == null || r.y >= top)
        return i;
    }
    return matches.size() - 1;
  }

  /** First match at or after {@code offset}, or the last one. */
  private int near(int offset)
  {
    // -1 means there was no current match before the re-search, so start at the first one.
    if (offset < 0)
      return 0;

    for (int i = 0; i < matches.size(); i++)
    {
      if (matches.get(i).start() >= offset)
        return i;
    }
    return matches.size() - 1;
  }

  private void step(int delta)
  {
    if (!isVisible())
    {
      // A step on a hidden bar only opens it; it does not advance the selection.
      open(null); // Enter/buttons also open a closed bar
      return;
    }
    if (matches.isEmpty())
      return;

    // floorMod keeps the index in range when wrapping. With 3 matches, current 0 and delta -1,
    // this gives 2, where % would give -1.
    current = Math.floorMod(current + delta, matches.size());
    paintHighlights();
    updateStatus();
    reveal(matches.get(current));
  }

  /** Scrolls the match into view when it lies outside the visible area. */
  private void reveal(Match match)
  {
    Rectangle r = bounds(match);
    if (r == null)
      return;

    Rectangle visible = scrollPane.getViewport().getViewRect();
    int x = visible.x;
    int y = visible.y;
    // Only an axis where the match is off-screen moves. The match is then placed a third of the
    // way into the view, e.g. view height 600 and match at y 1000 gives y 800.
    if (r.x < visible.x || r.x + r.width > visible.x + visible.width)
      x = Math.max(0, r.x - visible.width / 3);
    if (r.y < visible.y || r.y + r.height > visible.y + visible.height)
      y = Math.max(0, r.y - visible.height / 3);

    // Clamp so the view never scrolls past the editor's right or bottom edge.
    int maxX = Math.max(0, editor.getWidth() - visible.width);
    int maxY = Math.max(0, editor.getHeight() - visible.height);
    scrollPane.getViewport().setViewPosition(new Point(Math.min(x, maxX), Math.min(y, maxY)));
  }

  private Rectangle bounds(Match match)
  {
    try
    {
      Rectangle2D from = editor.modelToView2D(match.start());
      Rectangle2D to = editor.modelToView2D(match.end());
      if (from == null || to == null)
        return null;
      // A match that wraps onto the next line gets a box covering both caret rectangles.
      return from.getBounds().union(to.getBounds());
    }
    catch (BadLocationException e)
    {
      return null;
    }
  }

  // ========== highlights ==========

  private void paintHighlights()
  {
    // Clearing first keeps repeated calls from stacking highlight tags on the same range.
    clearHighlights();
    // Before applyTheme runs, matches are still collected and counted but not drawn. applyTheme
    // repaints them once painters exist.
    if (allPainter == null)
      return; // not themed yet

    for (int i = 0; i < matches.size(); i++)
    {
      Match match = matches.get(i);
      try
      {
        highlights.add(editor.getHighlighter().addHighlight(match.start(), match.end(),
            i == current ? currentPainter : allPainter));
      }
      catch (BadLocationException ignored)
      {
        // skip matches whose positions are no longer valid
      }
    }
  }

  private void clearHighlights()
  {
    // The list holds exactly the tags added by paintHighlights, and they are removed from the same
    // highlighter.
    highlights.forEach(editor.getHighlighter()::removeHighlight);
    highlights.clear();
  }

  private void updateStatus()
  {
    boolean miss = matches.isEmpty() && !query.getText().isEmpty();
    if (query.getText().isEmpty())
      status.setText(" ");
    else if (miss)
      status.setText(Messages.tr("find.no.results"));
    else
      status.setText((current + 1) + " / " + matches.size());

    status.setForeground(miss ? errorColor : mutedColor);
    query.putClientProperty("JComponent.outline", miss ? "error" : null); // red find box
  }

  // ========== plumbing ==========

  private void revalidateParent()
  {
    if (getParent() instanceof JComponent parent)
    {
      parent.revalidate();
      parent.repaint();
    }
  }

  private void bind(KeyStroke keyStroke, String name, Runnable action)
  {
    // These bindings only fire while the query field has focus. The buttons are made unfocusable
    // so that focus stays here.
    query.getInputMap(WHEN_FOCUSED).put(keyStroke, name);
    query.getActionMap().put(name, new AbstractAction()
    {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(ActionEvent event)
      {
        action.run();
      }
    });
  }

  private static <T extends AbstractButton> T button(T button, String tooltip)
  {
    button.setToolTipText(tooltip);
    // Clicking a button must not take focus from the query, or the key bindings would stop
    // working.
    button.setFocusable(false);
    button.setMargin(new Insets(1, 4, 1, 4));
    button.putClientProperty("JButton.buttonType", "toolBarButton"); // flatlaf
    return button;
  }

  private static Color blend(Color from, Color to, float weight)
  {
    return new Color(
        Math.round(from.getRed() + (to.getRed() - from.getRed()) * weight),
        Math.round(from.getGreen() + (to.getGreen() - from.getGreen()) * weight),
        Math.round(from.getBlue() + (to.getBlue() - from.getBlue()) * weight));
  }
}
