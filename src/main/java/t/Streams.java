/*
 * Copies a whole stream into another.
 */
package t;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Streams {
    private Streams() {
    }

    /** Copies all of input to output and returns the byte count. */
    public static long copyTo(InputStream input, OutputStream output) throws IOException {
        // Reads until the end of input; neither stream is closed.
        return input.transferTo(output);
    }
}
