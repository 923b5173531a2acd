/*
 * Builds the ZXing decode hints once, at class load: search harder and accept only QR codes.
 */
package app.discovery;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.util.LinkedHashMap;
import kotlin.Pair;

public abstract class QrDecodeHints {
    public static final LinkedHashMap HINTS;

    static {
        Pair[] pairArr = {new Pair(DecodeHintType.TRY_HARDER, Boolean.TRUE), new Pair(DecodeHintType.POSSIBLE_FORMATS, TlsUtils.singletonListOf(BarcodeFormat.QR_CODE))};
        // LinkedHashMap keeps the two hints in insertion order; the initial capacity comes from
        // TlsUtils, sized for two entries.
        LinkedHashMap linkedHashMap = new LinkedHashMap(TlsUtils.initialCapacity(2));
        for (int i = 0; i < 2; i++) {
            Pair pair = pairArr[i];
            linkedHashMap.put(pair.getFirst(), pair.getSecond());
        }
        HINTS = linkedHashMap;
    }
}
