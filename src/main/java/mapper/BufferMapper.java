/*
 * Contract for turning a CursorBuffer into MappedData.
 */
package mapper;

import model.MappedData;

public interface BufferMapper {
    MappedData map(CursorBuffer buffer);
}
