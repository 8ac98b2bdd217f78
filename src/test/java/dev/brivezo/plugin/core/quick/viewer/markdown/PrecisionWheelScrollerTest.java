/*
 * Sends built wheel events straight to each wheel listener of the view's scroll pane, the one
 * PrecisionWheelScroller.install adds among them, and reads where the scroll bars end up. The
 * document is long and has one very wide line, so in the 500 by 200 view both scroll bars are
 * shown.
 */
package dev.brivezo.plugin.core.quick.viewer.markdown;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

import org.junit.jupiter.api.Test;

/** Smooth wheel scrolling on the view's scroll pane. */
class PrecisionWheelScrollerTest
{
  @Test
  void carriesFractionsClampsAndScrollsSidewaysWithShift()
  {
    // Four leading spaces make an indented code block, which does not wrap, so this line is what
    // brings the horizontal bar.
    String longLine = "    " + "wide ".repeat(200) + "\n\n";
    MarkdownView view = MarkdownViewTest.view(longLine + "para\n\n".repeat(100));
    JScrollPane pane = view.scrollPane;
    JScrollBar vertical = pane.getVerticalScrollBar();
    JScrollBar horizontal = pane.getHorizontalScrollBar();
    assertTrue(vertical.isVisible() && horizontal.isVisible());

    // Half a pixel per event: the first moves nothing, the second a whole pixel.
    double half = 0.5 / vertical.getUnitIncrement(1);
    wheel(pane, 0, half);
    assertEquals(0, vertical.getValue());
    wheel(pane, 0, half);
    assertEquals(1, vertical.getValue());

    // Far more than the document's length: the value stops at maximum minus visible amount going
    // down, and at 0 going up.
    wheel(pane, 0, 1e9);
    assertEquals(vertical.getMaximum() - vertical.getVisibleAmount(), vertical.getValue());
    wheel(pane, 0, -1e9);
    assertEquals(0, vertical.getValue());

    // Shift turns the same wheel motion sideways: the vertical bar stays at 0.
    wheel(pane, InputEvent.SHIFT_DOWN_MASK, 2);
    assertEquals(0, vertical.getValue());
    assertTrue(horizontal.getValue() > 0);
  }

  private static void wheel(JScrollPane pane, int modifiers, double rotation)
  {
    // Unit scrolling with a scroll amount of 1; the int wheel rotation is the truncated rotation,
    // so the half-pixel events carry 0 there and only the precise rotation holds the fraction.
    MouseWheelEvent event = new MouseWheelEvent(pane, MouseWheelEvent.MOUSE_WHEEL, 0, modifiers, 10, 10, 10, 10, 0, false,
        MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, (int) rotation, rotation);
    for (MouseWheelListener listener : pane.getMouseWheelListeners())
      listener.mouseWheelMoved(event);
  }
}
