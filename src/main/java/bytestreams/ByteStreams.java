/*
 * Reads an InputStream to its end into one byte array by filling a queue of growing chunks and
 * then copying them together. Also holds an output stream that discards all bytes.
 */
package bytestreams;

import com.google.common.base.Preconditions;
import com.google.common.math.IntMath;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

public abstract class ByteStreams {
    /**
     * Output stream that discards every byte; the array writes still check their
     * arguments.
     */
    private static final OutputStream NULL_OUTPUT_STREAM = new OutputStream() {
        @Override
        public void write(byte[] b) {
            Preconditions.checkNotNull(b);
        }

        @Override
        public void write(int b) {
        }

        @Override
        public void write(byte[] b, int off, int len) {
            Preconditions.checkNotNull(b);
            Preconditions.checkPositionIndexes(off, off + len, b.length);
        }

        public String toString() {
            return "ByteStreams.nullOutputStream()";
        }
    };

    /**
     * The first chunk is returned as is when it holds exactly totalLength bytes; otherwise copyOf
     * sizes the result and later chunks fill the rest, the last one only partly. Example: 300
     * bytes in chunks of 128 and 512 copies 128, then 172. If the first chunk was only partly
     * filled, say 50 of 128, remaining is negative and copyOf alone truncates it.
     */
    private static byte[] combineBuffers(Queue<byte[]> queue, int totalLength) {
        if (queue.isEmpty()) {
            return new byte[0];
        }
        byte[] first = queue.remove();
        if (first.length == totalLength) {
            return first;
        }
        int remaining = totalLength - first.length;
        byte[] result = Arrays.copyOf(first, totalLength);
        while (remaining > 0) {
            byte[] next = queue.remove();
            int count = Math.min(remaining, next.length);
            System.arraycopy(next, 0, result, totalLength - remaining, count);
            remaining -= count;
        }
        return result;
    }

    private static byte[] toByteArrayInternal(InputStream inputStream, Queue<byte[]> queue, int initialLength) throws IOException {
        // With initialLength 0 the first chunk is 128 bytes; sizes then go 512, 2048, 8192, 16384
        // and so on.
        int bufferSize = Math.min(8192, Math.max(128, Integer.highestOneBit(initialLength) * 2));
        int totalLength = initialLength;
        // Stops at 2147483639 bytes; the final chunk is trimmed so the total never exceeds that
        // limit.
        while (totalLength < 2147483639) {
            int chunkSize = Math.min(bufferSize, 2147483639 - totalLength);
            byte[] chunk = new byte[chunkSize];
            queue.add(chunk);
            int offset = 0;
            while (offset < chunkSize) {
                int read = inputStream.read(chunk, offset, chunkSize - offset);
                if (read == -1) {
                    return combineBuffers(queue, totalLength);
                }
                offset += read;
                totalLength += read;
            }
            // Grow the next buffer, faster while it is still small
            if (bufferSize < 4096) {
                bufferSize = IntMath.saturatedMultiply(bufferSize, 4);
            } else {
                bufferSize = IntMath.saturatedMultiply(bufferSize, 2);
            }
        }
        // At the limit, one more read tells a stream of exactly that size apart from a larger one,
        // which raises OutOfMemoryError.
        if (inputStream.read() == -1) {
            return combineBuffers(queue, 2147483639);
        }
        throw new OutOfMemoryError("input is too large to fit in a byte array");
    }

    /**
     * A null stream throws NullPointerException from checkNotNull; the stream is read to its end
     * but not closed.
     */
    public static byte[] toByteArray(InputStream inputStream) throws IOException {
        Preconditions.checkNotNull(inputStream);
        return toByteArrayInternal(inputStream, new ArrayDeque<>(20), 0);
    }
}
