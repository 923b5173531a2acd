package app.discovery

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import io.github.sayach.dshmobile.MainActivity
import java.io.ByteArrayOutputStream
import java.io.IOException
import org.json.JSONObject

/**
 * The page's file bridge (window.DshNative): pickDocument and takePhoto answer through a
 * `dshnative` event whose detail carries the page's request name.
 */
class FileChooserRequest(@JvmField val activity: MainActivity, @JvmField val webView: WebView) {
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    @JvmField var requestName: String? = null
    @JvmField var pendingResponse: String? = null

    @JavascriptInterface
    fun pickDocument(request: String, options: String?) {
        mainHandler.post {
            requestName = request
            ActionTask(this, runCatching { JSONObject(options) }.getOrDefault(JSONObject()), 3).invoke()
        }
    }

    @JavascriptInterface
    fun takePhoto(request: String) {
        mainHandler.post {
            requestName = request
            ActionSupplier(6, this).invoke()
        }
    }

    @Throws(IOException::class)
    fun readDocument(uri: Uri?): JSONObject {
        if (uri == null) throw IOException("No document was chosen")
        val resolver = activity.contentResolver
        var name = "document"
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use {
            if (it.moveToFirst()) {
                name = it.getString(0) ?: name
                if (!it.isNull(1) && it.getLong(1) > MAX_BYTES) throw PayloadTooLargeException()
            }
        }
        val bytes = (resolver.openInputStream(uri) ?: throw IOException("The document cannot be read"))
            .use { readAtMost(it, MAX_BYTES + 1) }
        if (bytes.size > MAX_BYTES) throw PayloadTooLargeException()
        return payload(name, resolver.getType(uri) ?: "application/octet-stream", bytes)
    }

    companion object {
        const val MAX_BYTES = 10 * 1024 * 1024

        /** The photo of an image capture result, as JPEG. */
        @JvmStatic
        @Throws(IOException::class)
        fun readResult(intent: Intent?): JSONObject {
            @Suppress("DEPRECATION")
            val bitmap = intent?.extras?.get("data") as? Bitmap ?: throw IOException("No photo was taken")
            val output = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output)
            return payload("photo.jpg", "image/jpeg", output.toByteArray())
        }

        private fun payload(name: String, mimeType: String, bytes: ByteArray): JSONObject = JSONObject()
            .put("name", name)
            .put("mimeType", mimeType)
            .put("size", bytes.size)
            .put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))

        @JvmStatic
        fun successResponse(request: String?, result: JSONObject): String =
            JSONObject().put("request", request).put("ok", true).put("result", result).toString()

        @JvmStatic
        fun errorResponse(code: String, message: String, request: String?): String = JSONObject()
            .put("request", request)
            .put("ok", false)
            .put("error", JSONObject().put("code", code).put("message", message))
            .toString()
    }
}
