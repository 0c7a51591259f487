/*
 * Rewinds one ParcelFileDescriptor through the InternalRewinder built in the constructor. The
 * checked and the unchecked method both call the same rewind and return the descriptor it gives.
 * cleanup does nothing, so closing the descriptor is left to its owner.
 */
package com.bumptech.glide.load.data;

import android.os.ParcelFileDescriptor;

import java.io.IOException;

/**
 * Wraps an InternalRewinder over one file descriptor; both rewind methods delegate to it.
 */
public final class ParcelFileDescriptorRewinder implements DataRewinder {

    /**
     * Created in the constructor and never replaced.
     */
    public final ParcelFileDescriptorRewinder$InternalRewinder rewinder;

    @Override // DataRewinder
    public final Object rewindAndGet() throws IOException {
        return this.rewinder.rewind();
    }

    public ParcelFileDescriptorRewinder(ParcelFileDescriptor parcelFileDescriptor) {
        this.rewinder = new ParcelFileDescriptorRewinder$InternalRewinder(parcelFileDescriptor);
    }

    // Rewinds without declaring the IOException; it is rethrown unchecked.
    public final ParcelFileDescriptor rewindAndGetUnchecked() {
        try {
            // Any throwable from rewind, not only IOException, leaves through sneakyThrow
            // unchanged.
            return this.rewinder.rewind();
        } catch (Throwable thrown) {
            // The IOException escapes unchecked, so callers get no compile-time warning and must
            // expect it anyway.
            throw sneakyThrow(thrown);
        }
    }

    @Override // DataRewinder
    public final void cleanup() {
    }

    /**
     * The cast to T is erased, so the throwable is rethrown unchanged; the return type only lets
     * callers write "throw".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
