/*
 * Java side of a native decoder for one numbered block. Encoding units are passed to native
 * addDataPacket, and receivedCount, counted in Java, is compared with the native
 * getNeededEncodingUnits to decide whether the block can be decoded. scheduleBlock must run before
 * getBuffer or release, because it allocates the array behind buffer. getBuffer has native code
 * fill that array and then returns the buffer that wraps it.
 */
package unlimited.fc.decoder;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import unlimited.codec.AlwaysOpenGate;
import unlimited.codec.Decoder;
import unlimited.codec.FecException;

public class NativeDecoder implements Decoder {
    int offset = 0;
    int index = 0;
    boolean scheduled = false;
    int receivedCount = 0;
    int counter = 0;
    int blockNumber;

    ByteBuffer buffer = null;
    byte[] blockData = null;

    public NativeDecoder(int blockNumber) {
        this.blockNumber = blockNumber;
    }

    public native void initialize(AlwaysOpenGate gate) throws FecException;

    public void scheduleBlock(int encodedLength) {
        blockData = new byte[encodedLength];
        buffer = ByteBuffer.wrap(blockData);
    }

    public native int getNeededEncodingUnits();

    public native void getDecodedBlock(byte[] blockData);

    public ByteBuffer getBuffer() {
        getDecodedBlock(blockData);

        return buffer;
    }

    public native byte[] getSourceBlock() throws FecException;

    public native void addDataPacket(byte[] data) throws FecException;


    /**
     * Each unit is encodingUnitSize + 4 bytes long. With encodingUnitSize 1024, a 3000-byte input
     * yields two 1028-byte units, and the last 944 bytes underflow and are dropped. Units added
     * here do not increase receivedCount.
     */
    public void addPackets(byte[] dataBuffer, int encodingUnitSize) throws FecException {
        byte[] encodingUnit = new byte[encodingUnitSize + 4];

        ByteBuffer wrapBuffer = ByteBuffer.wrap(dataBuffer);

        while (wrapBuffer.remaining() > 0) {
            try {
                wrapBuffer.get(encodingUnit, 0, encodingUnit.length).array();

                addDataPacket(encodingUnit);
            } catch (BufferUnderflowException bue) {
                //a trailing partial unit is dropped
                break;
            } catch (IndexOutOfBoundsException ie) {
                //ignore
            }
        }
    }

    public native void finishNative();

    public static native void finishAll();

    public static native void initializeAll(int sourceBlockSize, int encodingUnitSize) throws FecException;

    public native void initializeSchedule();


    public void setBlockNumber(int blockNumber) {
        this.blockNumber = blockNumber;
    }

    public void addPacket(byte[] packet) throws FecException {
        receivedCount++;

        addDataPacket(packet);
    }

    /**
     * Asks the native side for the needed count on every call.
     */
    public boolean isDecodable() {
        return receivedCount >= getNeededEncodingUnits();
    }

    public int getReceivedCount() {
        return receivedCount;
    }

    /**
     * buffer is null unless scheduleBlock has run, so rewind would then throw. blockNumber and
     * blockData are kept.
     */
    public void release() {
        finishNative();

        buffer.rewind();
        index = 0;
        offset = 0;
        scheduled = false;
        receivedCount = 0;
        counter = 0;
    }

    //clear everything but the block
    public void restart() {
        // Only the counters and the native schedule are reset. blockData and buffer stay as they
        // are.
        scheduled = false;
        receivedCount = 0;

        initializeSchedule();
    }

    /**
     * A mismatch is also printed to standard output.
     */
    public boolean checkBlockNumber(int blockNumber) {
        boolean result = true;

        if (blockNumber != this.blockNumber) {
            System.out.println("Expected block num " + this.blockNumber + " received " + blockNumber);
            result = false;
        }

        return result;
    }
}
