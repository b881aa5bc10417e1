// Stand-in for the ZBar barcode library's scanner: hands each frame on to zxing's QR code reader.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.List;

public class ImageScanner {

    private final QRCodeReader mReader = new QRCodeReader();
    private List<Symbol> mResults = new ArrayList<>();

    /**
     * zxing reads every row and column itself, so the scan density settings change nothing.
     */
    public void setConfig(int symbolType, int config, int value) {
    }

    /**
     * Returns the number of symbols found in the frame.
     */
    public int scanImage(Image image) {
        mResults = new ArrayList<>();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.getData(),
                image.getWidth(), image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
        try {
            // Finds at most one QR code and no other barcode type, where ZBar reads every enabled
            // type and can report several symbols.
            Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            mResults.add(new Symbol(result.getText()));
        } catch (ReaderException e) {
            // no QR code in this frame
        } finally {
            mReader.reset();
        }
        return mResults.size();
    }

    public SymbolSet getResults() {
        return new SymbolSet(mResults);
    }
}
