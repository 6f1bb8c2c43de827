/*
 * Reassembles a payload that arrives as numbered fixed-size blocks into a caller-supplied
 * ByteBuffer, and records which blocks have arrived so the missing ones can be listed and asked
 * for again. Each block is written at offset blockIndex * blockSize, so blocks can arrive in any
 * order, and a repeated index is ignored. Once isComplete holds, decode inflates the buffer in
 * place and getBuffer hands it back ready to read. The finished flag is only stored and returned
 * here.
 */
package unlimited.fc.codec;

import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;

import unlimited.util.Compressor;

public class BlockTracker {

    int dataLength;

    int blockSize;
    ByteBuffer outBuffer;
    int blockCount;
    boolean[] receivedBlocks;
    int receivedCount = 0;
    int lastIndex = 0;
    int receivedBytes = 0;
    int blockNumber = 0;
    private boolean finished = false;

    public BlockTracker(ByteBuffer buffer, int dataLength, int blockSize, int blockNumber) {
        this.blockNumber = blockNumber;
        this.blockSize = blockSize;
        this.dataLength = dataLength;

        outBuffer = buffer;

        //calculate the number of blocks in the buffer

        blockCount = dataLength / blockSize;

        // This is a ceiling division: dataLength 10000 with blockSize 4096 gives 2 full blocks
        // plus a 1808-byte remainder, so blockCount is 3.
        if (dataLength % blockSize > 0) {
            blockCount++;
        }

        receivedBlocks = new boolean[blockCount];
    }

    public int getBlockNumber() {
        return blockNumber;
    }

    /**
     * The array is sized from the counter and filled with indices in ascending order. The counter
     * matches the flags because each index is counted only once.
     */
    public int[] getMissingBlocks() {
        int[] missingBlocks = new int[getMissingCount()];

        if (missingBlocks.length == 0) {
            return missingBlocks;
        }

        int index = 0;

        for (int i = 0; i < blockCount; i++) {
            if (!receivedBlocks[i]) {
                missingBlocks[index++] = i;
            }
        }

        return missingBlocks;
    }

    public boolean hasMissing() {
        return getMissingCount() != 0;
    }

    public int getMissingCount() {
        return blockCount - receivedCount;
    }

    public void addBlock(byte[] data, int blockIndex) {
        if (!receivedBlocks[blockIndex]) {
            // The last block may be shorter than a packet. With a limit of 10000, index 2 starts
            // at 8192 and only 1808 of its bytes fit, yet receivedBytes still grows by
            // data.length.
            outBuffer.position(blockIndex * blockSize);
            if (outBuffer.remaining() < data.length) {
                outBuffer.put(data, 0, outBuffer.remaining());
            } else {
                outBuffer.put(data);
            }

            receivedBytes += data.length;
            receivedCount++;
            receivedBlocks[blockIndex] = true;

            lastIndex = blockIndex;
        }
    }


    public int getReceivedBytes() {
        return receivedBytes;
    }

    public boolean addPartialBlock(byte[] data, int offset, int blockIndex) {
        if (!receivedBlocks[blockIndex]) {
            outBuffer.position(blockIndex * blockSize);

            // Bytes are copied from offset onward. If they do not fit, only what fits is copied;
            // otherwise exactly blockSize bytes are copied. The method returns false for a block
            // that was already received.
            if (outBuffer.remaining() < data.length - offset) {
                outBuffer.put(data, offset, outBuffer.remaining());
            } else {
                outBuffer.put(data, offset, blockSize);
                receivedBytes += blockSize;
            }

            receivedCount++;
            receivedBlocks[blockIndex] = true;

            lastIndex = blockIndex;
            return true;
        }

        return false;
    }


    /**
     * Returns true only when the block two places before the last stored index is still missing.
     * For example, lastIndex 5 with block 3 absent gives true. Indices 0 and 1 never report a gap.
     */
    public boolean hasGap() {
        if (lastIndex < 2) {
            return false;
        } else if (!receivedBlocks[lastIndex - 2]) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isComplete() {
        return receivedCount == blockCount;
    }

    public ByteBuffer getBuffer() {
        // clear sets the position to 0 and the limit to the capacity, so the reader sees the whole
        // buffer whatever the last put left behind.
        outBuffer.clear();

        return outBuffer;
    }


    /**
     * A DataFormatException is printed and rethrown. Any other exception is printed and swallowed,
     * so the caller cannot tell it happened.
     */
    public void decode() throws DataFormatException {
        try {
            // Inflates in place. Data that is not valid compressed data is printed and thrown.
            Compressor.inflateBuffer(outBuffer, dataLength);
        } catch (DataFormatException e1) {
            e1.printStackTrace();
            throw e1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
