/*
 * Stand-in for the ZBar Android library's Config (its native decoder can't load on this JVM):
 * only the settings SimcardZBarActivity names.
 */
package net.sourceforge.zbar;

public class Config {
    public static final int X_DENSITY = 256;
    public static final int Y_DENSITY = 257;
}
