/*
 * Pads a view so its content clears the system bars and the display cutout, and on API 30 or later
 * the on-screen keyboard as well. For each edge it takes the largest of those insets and adds the
 * base padding held in ContentPadding. It applies that sum only when it differs from the current
 * padding. It then consumes the insets, so child views do not pad for them again.
 */
package app.discovery;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

public final class SafeAreaListener implements View.OnApplyWindowInsetsListener {

  public final ContentPadding padding;

  public SafeAreaListener(final ContentPadding span) {
    this.padding = span;
  }

  @Override public final WindowInsets onApplyWindowInsets(final View view, final WindowInsets insets) {
    SafeAreaEdges safeArea;
    // API 30 and later read typed insets, and only this branch asks for the keyboard inset
    // separately.
    if (Build.VERSION.SDK_INT >= 30) {
      final Insets systemBars = insets.getInsets(WindowInsets.Type.systemBars());
      final Insets cutout = insets.getInsets(WindowInsets.Type.displayCutout());
      final Insets ime = insets.getInsets(WindowInsets.Type.ime());
      final var sysLeft = systemBars.left;
      final var sysTop = systemBars.top;
      final var sysRight = systemBars.right;
      final var sysBottom = systemBars.bottom;
      final var cutoutLeft = cutout.left;
      final var cutoutTop = cutout.top;
      final var cutoutRight = cutout.right;
      final var cutoutBottom = cutout.bottom;
      final var imeLeft = ime.left;
      final var imeTop = ime.top;
      final var imeRight = ime.right;
      final var imeBottom = ime.bottom;
      // Each edge takes the larger inset rather than the sum. For example, a 24 px status bar
      // beside an 80 px cutout gives a top of 80, not 104.
      final var bothLeft = java.lang.Math.max(sysLeft, cutoutLeft);
      final var bothTop = java.lang.Math.max(sysTop, cutoutTop);
      final var bothRight = java.lang.Math.max(sysRight, cutoutRight);
      final var bothBottom = java.lang.Math.max(sysBottom, cutoutBottom);
      final var baseLeft = java.lang.Math.max(bothLeft, imeLeft);
      final var baseTop = java.lang.Math.max(bothTop, imeTop);
      final var baseRight = java.lang.Math.max(bothRight, imeRight);
      final var baseBottom = java.lang.Math.max(bothBottom, imeBottom);
      safeArea = new SafeAreaEdges(baseLeft, baseTop, baseRight, baseBottom);
    } else {
      final var cutout = insets.getDisplayCutout();
      final var sysLeft = insets.getSystemWindowInsetLeft();
      final var sysTop = insets.getSystemWindowInsetTop();
      final var sysRight = insets.getSystemWindowInsetRight();
      final var sysBottom = insets.getSystemWindowInsetBottom();
      // getDisplayCutout returns null when the display has no cutout, so each cutout edge falls
      // back to 0.
      final var cutoutLeft = (cutout != null) ? cutout.getSafeInsetLeft() : 0;
      final var cutoutTop = (cutout != null) ? cutout.getSafeInsetTop() : 0;
      final var cutoutRight = (cutout != null) ? cutout.getSafeInsetRight() : 0;
      final var cutoutBottom = (cutout != null) ? cutout.getSafeInsetBottom() : 0;
      final var baseLeft = java.lang.Math.max(sysLeft, cutoutLeft);
      final var baseTop = java.lang.Math.max(sysTop, cutoutTop);
      final var baseRight = java.lang.Math.max(sysRight, cutoutRight);
      final var baseBottom = java.lang.Math.max(sysBottom, cutoutBottom);
      safeArea = new SafeAreaEdges(baseLeft, baseTop, baseRight, baseBottom);
    }
    final var edges = safeArea;
    // The base comes from the stored ContentPadding rather than the view's current padding, so
    // repeated inset passes do not keep adding up.
    final var desiredLeft = padding.left + edges.left;
    final var desiredTop = padding.top + edges.top;
    final var desiredRight = padding.right + edges.right;
    final var desiredBottom = padding.bottom + edges.bottom;
    // Unchanged padding is left alone, which avoids a setPadding call and the layout request it
    // triggers.
    if ((view.getPaddingLeft() != desiredLeft) || (view.getPaddingTop() != desiredTop) || (view.getPaddingRight() != desiredRight) || (view.getPaddingBottom() != desiredBottom)) {
      view.setPadding(desiredLeft, desiredTop, desiredRight, desiredBottom);
    }
    // Returning consumed insets stops them from being dispatched further to child views.
    if (Build.VERSION.SDK_INT >= 30) {
      final WindowInsets consumed = WindowInsets.CONSUMED;
      return consumed;
    }
    final var remaining = insets.consumeSystemWindowInsets().consumeStableInsets().consumeDisplayCutout();
    return remaining;
  }
}
