package io.buffer;

import java.io.OutputStream;
import java.nio.channels.WritableByteChannel;

/**
 * Write methods return this sink so calls can be chained. It also serves as a java.nio
 * WritableByteChannel.
 */
public interface RealBufferedSink extends BufferedSink, WritableByteChannel {
    public abstract RealBufferedSink write(byte[] source);

    public abstract RealBufferedSink write(byte[] source, int offset, int byteCount);

    public abstract RealBufferedSink writeByte(int value);

    public abstract RealBufferedSink writeShort(int value);

    public abstract RealBufferedSink writeInt(int value);

    public abstract RealBufferedSink writeLong(long value);

    public abstract RealBufferedSink writeDecimalLong(long value);

    public abstract RealBufferedSink writeUtf8(String value);

    public abstract Buffer buffer();

    public abstract RealBufferedSink emitCompleteSegments();

    public abstract OutputStream outputStream();

    @Override
    public abstract void flush();
}
