/*
 * Stand-in for QRGEncoder of the androidmads QR code generator library, which no registry here
 * serves. It has just what the app calls and encodes the text as a QR code with zxing core.
 */
package androidmads.library.qrgenearator;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class QRGEncoder {
    private final String data;
    private final int dimension;

    /**
     * The app passes only the "TEXT_TYPE" type, whose data is encoded as it is; the bundle carries
     * the fields of other types and is not read.
     */
    public QRGEncoder(String data, Bundle bundle, String type, int dimension) {
        // The type is never read, so every type is encoded as plain text. The library instead
        // builds mailto:, tel: or similar content for its other types.
        this.data = data;
        this.dimension = dimension;
    }

    /**
     * A dimension-by-dimension bitmap, black modules on white.
     */
    public Bitmap encodeAsBitmap() throws WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, dimension, dimension);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
