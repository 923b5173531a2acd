/*
 * Runs one of four background jobs chosen by mode and reports each outcome on the activity's UI
 * thread through runOnUiThread. Mode 0 pairs with a harness by posting a token, first fetching and
 * verifying a CA certificate unless the activity is in remote mode. Mode 1 scans for harnesses,
 * and mode 2 applies a pairing response as session cookies. Any other mode downloads into a cache
 * file and copies that file to a content URI. The four Object slots hold different types per mode
 * and run casts them, so the objects passed must match the mode.
 */
package app.discovery;

import android.app.Dialog;
import android.net.Uri;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.sayach.dshmobile.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import kotlin.Pair;
import kotlin.Result;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import org.json.JSONObject;

public final class BackgroundTask implements Runnable {
    /**
     * Selects the job in run: 0 pairs, 1 scans, 2 applies a pair response, and any other value
     * downloads.
     */
    public final int mode;
    public final MainActivity activity;
    /**
     * The status button in mode 0, the scan button in mode 1, a TrustedSession in mode 2 and the
     * MIME type string for a download.
     */
    public final Object control;
    /**
     * The PairingKey in mode 0, a button in mode 1, a nullable PairResponse in mode 2 and the
     * destination Uri for a download.
     */
    public final Object payload;
    /**
     * The status TextView in modes 0 and 1, a Ref.ObjectRef holding the Endpoint in mode 2 and the
     * PendingDownload for a download.
     */
    public final Object extra;
    /**
     * The Endpoint in mode 0 and for downloads, the LinearLayout that receives the list in mode 1,
     * and a Function0 that mode 2 runs when there is no response.
     */
    public final Object extra2;

    /**
     * Builds the scan job: mode is fixed to 1 and each view lands in the slot that case 1 casts it
     * from.
     */
    public BackgroundTask(MainActivity activity, Button control, Button payload, TextView extra, LinearLayout extra2) {
        mode = 1;
        this.activity = activity;
        this.control = control;
        this.payload = payload;
        this.extra = extra;
        this.extra2 = extra2;
    }

    /**
     * The parameter order (payload, extra2, extra, control) differs from the field order, so
     * callers must pass objects in this order for the casts in run to hold.
     */
    public BackgroundTask(MainActivity activity, Object payload, Object extra2, Object extra, Object control, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
        this.extra2 = extra2;
        this.extra = extra;
        this.control = control;
    }

