/*
 * Holds a fixed set of equally sized ByteBuffers that callers take with acquire and hand back with
 * release. Buffers are created only in the constructor, so acquire returns null once all of them
 * are out rather than allocating more.
 */
package unlimited.util;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class BufferPool {

    private ArrayList buffers;

    int bufferSize = 1024000;

    int outstanding = 0;

    public BufferPool(int initialSize, int bufferSize) {
        this.bufferSize = bufferSize;
        buffers = new ArrayList(initialSize);
        for (int i = 0; i < initialSize; i++) {
            createBuffer();
        }
    }

    public int size() {
        return buffers.size();
    }

    private ByteBuffer createBuffer() {
        try {
            ByteBuffer b = null;
            // Heap buffers are used only when the system property unlimited.fc.direct_mem.disabled
            // is exactly "true"; otherwise the buffers are direct.
            if (System.getProperty("unlimited.fc.direct_mem.disabled") != null
                    && System.getProperty("unlimited.fc.direct_mem.disabled")
                            .equals("true")) {
                b = ByteBuffer.allocate(bufferSize);
            } else {
                b = ByteBuffer.allocateDirect(bufferSize);
            }
            buffers.add(b);
            return b;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public synchronized ByteBuffer acquire() {
        if (buffers.size() > 0) {
            ByteBuffer buf = (ByteBuffer) buffers.remove(0);
            return buf;
        }
        return null;
    }

    public synchronized void close() {
        for (int i = 0; i < buffers.size(); i++) {
            ByteBuffer bb = (ByteBuffer) buffers.remove(0);
            bb = null;
        }
        if (buffers != null) {
            buffers = null;
        }
    }

    public synchronized void release(ByteBuffer buf) {
        // Null buffers and buffers released after close are dropped. Any other buffer is reset to
        // position 0 and full capacity, then appended at the end, behind the buffers acquire hands
        // out first.
        if (buffers != null && buf != null) {
            outstanding--;
            buf.limit(buf.capacity());
            buf.position(0);
            buf.clear();
            buffers.add(buf);
        }
    }

}
