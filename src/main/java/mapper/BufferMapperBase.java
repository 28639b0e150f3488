/*
 * Template mapper: map checks that the buffer's data is non-null, array-backed, at position 0 and
 * with array offset 0, then passes both objects to create. Because of these checks, a subclass can
 * index the backing array from 0 to match buffer positions.
 */
package mapper;

import androidx.media3.common.util.Assertions;

import java.nio.ByteBuffer;

import model.MappedData;

public abstract class BufferMapperBase implements BufferMapper {
    @Override
    public final MappedData map(CursorBuffer inputBuffer) {
        ByteBuffer buffer = (ByteBuffer) Assertions.checkNotNull(inputBuffer.data);
        // Only array-backed buffers positioned at the start are accepted.
        Assertions.checkArgument(buffer.position() == 0 && buffer.hasArray() && buffer.arrayOffset() == 0);
        return create(inputBuffer, buffer);
    }

    protected abstract MappedData create(CursorBuffer buffer, ByteBuffer byteBuffer);
}
