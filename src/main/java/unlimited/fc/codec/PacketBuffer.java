/*
 * Holds one payload buffer that is split into fixed-size blocks for sending, can be
 * Deflate-compressed in place, and keeps a FIFO queue of retransmission requests, each an array of
 * missing block indices. compress replaces the contents with the compressed bytes and shrinks the
 * limit and blockCount. reset restores the full block count and clears the id, the queue and the
 * flags. readBlock returns the same array on every call, so its contents are overwritten by the
 * next read.
 */
package unlimited.fc.codec;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.zip.Deflater;

public class PacketBuffer {
    ByteBuffer buffer;
    byte[] blockBytes;

    int blockSize;

    int blockCount;
    boolean loaded = false;
    int bufferId = -1;
    int capacity;

    int compressedSize;
    boolean compressed = false;


    byte[] sourceBytes = null;
    byte[] compressedBytes = null;
    Deflater deflater = null;

    /**
     * Each access to this queue locks the list itself, so adding and removing requests are
     * serialized against each other.
     */
    LinkedList pendingRequests = null;

    public PacketBuffer(int capacity, int blockSize) {
        // The backing storage is a heap buffer only when the property equals "true". Otherwise it
        // is a direct buffer.
        if ((System.getProperty("unlimited.fc.direct_mem.disabled") != null) && (System.getProperty("unlimited.fc.direct_mem.disabled").equals("true"))) {
            buffer = ByteBuffer.allocate(capacity);
        } else {
            buffer = ByteBuffer.allocateDirect(capacity);
        }

        this.blockSize = blockSize;
        this.capacity = capacity;

        blockBytes = new byte[blockSize];

        pendingRequests = new LinkedList();

        //calculate the number of blocks for this buffer. The last block
        //can be smaller than the blockSize if the capacity is not multiple of the blockSize

        blockCount = (buffer.remaining() / blockSize);

        // For example, capacity 10000 with blockSize 4096 gives 2 from the division plus 1 for the
        // 1808-byte tail, so blockCount is 3.
        if ((buffer.limit() % blockSize) > 0) blockCount++;
    }

    public String toString() {
        return "bid: " + bufferId + " loaded: " + loaded + " num_missing: " + pendingRequests.size();
    }

    public void addRequest(int[] missingBlocks) {
        synchronized (pendingRequests) {
            pendingRequests.addLast(missingBlocks);
        }
    }

    public boolean hasPending() {
        synchronized (pendingRequests) {
            return pendingRequests.size() != 0;
        }
    }

    public int[] removeRequest() {
        synchronized (pendingRequests) {
            return (int[]) pendingRequests.removeFirst();
        }
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    /**
     * The position is set to blockIndex * blockSize. A short final block fills only the front of
     * blockBytes and leaves the rest from the previous read. An index past the limit makes
     * position throw IllegalArgumentException, which is swallowed, so the old array contents come
     * back unchanged.
     */
    public byte[] readBlock(int blockIndex) {
        try {
            buffer.position(blockIndex * blockSize);
            if (buffer.remaining() < blockSize) {
                buffer.get(blockBytes, 0, buffer.remaining());
            } else {
                buffer.get(blockBytes);
            }
        } catch (IllegalArgumentException ilae) {
        } catch (Throwable e) {
        }

        return blockBytes;
    }


    /**
     * Copies from the buffer's current position. If fewer than blockSize bytes remain, only those
     * are copied. An IllegalArgumentException is ignored.
     */
    public void copyBlockTo(int blockIndex, byte[] target, int offset) {
        try {
            if (buffer.remaining() < blockSize) {
                buffer.get(target, offset, buffer.remaining());
            } else {
                buffer.get(target, offset, blockSize);
            }
        } catch (IllegalArgumentException ilae) {

        }
    }

    public int getCompressedSize() {
        return compressedSize;
    }

    public void setBufferId(int bufferId) {
        this.bufferId = bufferId;
    }

    /**
     * blockCount is restored here to the count of the whole buffer, as after compression it
     * reflects the compressed length.
     */
    public void reset() {
        // blockCount must be recomputed here because after compression it describes the compressed
        // length.
        setLoaded(false);

        getBuffer().clear();
        blockCount = (getBuffer().remaining() / blockSize);
        if ((getBuffer().limit() % blockSize) > 0) blockCount++;
        setBufferId(-1);

        pendingRequests.clear();

        compressed = false;
    }

    public synchronized void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public synchronized boolean isLoaded() {
        return loaded;
    }

    public int getBufferId() {
        return bufferId;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public int getBlockCount() {
        return blockCount;
    }

    /**
     * deflater.end frees the Deflater's native memory. After this call the buffer is null and the
     * object cannot be used.
     */
    public void release() {
        buffer = null;

        if (deflater != null) deflater.end();

        deflater = null;

        sourceBytes = null;
        compressedBytes = null;

    }

    /**
     * The Deflater and both arrays are created once and then reused. The output array is 110% of
     * capacity, and the whole buffer up to its capacity is the input.
     */
    public void compress(int level, int strategy) {
        if (deflater == null) {
            deflater = new Deflater(level);
        } else {
            deflater.reset();
            deflater.setLevel(level);
        }

        deflater.setStrategy(strategy);

        if (sourceBytes == null) {
            sourceBytes = new byte[buffer.capacity()];
        }

        if (compressedBytes == null) {
            compressedBytes = new byte[(int) (capacity * 1.1)];
        }

        buffer.clear();

        buffer.get(sourceBytes);

        deflater.setInput(sourceBytes);
        deflater.finish();

        int compressedLength = deflater.deflate(compressedBytes);

        this.compressedSize = compressedLength;

        // The result is kept only if it is strictly smaller than the capacity. For example, 65536
        // bytes compressing to 20000 with blockSize 4096 gives limit 20000 and blockCount 5.
        // Otherwise the original data stays and compressed is left unchanged, but compressedSize
        // still records the length.
        if (compressedLength < buffer.capacity()) {
            buffer.position(0);
            buffer.put(compressedBytes, 0, compressedLength);

            buffer.limit(compressedLength);
            buffer.position(0);

            blockCount = (compressedLength / blockSize);

            if ((compressedLength % blockSize) > 0) blockCount++;

            compressed = true;
        } else {
            buffer.position(0);
            buffer.limit(capacity);
        }
    }
}
