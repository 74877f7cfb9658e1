/*
 * Stand-in for the ZBar Android library's Symbol: one decoded barcode's text.
 */
package net.sourceforge.zbar;

public class Symbol {
    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
