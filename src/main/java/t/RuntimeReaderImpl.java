/*
 * Stores the kind number it was built with and adds no methods.
 */
package t;

/** The app's runtime readers, chosen by kind. 6: the proxy page module's. */
public final class RuntimeReaderImpl implements RuntimeReader {
    private final int kind;

    public RuntimeReaderImpl(int kind) {
        this.kind = kind;
    }
}
