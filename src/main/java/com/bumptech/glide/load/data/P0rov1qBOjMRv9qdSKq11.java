package com.bumptech.glide.load.data;

import android.os.ParcelFileDescriptor;

import java.io.IOException;

import t.Rewinder;

/**
 * Wraps an InternalRewinder over one file descriptor; both rewind methods delegate to it.
 */
public final class P0rov1qBOjMRv9qdSKq11 implements Rewinder {

    public final ParcelFileDescriptorRewinder$InternalRewinder A0XkSHvMmy2mGmk1;

    @Override // t.Rewinder
    public final Object a5Uqyl3t7qarsEpjSzJo() throws IOException {
        return this.A0XkSHvMmy2mGmk1.rewind();
    }

    public P0rov1qBOjMRv9qdSKq11(ParcelFileDescriptor parcelFileDescriptor) {
        this.A0XkSHvMmy2mGmk1 = new ParcelFileDescriptorRewinder$InternalRewinder(parcelFileDescriptor);
    }

    // Rewinds without declaring the IOException; it is rethrown unchecked.
    public final ParcelFileDescriptor P0rov1qBOjMRv9qdSKq11() {
        try {
            return this.A0XkSHvMmy2mGmk1.rewind();
        } catch (Throwable thrown) {
            // The IOException escapes unchecked, so callers get no compile-time warning and must
            // expect it anyway.
            throw sneakyThrow(thrown);
        }
    }

    @Override // t.Rewinder
    public final void mBTyIp5Yh9UgMAQizXyZ9() {
    }

    /**
     * The cast to T is erased, so the throwable is rethrown unchanged; the return type only lets
     * callers write "throw".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
