/*
 * Input buffer that adds a public offset field; the superclass is constructed with argument 1.
 */
package mapper;

import codec.InputBuffer;

public final class CursorBuffer extends InputBuffer {
    public long offset;

    public CursorBuffer() {
        super(1);
    }
}
