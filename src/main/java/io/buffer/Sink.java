/*
 * Declares a byte destination written from a Buffer, with a Timeout; its close and flush declare
 * no checked IOException.
 */
package io.buffer;

import java.io.Closeable;
import java.io.Flushable;

public interface Sink extends Closeable, Flushable {
    public abstract void write(Buffer source, long byteCount);

    @Override
    public abstract void close();

    public abstract Timeout timeout();

    @Override
    public abstract void flush();
}
