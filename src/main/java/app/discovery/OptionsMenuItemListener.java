/*
 * Dispatches popup menu choices by item id. Id 1 changes gateway, id 2 asks for confirmation
 * before clearing site data, and id 3 shares the endpoint URL as plain text. Any other id returns
 * false, so the click is left unhandled.
 */
package app.discovery;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.PopupMenu;

import io.github.sayach.dshmobile.MainActivity;
import io.github.sayach.dshmobile.R;

public final class OptionsMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    public final MainActivity activity;
    public final Endpoint shareSource;

    public OptionsMenuItemListener(MainActivity mainActivity, Endpoint endpoint) {
        this.activity = mainActivity;
        this.shareSource = endpoint;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        MainActivity mainActivity = this.activity;
        if (itemId == 1) {
            mainActivity.changeGateway();
        } else if (itemId == 2) {
            // The Clear button uses ActionDialogClickListener with action 2, which falls into its
            // full data-wipe branch. Cancel has no listener and only closes the dialog.
            new AlertDialog.Builder(mainActivity).setTitle(R.string.clear_site_data_title).setMessage(R.string.clear_site_data_message).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.clear, new ActionDialogClickListener(mainActivity, 2)).show();
        } else {
            if (itemId != 3) {
                return false;
            }
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            // shareSource is dereferenced here, so it must be non-null whenever item 3 can be
            // chosen.
            intent.putExtra("android.intent.extra.TEXT", this.shareSource.url());
            mainActivity.startActivity(Intent.createChooser(intent, mainActivity.getString(R.string.share_gateway_title)));
        }
        return true;
    }
}
