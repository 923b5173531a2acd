/*
 * Registers a back-navigation callback with the platform back dispatcher at default priority,
 * through one static helper.
 */
package app.discovery;

import android.window.OnBackInvokedDispatcher;

public abstract class BackCallbacks {
  public static void registerBackCallback(OnBackInvokedDispatcher dispatcherCompat, BackNavigationCallback callback) {
    dispatcherCompat.registerOnBackInvokedCallback(android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
  }
}
