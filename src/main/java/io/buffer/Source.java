/*
 * Declares a byte origin read into a Buffer, with a Timeout; unlike Sink, its close may throw
 * IOException.
 */
package io.buffer;

import java.io.Closeable;
import java.io.IOException;

public interface Source extends Closeable {
    public abstract long read(Buffer sink, long byteCount);

    @Override
    public abstract void close() throws IOException;

    public abstract Timeout timeout();
}
