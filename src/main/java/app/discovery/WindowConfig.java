/*
 * Lets window content draw behind the system bars by turning off decor fitting.
 */
package app.discovery;

import android.view.Window;

public abstract class WindowConfig {
  public static void disableDecorFitsSystemWindows(Window windowCompat) {
    windowCompat.setDecorFitsSystemWindows(false);
  }
}
