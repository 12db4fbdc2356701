/*
 * String constants for connection states, plus the Android system broadcast action for
 * connectivity changes.
 */
package ir.oblenix.clubico.enums;

public class ConnectionType {
    public static final String NOT_CONNECT = "NOT_CONNECT";
    public static final String CONNECT_TO_WIFI = "WIFI";
    public static final String CONNECT_TO_MOBILE = "MOBILE_NUMBER";
    public static final String CONNECTIVITY_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
}
