/*
 * Integer codes for toolbar modes: none 0, back 1, navigation 2.
 */
package ir.oblenix.clubico.enums;

public class ToolbarMode {
    public static final int NONE = 0;
    public static final int BACK = 1;
    public static final int NAVIGATION = 2;
}
