/*
 * Integer codes for notification kinds; only news, coded 1.
 */
package ir.oblenix.clubico.enums;

public class NotificationType {

    public static final int NEWS = 1;

}
