/*
 * Pairs a byte array with the new-file offset where it belongs. FileSource builds one for each op
 * and passes it to every listener.
 */
package org.cynorix;

/**
 * A piece of the new file's content and the offset it goes to.
 */
public class DataChunk {
    protected byte[] data;

    protected long offset;

    public DataChunk(byte[] data, long offset) {
        this.data = data;
        this.offset = offset;
    }

    public byte[] getData() {
        return data;
    }

    public long getOffset() {
        return offset;
    }
}
