package dev.brivezo.plugin.core.quick.viewer.markdown.example;

import java.awt.BorderLayout;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLightLaf;

import dev.brivezo.plugin.core.quick.viewer.markdown.MarkdownTheme;
import dev.brivezo.plugin.core.quick.viewer.markdown.MarkdownView;
import dev.brivezo.plugin.core.quick.viewer.markdown.Messages;

/**
 * Plays the host program's part, and nothing more: a window showing a
 * {@link MarkdownView} for the Markdown file named on the command line, with its
 * page-strip thumbnail beside it. A second argument {@code dark} picks the dark
 * look and theme.
 */
public final class ExampleHost
{
  private ExampleHost()
  {
  }

  public static void main(String[] args) throws IOException
  {
    Path file = Path.of(args[0]);
    String markdown = Files.readString(file);
    boolean dark = args.length > 1 && args[1].equals("dark");

    SwingUtilities.invokeLater(() -> {
      if (dark)
        FlatDarkLaf.setup();
      else
        FlatLightLaf.setup();
      Messages.use(Locale.getDefault());

      MarkdownView view = new MarkdownView();
      view.applyTheme(dark ? MarkdownTheme.DARK : MarkdownTheme.LIGHT);
      view.setMarkdown(markdown);

      JLabel pageStrip = new JLabel(view.thumbnail(160));
      pageStrip.setVerticalAlignment(SwingConstants.TOP);
      pageStrip.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

      JFrame frame = new JFrame(file.getFileName().toString());
      frame.add(pageStrip, BorderLayout.WEST);
      frame.add(view, BorderLayout.CENTER);
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      frame.setSize(1000, 720);
      frame.setLocationRelativeTo(null);
      frame.setVisible(true);
    });
  }
}
