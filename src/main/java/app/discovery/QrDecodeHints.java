package app.discovery;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.util.LinkedHashMap;

public abstract class QrDecodeHints {
    public static final LinkedHashMap HINTS;

    static {
        // TRY_HARDER trades speed for accuracy; restricting formats to QR_CODE keeps other barcode
        // types from matching.
        b.b_2[] pairArr = {new b.b_2(DecodeHintType.TRY_HARDER, Boolean.TRUE), new b.b_2(DecodeHintType.POSSIBLE_FORMATS, Network.listOf(BarcodeFormat.QR_CODE))};
        // Capacity sized for the two entries so the map does not resize.
        LinkedHashMap linkedHashMap = new LinkedHashMap(Network.mapCapacity(2));
        for (int i = 0; i < 2; i++) {
            b.b_2 pair = pairArr[i];
            linkedHashMap.put(pair.a, pair.b);
        }
        HINTS = linkedHashMap;
    }
}
