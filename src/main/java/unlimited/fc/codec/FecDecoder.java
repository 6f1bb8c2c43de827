package unlimited.fc.codec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import unlimited.codec.FecException;

public class FecDecoder implements CodecConstants {

    ByteBuffer decoderHandle;
    ByteBuffer codecParams;
    ByteBuffer sourceBlock;
    ByteBuffer unitBuffer;
    int encodingUnitSize;
    long sourceBlockSize;
    static long sourceBlockLimit;
    static int minUnitSize;
    int codecVersion;

    int packetCount = 0;

    int neededUnits;

    int[] keyArray = new int[1];
    int blockNumber;
    int sequence = 0;

    /**
     * constructor
     *
     * @param sourceBlockSize
     * @param encodingUnitSize
     * @param codecVersion
     * @throws FecException
     */
    public FecDecoder(long sourceBlockSize, int encodingUnitSize, int codecVersion) throws FecException {
        this.encodingUnitSize = encodingUnitSize;
        this.codecVersion = codecVersion;
        //check constructor parameters
        if ((codecVersion > MAX_CODEC_VERSION) || (codecVersion < MIN_CODEC_VERSION)) {
            // The codec system is shared by every instance, so a bad decoder leaves it running.
            throw new FecException("Invalid codec version");
        }
        // (n - 1) & n is zero only for powers of two: 1024 & 1023 == 0, but 1000 & 999 != 0.
        // minUnitSize is the floor recorded by initialize(); it stays 0 until initialize() runs.
        if ((encodingUnitSize < MIN_ENCODING_UNIT_SIZE) || (encodingUnitSize > MAX_ENCODING_UNIT_SIZE) ||
                (((encodingUnitSize - 1) & encodingUnitSize) != 0) ||
                (encodingUnitSize < minUnitSize)) {
            throw new FecException("Invalid encoding unit size");
        }
        //create codec parameters
        codecParams = DFCoreCreateCodecParameters(sourceBlockSize, encodingUnitSize, codecVersion);
        if (codecParams == null) {
            throw new FecException("Error in creating codec parameters for Decoder");
        }
        //create decoder handle
        decoderHandle = DFCoreCreateDecoder(DFCoreGetNeededEncodingUnits(codecParams));
        if (decoderHandle == null) {
            throw new FecException("Error in creating decoder");
        }
        // This is the same value that sized the decoder handle above.
        neededUnits = DFCoreGetNeededEncodingUnits(codecParams);

        // The long cast keeps the product from overflowing int: 70000 units * 32768 =
        // 2,293,760,000 exceeds Integer.MAX_VALUE. The result is then raised to the extended size
        // when that is larger.
        this.sourceBlockSize = (long) neededUnits * encodingUnitSize;

        if (this.sourceBlockSize < DFCoreGetExtendedSourceBlockSize(codecParams)) {
            this.sourceBlockSize = DFCoreGetExtendedSourceBlockSize(codecParams);
        }

        //allocate buffer for input/output of data
        sourceBlock = allignedAllocate(encodingUnitSize, this.sourceBlockSize);
        // The block is aligned to the unit size, and its limit must equal the requested size
        // exactly.
        if (sourceBlock == null) {
            throw new FecException("Error in allocating memory for data block buffer");
        }

        if (sourceBlock.limit() != this.sourceBlockSize) {
            throw new FecException("Invalid size returned from alligned allocate - source block");
        }

        //allocate buffer for codec units
        unitBuffer = allignedAllocate(encodingUnitSize * 2, encodingUnitSize * 2);

        // Twice the unit size leaves room for the data part plus the key int stored right after
        // it. Native order is set because the key is read back with getInt.
        if (unitBuffer != null) {
            unitBuffer.order(ByteOrder.nativeOrder());
        } else {
            if (unitBuffer == null) {
                throw new FecException("Error in allocating memory for unit buffer");
            }
            if (unitBuffer.limit() != (encodingUnitSize * 2)) {
                throw new FecException("Invalid size returned from alligned allocate - encoding unit size");
            }
        }
    }

    public long getSourceBlockSize() {
        return sourceBlockSize;
    }


    public void initSchedule() throws FecException {
        int result;
        packetCount = 0;

        //initialize decoder schedule
        result = DFCoreInitializeSchedule(decoderHandle, codecParams);

        if (result < 0) {
            throw new FecException("Error in Initializing Schedule. Error number is " + result);
        }
    }

    public ByteBuffer getSourceBuffer() {
        return sourceBlock;
    }

    public int getNeededUnits() {
        return neededUnits;
    }

