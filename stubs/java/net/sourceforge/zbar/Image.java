// Stand-in for the ZBar barcode library's image: a camera frame whose first width*height bytes
// are the greyscale (Y800) plane.
package net.sourceforge.zbar;

public class Image {

    private final int mWidth;
    private final int mHeight;
    private byte[] mData;

    public Image(int width, int height, String format) {
        // The format is ignored; ZBar's scanner accepts only Y800 or GREY images.
        mWidth = width;
        mHeight = height;
    }

    public void setData(byte[] data) {
        mData = data;
    }

    int getWidth() {
        return mWidth;
    }

    int getHeight() {
        return mHeight;
    }

    byte[] getData() {
        return mData;
    }
}
