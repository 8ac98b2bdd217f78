/*
 * Builds short styled thumbnail lines from a parsed flexmark document tree. It first unlinks every
 * image node from the caller's tree, so the document is modified in place. It then walks the
 * top-level blocks in order and maps headings, paragraphs, lists, quotes, tables and code to line
 * kinds, with blank separators between blocks. The titled flag is shared across the walk, so it
 * decides which heading becomes the title. Trailing blanks are trimmed before returning.
 */
package dev.brivezo.plugin.core.quick.viewer.markdown;

import com.vladsch.flexmark.ast.BlockQuote;
import com.vladsch.flexmark.ast.FencedCodeBlock;
import com.vladsch.flexmark.ast.Heading;
import com.vladsch.flexmark.ast.Image;
import com.vladsch.flexmark.ast.ImageRef;
import com.vladsch.flexmark.ast.IndentedCodeBlock;
import com.vladsch.flexmark.ast.ListBlock;
import com.vladsch.flexmark.ast.ListItem;
import com.vladsch.flexmark.ast.OrderedListItem;
import com.vladsch.flexmark.ast.Paragraph;
import com.vladsch.flexmark.ast.ThematicBreak;
import com.vladsch.flexmark.ext.gfm.tasklist.TaskListItem;
import com.vladsch.flexmark.ext.tables.TableBlock;
import com.vladsch.flexmark.ext.tables.TableCell;
import com.vladsch.flexmark.ext.tables.TableRow;
import com.vladsch.flexmark.util.ast.Node;
import com.vladsch.flexmark.util.ast.TextCollectingVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Distills a parsed Markdown document into short styled lines for the page-strip
 * thumbnail. Images are detached from the document before the text is collected.
 */
final class MarkdownPageLines
{
  /**
   * The cap is checked only before each block or list item, so a single code block can still add
   * up to this many lines past it.
   */
  private static final int MAX_LINES = 200;

  private final List<PageThumbnail.Line> lines = new ArrayList<>();
  private boolean titled;

  private MarkdownPageLines()
  {
  }

  static List<PageThumbnail.Line> of(Node document)
  {
    // Images are gathered in one pass and unlinked in a second, so the descendant iteration never
    // runs over a tree that is changing under it.
    List<Node> images = new ArrayList<>();
    document.getDescendants().forEach(node -> {
      if (node instanceof Image || node instanceof ImageRef)
        images.add(node);
    });
    images.forEach(Node::unlink);

    MarkdownPageLines out = new MarkdownPageLines();
    out.blocks(document, "");
    // The last block usually leaves a blank separator behind it, which is removed here, along with
    // any others at the end.
    while (!out.lines.isEmpty() && out.lines.getLast().text().isEmpty())
      out.lines.removeLast();
    return out.lines;
  }

  private void blocks(Node parent, String indent)
  {
    for (Node node = parent.getFirstChild(); node != null && lines.size() < MAX_LINES; node = node.getNext())
      block(node, indent);
  }

  private void block(Node node, String indent)
  {
    switch (node)
    {
      case Heading heading ->
      {
        String text = text(heading);
        // Only a level-1 heading that comes before any other heading becomes the title. For
        // example, with "## A" then "# B", both lines are plain headings.
        if (!titled && heading.getLevel() == 1)
          lines.add(PageThumbnail.Line.title(text));
        else
          lines.add(PageThumbnail.Line.heading(text));
        titled = true;
        separate();
      }
      case Paragraph paragraph ->
      {
        String text = text(paragraph);
        if (!text.isBlank())
        {
          lines.add(PageThumbnail.Line.text(indent + text));
          separate();
        }
      }
      case FencedCodeBlock code -> code(code.getContentChars().toString());
      case IndentedCodeBlock code -> code(code.getContentChars().toString());
      case ListBlock list ->
      {
        listItems(list, indent);
        // Nested lists come through here with a non-empty indent, so they add no separator and
        // their items stay together.
        if (indent.isEmpty())
          separate();
      }
      case BlockQuote quote ->
      {
        // Each direct child of the quote becomes one muted line, with its inner structure
        // flattened by text().
        for (Node child = quote.getFirstChild(); child != null; child = child.getNext())
        {
          String text = text(child);
          if (!text.isBlank())
            lines.add(PageThumbnail.Line.muted(indent + text));
        }
        separate();
      }
      case TableBlock table ->
      {
        table(table);
        separate();
      }
      case ThematicBreak ignored -> separate();
      default ->
      {
      }
    }
  }

  private void listItems(ListBlock list, String indent)
  {
    for (Node item = list.getFirstChild(); item != null && lines.size() < MAX_LINES; item = item.getNext())
    {
      if (!(item instanceof ListItem listItem))
        continue;

      // An ordered item keeps its source marker, so "3." gives "3. ".
      String marker = switch (listItem) {
        case TaskListItem task -> task.isItemDoneMarker() ? "[x] " : "[ ] ";
        case OrderedListItem ordered -> ordered.getOpeningMarker() + " ";
        default -> "• ";
      };

      boolean first = true;
      for (Node child = listItem.getFirstChild(); child != null; child = child.getNext())
      {
        // The item's first non-list child becomes its marker line. Later children are rendered as
        // blocks indented four spaces, and nested lists are indented the same way.
        if (child instanceof ListBlock nested)
          listItems(nested, indent + "    ");
        else if (first)
        {
          lines.add(PageThumbnail.Line.text(indent + marker + text(child)));
          first = false;
        }
        else
        {
          block(child, indent + "    ");
        }
      }
    }
  }

  private void table(TableBlock table)
  {
    // Descendants include both header and body rows. Cells are joined with three spaces, so cells
    // "a" and "b" give "a   b".
    for (Node row : table.getDescendants())
    {
      if (!(row instanceof TableRow))
        continue;
      StringBuilder text = new StringBuilder();
      for (Node cell = row.getFirstChild(); cell != null; cell = cell.getNext())
      {
        if (!(cell instanceof TableCell))
          continue;
        if (!text.isEmpty())
          text.append("   ");
        text.append(text(cell));
      }
      lines.add(PageThumbnail.Line.code(text.toString()));
    }
  }

  private void code(String content)
  {
    content.lines().limit(MAX_LINES).forEach(line -> lines.add(PageThumbnail.Line.code(line)));
    separate();
  }

  private void separate()
  {
    // A blank is added only after a non-blank line, so there is never a leading blank or two
    // blanks in a row.
    if (!lines.isEmpty() && !lines.getLast().text().isEmpty())
      lines.add(PageThumbnail.Line.blank());
  }

  private static String text(Node node)
  {
    // All whitespace runs collapse to one space, so "a\n  b" becomes "a b".
    return new TextCollectingVisitor().collectAndGetText(node).replaceAll("\\s+", " ").strip();
  }
}
