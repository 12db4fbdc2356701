/*
 * Integer codes for media kinds: image, video, voice, panorama.
 */
package ir.oblenix.clubico.enums;

public class FileType {
    public static final int IMAGE = 1;
    public static final int VIDEO = 2;
    public static final int VOICE = 3;
    public static final int PANORAMA = 4;
}
