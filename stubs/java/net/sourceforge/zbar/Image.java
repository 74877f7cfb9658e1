/*
 * Stand-in for the ZBar Android library's Image: a camera frame of the given size, of which
 * ImageScanner reads the first width*height bytes as 8-bit grey (the Y800 format).
 */
package net.sourceforge.zbar;

public class Image {
    final int width;
    final int height;
    final String format;
    byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
