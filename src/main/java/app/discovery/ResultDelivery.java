package app.discovery;

/**
 * Hands a file bridge response to the page. Mode 1 delivers the given response, or keeps it while
 * the page loads; mode 2 runs once the page has loaded and delivers the kept one.
 */
public final class ResultDelivery implements Runnable {
    public final int mode;
    public final FileChooserRequest request;
    public final String response;

    public ResultDelivery(FileChooserRequest request, String response, int mode) {
        this.mode = mode;
        this.request = request;
        this.response = response;
    }

    public ResultDelivery(int mode, FileChooserRequest request) {
        this(request, null, mode);
    }

    @Override
    public final void run() {
        FileChooserRequest request = this.request;
        if (mode == 1 && request.activity.currentUrl == null) {
            request.pendingResponse = this.response;
            return;
        }
        String response = mode == 1 ? this.response : request.pendingResponse;
        request.pendingResponse = null;
        if (response != null) {
            request.webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('dshnative', {detail: " + response + "}))", null);
        }
    }
}
