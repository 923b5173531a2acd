/*
 * Decodes camera preview frames for a scan screen and hands back the first text it reads. Each
 * frame first passes guards on flags kept in the activity. It is then wrapped as a luminance
 * source, binarized and given to a multi-format reader with the shared hints. On success the
 * activity records the result, sets it with an OK status and closes.
 */
package app.discovery;

import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import io.github.sayach.dshmobile.ScanActivity;

public final class QrPreviewCallback implements Camera.PreviewCallback {
  
  public final ScanActivity activity;
  
  public QrPreviewCallback(ScanActivity activity) {
    this.activity = activity;    
  }

  @Override public final void onPreviewFrame(final byte[] data, final Camera camera) {
    final var activity = this.activity;
    // Skip frames while a decode is running, after a result, or without a camera.
    if (activity.decoding) {
      return;
    }
    if (activity.resultFound) {
      return;
    }
    if (activity.camera == null) {
      return;
    }
    // The flag is set before decoding and cleared in the finally block, so even a decoder
    // exception lets later frames through.
    activity.decoding = true;
    try {
      final var width = activity.previewWidth;
      final var height = activity.previewHeight;
      String text;
      // The first width*height bytes of a YUV preview frame are the luminance plane. For example,
      // 640x480 needs at least 307200 bytes, and shorter buffers are skipped.
      if ((width > 0) && (height > 0) && (data.length >= (width * height))) {
        final var source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        final var bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
          final var reader = new MultiFormatReader();
          reader.setHints(QrDecodeHints.HINTS);
          text = reader.decode(bitmap).getText();
        } catch (NotFoundException e) {
          text = null;
        }
      } else {
        text = null;
      }
      if (text != null) {
        activity.resultFound = true;
        // -1 is Activity.RESULT_OK, and the decoded text goes back under the qr_result extra.
        activity.setResult(-1, new Intent().putExtra("qr_result", text));
        activity.finish();
      }
    } finally {
      activity.decoding = false;
    }
  }
}
