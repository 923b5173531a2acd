/*
 * Dispatches one of three callbacks by mode, each acting on the bound receiver. Mode 0 tests
 * whether an IPv4 address lies on a private or shared local range. Mode 1 opens a URI in a
 * browser. Any other mode reacts to a page-load failure: it may refresh a stored trusted session
 * and then shows a retry/edit dialog. It keeps that dialog in the activity's errorDialog field so
 * a later failure does not stack a second dialog.
 */
package app.discovery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import io.github.sayach.dshmobile.MainActivity;
import io.github.sayach.dshmobile.R;

import java.net.Inet4Address;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

public final class ActivityCallback extends FunctionReferenceImpl implements Function1 {

    /**
     * Selects the branch in invoke; it is set once at construction, so one instance always runs
     * the same branch.
     */
    public final int mode;

    public ActivityCallback(int arity, Object receiver, Class owner, String name, String signature, int mode) {
        super(arity, receiver, owner, name, signature, 0);
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (mode) {
            case 0: {
                Inet4Address inet4Address = (Inet4Address) obj;
                Intrinsics.checkNotNullParameter(inet4Address, "p0");
                Object obj2 = this.receiver;
                ((Discovery) obj2).getClass();
                boolean z = false;
                if (!inet4Address.isLoopbackAddress() && !inet4Address.isLinkLocalAddress() && !inet4Address.isMulticastAddress()) {
                    if (inet4Address.isSiteLocalAddress()) {
                        z = true;
                    } else {
                        // Java bytes are signed, so each octet is masked with 255 below; without
                        // the mask 192 would read as -64.
                        byte[] address = inet4Address.getAddress();
                        // Shared address space 100.64.0.0/10
                        if ((address[0] & 255) == 100 && 64 <= (address[1] & 255) && (address[1] & 255) < 128) {
                            z = true;
                        }
                    }
                }
                return Boolean.valueOf(z);
            }
            case 1: {
                Uri uri = (Uri) obj;
                Intrinsics.checkNotNullParameter(uri, "p0");
                ((MainActivity) receiver).getClass();
                Intent intent = new Intent("android.intent.action.VIEW", uri);
                // BROWSABLE limits the match to activities that can open links. If none matches,
                // startActivity throws, and a no-browser message is shown instead of crashing.
                intent.addCategory("android.intent.category.BROWSABLE");
                try {
                    Object obj3 = this.receiver;
                    ((MainActivity) obj3).startActivity(intent);
                } catch (ActivityNotFoundException unused) {
                    Object obj4 = this.receiver;
                    ((MainActivity) obj4).showMessage(R.string.no_browser);
                }
                return Unit.INSTANCE;
            }
            default: {
                Transport errorKind = (Transport) obj;
                Intrinsics.checkNotNullParameter(errorKind, "p0");
                Object obj5 = this.receiver;
                Dialog errorDialog = ((MainActivity) obj5).errorDialog;
                // Returns without a dialog when the activity is finishing or an earlier error
                // dialog is still visible, so repeated failures show only one dialog.
                if (((MainActivity) obj5).isFinishing() || (errorDialog != null && errorDialog.isShowing())) {
                    return Unit.INSTANCE;
                }
                // Only network failures use the stored trusted session. An expired one (expiresAt
                // at or before now) is cleared. A live one is resolved against the current
                // endpoint, or against the endpoint saved in preferences when the field is null.
                if (errorKind == Transport.NETWORK && ((MainActivity) obj5).trustStore().load() != null) {
                    TrustedSession sessionB = ((MainActivity) obj5).trustStore().load();
                    if (sessionB != null) {
                        if (sessionB.expiresAt <= System.currentTimeMillis()) {
                            ((MainActivity) obj5).trustStore().clear();
                        } else {
                            Endpoint endpointParseEndpoint = ((MainActivity) obj5).endpoint;
                            if (endpointParseEndpoint == null) {
                                String string = ((MainActivity) obj5).preferences().getString(((MainActivity) obj5).endpointPreferenceKey(), "");
                                endpointParseEndpoint = TlsUtils.parseOriginUri(string != null ? string : "");
                            }
                            if (endpointParseEndpoint != null) {
                                ((MainActivity) obj5).resolveTrusted(endpointParseEndpoint, sessionB, new UnitResultCallback());
                            }
                        }
                    }
                }
                Transport errorKind2 = Transport.TLS;
                // TLS failures get the secure-connection texts; every other kind, NETWORK
                // included, gets the generic page-load texts.
                int iE = errorKind == errorKind2 ? R.string.secure_connection_failed : R.string.page_load_failed;
                int iE2 = errorKind == errorKind2 ? R.string.secure_connection_failed_message : R.string.page_load_failed_message;
                Object obj6 = this.receiver;
                AlertDialog dialog = new AlertDialog.Builder((MainActivity) obj6).setTitle(iE).setMessage(iE2).setPositiveButton(R.string.retry, new ActionDialogClickListener((MainActivity) obj6, 0)).setNegativeButton(R.string.edit_connection, new ActionDialogClickListener((MainActivity) obj6, 1)).create();
                dialog.setOnDismissListener(new DialogDismissListener((MainActivity) obj6));
                // The shown dialog is stored in errorDialog next, which the visibility check at
                // the top of this branch relies on.
                dialog.show();
                ((MainActivity) obj6).errorDialog = dialog;
                return Unit.INSTANCE;
            }
        }
    }
}
