/*
 * Write side of a buffered byte stream, usable wherever a Sink or a WritableByteChannel is
 * expected. Each write method returns the sink so calls chain, buffer() exposes the Buffer behind
 * it, and outputStream() gives an OutputStream view.
 */
package io.buffer;

import java.io.OutputStream;
import java.nio.channels.WritableByteChannel;

public interface BufferedSink extends Sink, WritableByteChannel {
    public abstract BufferedSink write(byte[] source);

    public abstract BufferedSink write(byte[] source, int offset, int byteCount);

    public abstract BufferedSink writeByte(int value);

    public abstract BufferedSink writeShort(int value);

    public abstract BufferedSink writeInt(int value);

    public abstract BufferedSink writeLong(long value);

    public abstract BufferedSink writeDecimalLong(long value);

    public abstract BufferedSink writeUtf8(String value);

    public abstract Buffer buffer();

    public abstract BufferedSink emitCompleteSegments();

    public abstract OutputStream outputStream();

    @Override
    public abstract void flush();
}
