/*
 * Holds literal bytes for the new file at a given offset. Its length is always the data array's
 * length, and FileSource passes the array on unchanged.
 */
package org.cynorix;

/**
 * A LiteralOp carries new data that is not found in the old file.
 */
public class LiteralOp implements DeltaOp {
    protected long newOffset;

    protected byte[] data;

    public LiteralOp(long nOffset, byte[] data) {
        this.newOffset = nOffset;
        this.data = data;
    }

    public long getNewOffset() {
        return newOffset;
    }

    public int getLength() {
        return data.length;
    }

    public byte[] getData() {
        return data;
    }
}
