/*
 * Replaces a scroll pane's built-in wheel handling with a listener that scrolls by the precise
 * wheel rotation. Each event picks one bar, scales the rotation by that bar's block or unit
 * increment, and adds the fraction left over from earlier events on the same axis. It then applies
 * only the whole-pixel part, clamped to the bar's range. Leftover fractions are kept per axis
 * between events.
 */
package dev.brivezo.plugin.core.quick.viewer.markdown;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

final class PrecisionWheelScroller implements MouseWheelListener {

    private final JScrollPane pane;
    private double verticalRemainder;
    private double horizontalRemainder;

    private PrecisionWheelScroller(JScrollPane pane) {
        this.pane = pane;
        // Turning off built-in wheel scrolling keeps the pane from scrolling a second time for the
        // same event.
        pane.setWheelScrollingEnabled(false);
        pane.addMouseWheelListener(this);
    }

    static PrecisionWheelScroller install(JScrollPane pane) {
        return new PrecisionWheelScroller(pane);
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent event) {
        if (!pane.isEnabled()) {
            return;
        }

        JScrollBar bar = selectBar(event);
        double rotation = event.getPreciseWheelRotation();
        if (bar == null || rotation == 0 || !Double.isFinite(rotation)) {
            return;
        }

        int direction = rotation < 0 ? -1 : 1;
        double increment = event.getScrollType() == MouseWheelEvent.WHEEL_BLOCK_SCROLL
                ? bar.getBlockIncrement(direction)
                : (double) bar.getUnitIncrement(direction) * event.getScrollAmount();
        // Flooring the increment at 1 keeps a bar that reports a zero increment scrolling; for
        // example, rotation 0.25 with unit increment 16 and scroll amount 3 moves 12 pixels.
        double movement = rotation * Math.max(1, increment);
        boolean horizontal = bar == pane.getHorizontalScrollBar();
        // Fractional movement is carried over so small precise rotations still add up to a scroll.
        double combined = movement + (horizontal ? horizontalRemainder : verticalRemainder);
        int pixels = integralPixels(combined);
        // For example, a combined value of -2.7 gives -2 pixels and carries -0.7 forward.
        double remainder = combined - pixels;
        if (pixels != 0) {
            int minimum = bar.getMinimum();
            // This is the highest value that still fills the viewport; it is kept at or above the
            // minimum when content is shorter than the view.
            int maximum = Math.max(minimum, bar.getMaximum() - bar.getVisibleAmount());
            // Adding in long keeps a huge pixel count from overflowing before clamping.
            long requested = (long) bar.getValue() + pixels;
            int target = (int) Math.max(minimum, Math.min(maximum, requested));
            bar.setValue(target);
            // Hitting either end discards the leftover fraction.
            if (target != requested) {
                remainder = 0;
            }
        }
        if (horizontal) {
            horizontalRemainder = remainder;
        } else {
            verticalRemainder = remainder;
        }
        event.consume();
    }

    private JScrollBar selectBar(MouseWheelEvent event) {
        JScrollBar vertical = pane.getVerticalScrollBar();
        // Shift or a hidden vertical bar sends scrolling to the horizontal bar; with neither bar
        // visible, nothing scrolls.
        if (!event.isShiftDown() && vertical != null && vertical.isVisible()) {
            return vertical;
        }
        JScrollBar horizontal = pane.getHorizontalScrollBar();
        return horizontal != null && horizontal.isVisible() ? horizontal : null;
    }

    // Truncates toward zero, clamped to the int range.
    private static int integralPixels(double value) {
        if (value >= Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        if (value <= Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        return (int) value;
    }
}