    /**
     * This method should be called when enough encoding units have been collected.
     */
    public void decodeBlock() throws FecException {
        // The same task limit is passed to both scheduling and decoding. The steps must run in
        // this order, and any negative result aborts the rest.
        int taskLimit = 100;
        int result;

        //calculate schedule
        result = DFCoreCalculateSchedule(decoderHandle, taskLimit);

        if (result < 0) {
            throw new FecException("Error in DFCoreCalculateSchedule function. Error number is " + result);
        }

        // sourceBlock serves as both the source block and the data argument, so decoding works on
        // the units already copied into it.
        result = DFCoreInitializeDecoding(decoderHandle, sourceBlock, sourceBlock);

        if (result < 0) {
            throw new FecException("Error in DFCoreInitializeDecoding function. Error number is " + result);
        }

        result = DFCoreDecode(decoderHandle, taskLimit);

        if (result < 0) {
            throw new FecException("Error in DFCoreDecode function. Error number is  " + result);
        }
    }

    /**
     * Get the buffer for building an encoding unit from socket
     *
     * @return
     */
    public ByteBuffer getUnitBuffer() {
        return unitBuffer;
    }

    /**
     * Use this method when receiving an encoding unit from socket.
     * It adds key to decoder schedule and copy the data part into source block buffer.
     *
     * @throws FecException
     */
    public void addKeyFromUnit() throws FecException {
        // Expected unit layout: data at [0, encodingUnitSize), then a native-order int key. Keys
        // are added in arrival order, matching the order the data parts are appended to
        // sourceBlock.
        int[] keys = new int[1];
        int result;

        //use unitBuffer to send encoding unit from socket
        //add key
        unitBuffer.position(0 + encodingUnitSize);
        // Absolute read of the key that sits right after the data bytes.
        keys[0] = unitBuffer.getInt();

        unitBuffer.rewind();

        //add key to decoder schedule
        result = DFCoreAddKeys(decoderHandle, 1, keys);

        if (result < 0) {
            throw new FecException("Error in DFCoreAddKeys function. Error number is " + result);
        }

        //copy data part of encoding unit to data block buffer
        unitBuffer.position(0);
        unitBuffer.limit(encodingUnitSize);
        // This advances sourceBlock by encodingUnitSize. Once the block is full, put throws
        // BufferOverflowException. packetCount is not changed here.
        sourceBlock.put(unitBuffer);
        //reset unitBuffer
        unitBuffer.clear();
    }

    /**
     * Add an encoding unit key to decoder schedule.
     *
     * @param key
     * @throws FecException
     */
    public void addKey(int key) throws FecException {
        keyArray[0] = key;
        int result;

        result = DFCoreAddKeys(decoderHandle, 1, keyArray);

        if (result < 0) {
            throw new FecException("Error in DFCoreAddKeys function. Error number is " + result);
        }
    }

    /**
     * The packet is appended at sourceBlock's current position and counts toward isBlockComplete.
     */
    public void addPacket(byte[] packet) throws FecException {
        //build source block from received packets
        if (packetCount >= neededUnits) throw new FecException("The block already holds every packet it needs");
        sourceBlock.put(packet);
        packetCount++;
    }


    /**
     * Directly copy an encoding unit into decoder's schedule.
     *
     * @param key
     * @throws FecException
     */
    public void addUnitKey(int key) throws FecException {
        //use unitBuffer to send encoding unit from socket
        //add key
        keyArray[0] = key;
        // The key comes from the caller rather than the unit trailer; only the data part of
        // unitBuffer is copied.
        unitBuffer.position(encodingUnitSize);
        unitBuffer.rewind();

        //add key to decoder schedule
        int result = DFCoreAddKeys(decoderHandle, 1, keyArray);

        if (result < 0) {
            throw new FecException("Error in DFCoreAddKeys function. Error number is " + result);
        }

        //copy data part of encoding unit to data block buffer
        unitBuffer.position(0);
        unitBuffer.limit(encodingUnitSize);
        sourceBlock.put(unitBuffer);
        //reset unitBuffer
        unitBuffer.clear();
        // Unlike addKeyFromUnit, this counts toward isBlockComplete.
        packetCount++;
    }

    /**
     * Release all resources.
     */
    public void release() {
        // Frees all native handles and buffers. The instance must not be used afterwards.
        DFCoreDestroyDecoder(decoderHandle);
        DFCoreDestroyCodecParameters(codecParams);
        allignedDeallocate(sourceBlock);
        allignedDeallocate(unitBuffer);
    }

    /**
     * True once the block this decoder is bound to has all the units it needs.
     */
    public boolean isComplete() {
        return packetCount >= neededUnits;
    }

