/*
 * Integer gender codes: 1 for male, 2 for female.
 */
package ir.oblenix.clubico.enums;

public class GenderType {
    public static final int MALE = 1;
    public static final int FEMALE = 2;
}
