package ir.oblenix.clubico.helper;

import ir.oblenix.clubico.app.G;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HelperFile {

    /**
     * Copies src to dst byte for byte, overwriting dst.
     */
    public static void copy(File src, File dst) throws IOException {
        // The input stream is opened here and closed by the overload below.
        copy(new FileInputStream(src), dst);
    }

    /**
     * Copies the stream to dst, overwriting dst, and closes the stream.
     */
    public static void copy(InputStream src, File dst) throws IOException {
        // src is the first resource, so it is closed even when dst cannot be opened. Both streams
        // close if a read or write throws.
        try (InputStream in = src; OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[G.DOWNLOAD_BUFFER_SIZE];
            int length;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((length = in.read(buffer)) > 0)
                out.write(buffer, 0, length);
        }
    }
}
