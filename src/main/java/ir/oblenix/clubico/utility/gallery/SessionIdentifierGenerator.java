/*
 * Produces random letter-only strings that the picker uses as file names.
 */
package ir.oblenix.clubico.utility.gallery;

import java.math.BigInteger;
import java.security.SecureRandom;

public final class SessionIdentifierGenerator {
    private static SecureRandom random = new SecureRandom();

    public static String nextSessionId() {
        random = new SecureRandom();
        // Takes 130 random bits in base 32 and strips the digits.
        return new BigInteger(130, random).toString(32).replaceAll("[0-9]+", "");
    }
}
