/*
 * Read side of a buffered byte stream, usable as a Source or a ReadableByteChannel, with reads for
 * bytes, big- and little-endian integers, decimal and hex numbers, UTF-8 text and byte arrays.
 * Most typed reads declare EOFException, so running short of bytes throws rather than returning a
 * partial value. readUtf8Line, readByteArray, readUtf8 and skip declare no checked exception.
 * buffer() and getBuffer() both return the underlying Buffer.
 */
package io.buffer;

import java.io.EOFException;
import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;

public interface BufferedSource extends Source, ReadableByteChannel {
    public abstract Buffer buffer();

    public abstract Buffer getBuffer();

    public abstract boolean exhausted();

    public abstract void require(long byteCount) throws EOFException;

    public abstract byte readByte() throws EOFException;

    public abstract short readShort() throws EOFException;

    public abstract int readInt() throws EOFException;

    public abstract int readIntLe() throws EOFException;

    public abstract long readLong() throws EOFException;

    public abstract void skip(long byteCount);

    public abstract long readDecimalLong() throws EOFException;

    public abstract long readHexadecimalUnsignedLong() throws EOFException;

    public abstract String readUtf8LineStrict(long limit) throws EOFException;

    public abstract String readUtf8Line();

    public abstract byte[] readByteArray();

    public abstract byte[] readByteArrayOf(long byteCount) throws EOFException;

    public abstract String readUtf8(long byteCount);

    public abstract void readFully(byte[] sink) throws EOFException;

    public abstract InputStream inputStream();

    public abstract short readShortLe() throws EOFException;

    public abstract ByteString peek(long byteCount) throws EOFException;

    public abstract boolean rangeEquals(long offset, ByteString bytes);
}
