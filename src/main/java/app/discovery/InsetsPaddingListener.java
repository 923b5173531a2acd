/*
 * Recomputes the toolbar and progress bar layout whenever window insets change, so both sit below
 * the status bar. The toolbar gets the status bar height as top padding and is 48dp plus that
 * inset tall, and the 3dp progress bar is placed directly beneath it. While the activity marks the
 * toolbar hidden, both are shifted up by the toolbar's full height and made transparent.
 */
package app.discovery;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import io.github.sayach.dshmobile.MainActivity;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    public final MainActivity activity;
    public final ProgressBar progressBar;
    public final LinearLayout toolbar;

    public InsetsPaddingListener(LinearLayout linearLayout, ProgressBar progressBar, MainActivity mainActivity) {
        this.toolbar = linearLayout;
        this.activity = mainActivity;
        this.progressBar = progressBar;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        int top;
        // API 30 and later read the typed status bar inset, and older versions use the system
        // window top inset.
        if (Build.VERSION.SDK_INT >= 30) {
            top = windowInsets.getInsets(WindowInsets.Type.statusBars()).top;
        } else {
            top = windowInsets.getSystemWindowInsetTop();
        }
        MainActivity mainActivity = this.activity;
        this.toolbar.setPadding(mainActivity.dp(16), top, mainActivity.dp(4), 0);
        // -1 is MATCH_PARENT and 48 is Gravity.TOP.
        this.toolbar.setLayoutParams(new FrameLayout.LayoutParams(-1, mainActivity.dp(48) + top, 48));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, mainActivity.dp(3), 48);
        layoutParams.topMargin = mainActivity.dp(48) + top;
        this.progressBar.setLayoutParams(layoutParams);
        // Example: with a 60px inset and dp(48) returning 144, the toolbar is 204px tall and moves
        // to -204 when hidden, just out of view.
        this.toolbar.setTranslationY(mainActivity.toolbarHidden ? -(float) (mainActivity.dp(48) + top) : 0.0f);
        this.toolbar.setAlpha(mainActivity.toolbarHidden ? 0.0f : 1.0f);
        // The progress bar copies the toolbar's offset and alpha, so the two always move and fade
        // together.
        this.progressBar.setTranslationY(this.toolbar.getTranslationY());
        this.progressBar.setAlpha(this.toolbar.getAlpha());
        // Returns the insets unchanged, so other views still receive them.
        return windowInsets;
    }
}