    @Override
    public final void run() {
        try {
            // Set only on download failure paths after the temporary file exists, so cleanup
            // deletes it only when it was created.
            File tempFile = null;
            Object tempFileSet = null;
            MainActivity activity = this.activity;
            Object control = this.control;
            Object extra = this.extra;
            Object extra2 = this.extra2;
            Object payload = this.payload;
            switch (this.mode) {
                case 0:
                    {
                        // Pair with the harness; outside remote mode the CA certificate is fetched and checked first
                        ConnectionMode connectionMode = activity.connectionMode;
                        // In remote mode no certificate is fetched; pairing uses a null
                        // certificate and keeps the key's instance id as the expected id.
                        ConnectionMode remoteMode = ConnectionMode.REMOTE;
                        PairingKey key = (PairingKey) payload;
                        Endpoint origin = (Endpoint) extra2;
                        String instanceId = key.instanceId;
                        Pair result;
                        if (connectionMode == remoteMode) {
                            result = new Pair(null, instanceId);
                        } else {
                            Object downloaded;
                            try {
                                // Any throwable becomes a Result.Failure, so a thrown error is
                                // handled the same way as a missing download.
                                downloaded = TlsUtils.downloadBootstrap(origin, "/mobile-access/ca.cer", 16384);
                            } catch (Throwable error) {
                                downloaded = new Result.Failure(error);
                            }
                            // A failed download gives null bytes, which leaves result null and
                            // leads to the kind 0 error status.
                            byte[] bytes = (byte[]) (downloaded instanceof Result.Failure ? null : downloaded);
                            if (bytes != null) {
                                // Checks the downloaded bytes against the instance id; a null
                                // return also ends in the kind 0 error, and the verified bytes
                                // become the certificate used for authentication.
                                byte[] verified = TlsUtils.verifyCertificate(bytes, instanceId);
                                if (verified != null) {
                                    result = new Pair(verified, instanceId);
                                } else {
                                    result = null;
                                }
                            } else {
                                result = null;
                            }
                        }
                        TextView statusView = (TextView) extra;
                        Button button = (Button) control;
                        // Runs in the background, so the status view and button are updated
                        // through runOnUiThread.
                        if (result == null) {
                            activity.runOnUiThread(new ErrorStatusUpdater(statusView, activity, button, 0));
                        } else {
                            byte[] certificate = (byte[]) result.getFirst();
                            String expectedId = (String) result.getSecond();
                            Object authResult;
                            try {
                                String token = key.token;
                                // A null token throws inside the try and is reported as a failed
                                // authentication.
                                Intrinsics.checkNotNullParameter(token, "token");
                                // The request body carries the pairing token and a fixed device
                                // label.
                                JSONObject json = new JSONObject().put("token", token)
                                        .put("label", "DeepSeek Harness Android");
                                Intrinsics.checkNotNullExpressionValue(json, "put(...)");
                                // The certificate is null in remote mode and the verified CA bytes
                                // otherwise.
                                authResult = TlsUtils.authenticate(origin, "/mobile-access/auth/native-pair", json, certificate);
                            } catch (Throwable error) {
                                authResult = new Result.Failure(error);
                            }
                            boolean failed = authResult instanceof Result.Failure;
                            if (!failed) {
                                PairResponse response = (PairResponse) authResult;
                                // Only a successful response reaches PairingCompleter, which gets
                                // the expected id, the certificate and the origin to finish
                                // pairing.
                                activity.runOnUiThread(new PairingCompleter(response, expectedId, statusView, activity, button, certificate, origin));
                            }
                            // tempFileSet is still null at this point, so the kind 1 error is
                            // posted only when authentication failed.
                            if ((failed ? ((Result.Failure) authResult).exception : tempFileSet) != null) {
                                activity.runOnUiThread(new ErrorStatusUpdater(statusView, activity, button, 1));
                            }
                        }
                        return;
                    }
                case 1:
                    {
                        // Scan for harnesses and hand the results to the UI thread
                        Object scanResult;
                        try {
                            // scanCancelled is the flag that ButtonClickListener's cancel mode
                            // sets to true, so a cancel press reaches the running scan.
                            scanResult = Discovery.scan(activity, activity.scanCancelled, 2);
                        } catch (Throwable error) {
                            scanResult = new Result.Failure(error);
                        }
                        EmptyList empty = EmptyList.INSTANCE;
                        // A failed scan is shown as an empty list instead of an error.
                        List list = (List) (scanResult instanceof Result.Failure ? empty : scanResult);
                        Button button = (Button) payload;
                        TextView statusView = (TextView) extra;
                        LinearLayout container = (LinearLayout) extra2;
                        Button scanButton = (Button) control;
                        activity.runOnUiThread(new HarnessListRenderer(scanButton, button, activity, statusView, list, container));
                        return;
                    }
                case 2:
                    {
                        // Clears the pairing flag before either outcome.
                        activity.pairing = false;
                        PairResponse response = (PairResponse) payload;
                        // A null response means pairing produced nothing, so the fallback
                        // Function0 from extra2 runs instead.
                        if (response == null) {
                            ((Function0) extra2).invoke();
                        } else {
                            // Dismisses the pairing dialog, if one is showing, before the session
                            // is set up.
                            Dialog dialog = activity.dialog;
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            Ref.ObjectRef ref = (Ref.ObjectRef) extra;
                            Endpoint origin = (Endpoint) ref.element;
                            TrustedSession controller = (TrustedSession) control;
                            // The same Ref holder, not just its Endpoint, is handed to
                            // SessionSetup together with the TrustedSession.
                            MainActivity.applySessionCookies(origin, response, new SessionSetup(activity, ref, controller, 1));
                        }
                        return;
                    }
                default:
                    {
                        // Download into a temporary file, then copy it to the chosen destination
                        Uri uri = (Uri) payload;
                        Endpoint origin = (Endpoint) extra2;
                        PendingDownload pending = (PendingDownload) extra;
                        String mimeType = (String) control;
                        Throwable thrown;
                        // The labelled blocks route failures by type. An Exception reaches l4 and
                        // ends with the failure message and a normal return, while any other
                        // Throwable reaches l5 or l2, deletes the temp file if it exists and is
                        // rethrown.
                        l1: {
                            l2: {
                                l3: {
                                    File created;
                                    l4: {
                                        l5: {
                                            FileOutputStream stream;
                                            Exception exception;
                                            try {
                                                try {
                                                    // If creation fails, no file exists, so that path
                                                    // deletes nothing.
                                                    created = File.createTempFile("dsh-download-", ".tmp",
                                                            activity.getCacheDir());
                                                } catch (Exception cause) {
                                                    // Creation failed with an Exception, so the code
                                                    // goes straight to the failure message.
                                                    break l3;
                                                }
                                                try {
                                                    stream = new FileOutputStream(created);
                                                } catch (Exception cause) {
                                                    exception = cause;
                                                    // From here on, Exceptions go to l4 and any other
                                                    // Throwable goes to l5; both paths record the temp
                                                    // file so it gets deleted.
                                                    break l4;
                                                } catch (Throwable cause) {
                                                    thrown = cause;
                                                    break l5;
                                                }
                                            } catch (Throwable cause) {
                                                thrown = cause;
                                                // Only an Error from createTempFile reaches this
                                                // point; it is rethrown with nothing to delete.
                                                break l2;
                                            }
                                            try {
                                                // The destination is opened only after this call
                                                // succeeds, so a failed transfer leaves the
                                                // destination untouched.
                                                TlsUtils.downloadToFile(origin, pending.url, pending.userAgent, mimeType, pending.caCertificate, stream);
                                            } catch (Throwable cause) {
                                                try {
                                                    throw cause;
                                                } catch (Throwable error) {
                                                    try {
                                                        // Closes the stream with the download error
                                                        // attached, then rethrows that error so its type
                                                        // picks the route.
                                                        TlsUtils.closeFinally(stream, cause);
                                                        throw error;
                                                    } catch (Exception suppressed) {
                                                        exception = suppressed;
                                                        break l4;
                                                    } catch (Throwable suppressed) {
                                                        thrown = suppressed;
                                                        break l5;
                                                    }
                                                }
                                            }
                                            OutputStream output;
                                            try {
                                                // Closes the temp file's stream before the file is
                                                // reopened for reading.
                                                TlsUtils.closeFinally(stream, null);
                                                // A null stream is turned into an
                                                // IllegalStateException and takes the Exception
                                                // route to the failure message.
                                                output = activity.getContentResolver().openOutputStream(uri, "w");
                                                if (output == null) {
                                                    throw new IllegalStateException("The selected destination cannot be written");
                                                }
                                            } catch (Exception cause) {
                                                exception = cause;
                                                break l4;
                                            } catch (Throwable cause) {
                                                thrown = cause;
                                                break l5;
                                            }
                                            Throwable cause;
                                            l6: {
                                                FileInputStream input;
                                                try {
                                                    // created cannot be null here, because
                                                    // createTempFile returned it.
                                                    Intrinsics.checkNotNull(created);
                                                    input = new FileInputStream(created);
                                                } catch (Throwable error) {
                                                    cause = error;
                                                    break l6;
                                                }
                                                try {
                                                    TlsUtils.copyStream(input, output);
                                                } catch (Throwable error) {
                                                    try {
                                                        throw error;
                                                    } catch (Throwable suppressed) {
                                                        try {
                                                            // Closes the input with the copy error attached; the
                                                            // error then goes to the handler after l6, which
                                                            // also closes the destination.
                                                            TlsUtils.closeFinally(input, error);
                                                            throw suppressed;
                                                        } catch (Throwable unwound) {
                                                            cause = unwound;
                                                            break l6;
                                                        }
                                                    }
                                                }
                                                try {
                                                    // A failure to close the input also leaves through
                                                    // l6, so the destination is still closed.
                                                    input.close();
                                                } catch (Throwable error) {
                                                    cause = error;
                                                    break l6;
                                                }
                                                try {
                                                    // Success is reported only after the destination
                                                    // closes, so an Exception from the close is shown as
                                                    // a failed download.
                                                    TlsUtils.closeFinally(output, null);
                                                    activity.runOnUiThread(new DownloadStatusNotifier(activity, 0));
                                                } catch (Exception error) {
                                                    exception = error;
                                                    break l4;
                                                } catch (Throwable error) {
                                                    thrown = error;
                                                    break l5;
                                                }
                                                // On success the temp file is deleted and run
                                                // returns.
                                                created.delete();
                                                return;
                                            }
                                            try {
                                                throw cause;
                                            } catch (Throwable error) {
                                                try {
                                                    // Closes the destination with the earlier failure
                                                    // attached and rethrows it. An Exception goes to l4,
                                                    // and any other Throwable falls out of l5 to be
                                                    // rethrown.
                                                    TlsUtils.closeFinally(output, cause);
                                                    throw error;
                                                } catch (Exception suppressed) {
                                                    exception = suppressed;
                                                    break l4;
                                                } catch (Throwable suppressed) {
                                                    thrown = suppressed;
                                                }
                                            }
                                        }
                                        // Reached only by a non-Exception Throwable: it records
                                        // the temp file and jumps to the delete-and-rethrow at the
                                        // end.
                                        tempFile = created;
                                        tempFileSet = tempFile;
                                        break l1;
                                    }
                                    // Reached only by an Exception: it records the temp file, then
                                    // falls through to the failure message.
                                    tempFile = created;
                                    tempFileSet = tempFile;
                                }
                                try {
                                    activity.runOnUiThread(new DownloadStatusNotifier(activity, 1));
                                } catch (Throwable error) {
                                    thrown = error;
                                    break l2;
                                }
                                // The temp file is deleted only when it was created.
                                if (tempFileSet != null) {
                                    tempFile.delete();
                                }
                                return;
                            }
                        }
                        // Errors end here: the temp file is deleted if it exists, then the
                        // throwable is rethrown.
                        if (tempFileSet != null) {
                            tempFile.delete();
                        }
                        throw thrown;
                    }
            }
        } catch (Throwable failure) {
            // Rethrows the same throwable unchanged, checked ones included, because run cannot
            // declare them.
            throw sneakyRethrow(failure);
        }
    }

    /**
     * Throws its argument through an unchecked cast to T, so no throws clause is needed. It never
     * returns; the RuntimeException return type exists only so callers can write throw before the
     * call.
     */
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