    public boolean isBlockComplete() {
        // This has a side effect: it returns true once per multiple of neededUnits and resets the
        // count, so a second call returns false.
        if (packetCount != 0 && packetCount % neededUnits == 0) {
            packetCount = 0;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Initialize the codec and system.
     *
     * @param sourceBlockSize
     * @param encodingUnitSize
     * @throws FecException
     */
    public static void initialize(long sourceBlockSize, int encodingUnitSize) throws FecException {
        // The limits are static and shared by every FecDecoder. They must be set before
        // construction, because the constructor checks minUnitSize.
        int result;

        //set static variables
        sourceBlockLimit = sourceBlockSize;
        minUnitSize = encodingUnitSize;

        result = DFCoreInitialize(sourceBlockSize, encodingUnitSize);

        if (result < 0) {
            throw new FecException("Error in DFCoreInitialize method. Error number is" + result);
        }
    }

    /**
     * Finalize codec and system.
     */
    public static void finish() {
        DFCoreFinish();
    }

    /**
     * Returns the codec version
     *
     * @return
     */
    public int getCodecVersion() {
        return codecVersion;
    }

    public void setBlockNumber(int blockNumber) {
        this.blockNumber = blockNumber;
    }

    public boolean checkBlockNumber(int blockNumber) {
        boolean result = true;

        if (blockNumber != this.blockNumber) {
            result = false;
        }

        return result;
    }

    public int getPacketCount() {
        return packetCount;
    }


    //methods linking to native implementation

    /**
     * Initialize the codec and system.
     *
     * @param sourceBlockSize
     * @param encodingUnitSize
     * @return a flag for the state of the operation
     */
    private native static int DFCoreInitialize(long sourceBlockSize, int encodingUnitSize);

    /**
     * Create a codec parameter object.
     *
     * @param sourceBlockSize
     * @param encodingUnitSize
     * @param codecVersion
     * @return a handle of type ByteBuffer
     * @throws FecException
     */
    private native ByteBuffer DFCoreCreateCodecParameters(
            long sourceBlockSize,
            int encodingUnitSize,
            int codecVersion
    ) throws FecException;

    /**
     * Get the maximum needed number of encoding units.
     *
     * @param codecParamsHandle
     * @return
     */
    private native int DFCoreGetNeededEncodingUnits(ByteBuffer codecParamsHandle);

    /**
     * This method returns the extended source block size in bytes.
     *
     * @param codecParamsHandle
     * @return
     */
    private native long DFCoreGetExtendedSourceBlockSize(ByteBuffer codecParamsHandle);

    /**
     * Create a decoder object.
     *
     * @param neededEncodingUnits
     * @return
     */
    private native ByteBuffer DFCoreCreateDecoder(int neededEncodingUnits);

    /**
     * Initiate schedule for decoder.
     *
     * @param decoderHandle
     * @param codecParameters handle
     * @return
     */
    private native int DFCoreInitializeSchedule(ByteBuffer decoderHandle, ByteBuffer codecParameters);

    /**
     * Add keys to decoder schedule.
     *
     * @param decoderHandler
     * @param keyCount
     * @param keys
     * @return
     */
    private native int DFCoreAddKeys(ByteBuffer decoderHandler, int keyCount, int[] keys);

    /**
     * Calculate schedule for decoding.
     *
     * @param decoderHandle
     * @param taskLimit
     * @return
     */
    private native int DFCoreCalculateSchedule(ByteBuffer decoderHandle, int taskLimit);

    /**
     * Allocates a memory chunk of given size starting at an address that is a multiple of encoding unit size
     *
     * @param encodingUnitSize
     * @param sourceBlockSize
     * @return
     */
    private native ByteBuffer allignedAllocate(int encodingUnitSize, long sourceBlockSize);

    /**
     * Initialize decoder for a new block.
     *
     * @param decoderHandle
     * @param sourceBlockHandle
     * @param dataPacket
     * @return
     */
    private native int DFCoreInitializeDecoding(ByteBuffer decoderHandle, ByteBuffer sourceBlockHandle, ByteBuffer dataPacket);

    /**
     * Decode source block.
     *
     * @param decoderHandle
     * @param taskLimit
     * @return
     */
    private native int DFCoreDecode(ByteBuffer decoderHandle, int taskLimit);

    /**
     * Deletes the decoder object and releases all resources.
     *
     * @param decoderHandle
     */
    private native void DFCoreDestroyDecoder(ByteBuffer decoderHandle);

    /**
     * Deletes the codec parameter object and releases all resources.
     *
     * @param codecParametersHandle
     */
    private native void DFCoreDestroyCodecParameters(ByteBuffer codecParametersHandle);

    /**
     * Releases a memory chunk previously allocated using allignedAllocate
     *
     * @param unitHandle
     */
    private native void allignedDeallocate(ByteBuffer unitHandle);

    /**
     * Finalize codec and system.
     */
    private native static void DFCoreFinish();
}
