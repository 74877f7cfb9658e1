/*
 * Stand-in for the ZBar Android library's SymbolSet: the symbols of the last scanned image.
 */
package net.sourceforge.zbar;

import java.util.ArrayList;

public class SymbolSet extends ArrayList<Symbol> {
}
