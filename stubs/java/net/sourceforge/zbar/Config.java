// Stand-in for the ZBar barcode library's scanner settings (the names TopUpQRScanActivity sets).
package net.sourceforge.zbar;

public class Config {

    public static final int X_DENSITY = 1;
    public static final int Y_DENSITY = 2;
}
