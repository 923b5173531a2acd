/*
 * Turns an activity result into a JSON response string and posts its delivery through the
 * request's main handler. Request code 5101 reads the document at the intent's data URI, and any
 * other code parses the intent with FileChooserRequest.readResult. Whatever the outcome, exactly
 * one ResultDelivery with mode 1 is posted.
 */
package app.discovery;

import android.content.Intent;

import org.json.JSONObject;

public final class ActivityResultTask implements Runnable {
    public final Intent data;
    public final FileChooserRequest handler;
    public final String fileName;
    public final int requestCode;

    public ActivityResultTask(int requestCode, FileChooserRequest fileChooserRequest, Intent intent, String fileName) {
        this.requestCode = requestCode;
        this.handler = fileChooserRequest;
        this.data = intent;
        this.fileName = fileName;
    }

    @Override
    public final void run() {
        JSONObject jsonObject;
        int code = this.requestCode;
        FileChooserRequest fileChooserRequest = this.handler;
        Intent intent = this.data;
        String name = this.fileName;
        try {
            if (code == 5101) {
                // A null intent passes a null URI on to readDocument.
                jsonObject = fileChooserRequest.readDocument(intent != null ? intent.getData() : null);
            } else {
                jsonObject = FileChooserRequest.readResult(intent);
            }
        } catch (PayloadTooLargeException unused) {
            // This catch comes before the general Exception catch, so an oversized file is
            // reported as payload_too_large rather than as a generic failure.
            String errorResponse = FileChooserRequest.errorResponse("payload_too_large", "selected file is too large", name);
            ResultDelivery delivery = new ResultDelivery(fileChooserRequest, errorResponse, 1);
            fileChooserRequest.mainHandler.post(delivery);
            return;
        } catch (Exception unused2) {
            // Any other exception from either reader ends up here and still names the file in the
            // error.
            String errorResponse = FileChooserRequest.errorResponse("failed", "native operation failed", name);
            ResultDelivery delivery = new ResultDelivery(fileChooserRequest, errorResponse, 1);
            fileChooserRequest.mainHandler.post(delivery);
            return;
        }
        // Success is wrapped only when neither reader threw, so the JSON object here is the one a
        // reader produced.
        String response = FileChooserRequest.successResponse(name, jsonObject);
        ResultDelivery delivery = new ResultDelivery(fileChooserRequest, response, 1);
        fileChooserRequest.mainHandler.post(delivery);
    }
}
