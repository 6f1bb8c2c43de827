package unlimited.fc.codec;

import java.nio.ByteBuffer;
import java.util.Random;

import unlimited.codec.FecException;

/**
 * Every synchronized accessor throws until the constructor has finished, because initialized is
 * set only as its last step.
 */
public class FecEncoder implements CodecConstants {

    ByteBuffer encoderHandle;
    Random random;
    ByteBuffer sourceBuffer;
    ByteBuffer codecParams;
    ByteBuffer outputBuffer;
    int encodingUnitSize;
    long sourceBlockSize;
    static long sourceBlockLimit;
    static int minUnitSize;
    int codecVersion;
    boolean loaded = false;
    int blockNumber = -1;
    int[] keyArray = new int[1];

    public FecEncoder(long sourceBlockSize, int encodingUnitSize, int codecVersion) throws FecException {
        this.encodingUnitSize = encodingUnitSize;
        this.codecVersion = codecVersion;
        this.sourceBlockSize = sourceBlockSize;


        //check parameter values
        if ((codecVersion > MAX_CODEC_VERSION) || (codecVersion < MIN_CODEC_VERSION)) {
            throw new FecException("Invalid codec version");
        }
        // Keys come from this generator. Two encoders created in the same millisecond produce the
        // same key sequence.
        random = new Random(System.currentTimeMillis());
        // The unit size must be a power of two between 16 and 32768 and at least the minUnitSize
        // set by initialize().
        if ((encodingUnitSize < MIN_ENCODING_UNIT_SIZE) || (encodingUnitSize > MAX_ENCODING_UNIT_SIZE) ||
                (((encodingUnitSize - 1) & encodingUnitSize) != 0) ||
                (encodingUnitSize < minUnitSize)) {
            throw new FecException("Invalid encoding unit size");
        }
        //check source block size
        if ((sourceBlockSize <= 0)
                || (sourceBlockSize > DFCoreGetMaxSourceBlockSize(encodingUnitSize))) {
            // The upper bound depends on the unit size and comes from the native layer.
            throw new FecException("Invalid source block size.  Maximum is: " + DFCoreGetMaxSourceBlockSize(encodingUnitSize));

        }

        //create encoder parameters

        codecParams = DFCoreCreateCodecParameters(sourceBlockSize, encodingUnitSize, codecVersion);

        if (codecParams == null) {
            throw new FecException("Error in creating codec parameters for Encoder");
        }
        //create the encoder handle
        encoderHandle = DFCoreCreateEncoder(codecParams);

        if (encoderHandle == null) {
            throw new FecException("Error in creating decoder");
        }
        //get an allocation for the extended source block
        sourceBuffer = allignedAllocate(encodingUnitSize, DFCoreGetExtendedSourceBlockSize(codecParams));
        // The buffer is sized to the extended block size, which can exceed sourceBlockSize.
        if (sourceBuffer == null) {
            throw new FecException("Error in allocating memory for extended source block in Encoder");
        }

        //allocate space for an encoding unit and the key that encode() appends
        outputBuffer = allignedAllocate(encodingUnitSize, encodingUnitSize + 4);

        if (outputBuffer == null) {
            throw new FecException("Error in allocating memory for encoding unit");
        }

        // If any step above throws, this line is never reached and the encoder stays unusable.
        initialized = true;
    }

    public synchronized void recreateEncoder() throws FecException {
        if (!initialized) {
            throw new FecException("Encoder not initialized");
        }

        // If re-creation fails, initialized stays false, and every later call throws until a new
        // encoder is built.
        DFCoreDestroyEncoder(encoderHandle);

        initialized = false;

        //create the encoder handle
        encoderHandle = DFCoreCreateEncoder(codecParams);

        if (encoderHandle == null) {
            throw new FecException("Error in creating decoder");
        }
        initialized = true;
    }


    public synchronized ByteBuffer getSourceBuffer() throws FecException {
        if (!initialized) {
            throw new FecException("Encoder not initialized");
        }
        return sourceBuffer;
    }

    public synchronized long getSourceBlockSize() throws FecException{
        if (!initialized){
            throw new FecException("Encoder not initialized");
        }
        return sourceBlockSize;
    }

    public synchronized ByteBuffer getOutputBuffer() throws FecException{
        if (!initialized){
            throw new FecException("Encoder not initialized");
        }
        return outputBuffer;
    }
    public synchronized void encode() throws FecException {
        if (!initialized) {
            throw new FecException("Encoder not initialized");
        }
        int result;

        // A fresh random key is used for each unit; the decoder needs the same key to place the
        // unit.
        keyArray[0] = random.nextInt();

        outputBuffer.clear(); // the unit and its key
        result = DFCoreEncode(encoderHandle, sourceBuffer, 1, keyArray, outputBuffer);

        if (result < 0) {
            throw new FecException("Error in DFCoreEncode function. Error number is " + result);
        }

        //add key to the end of output unit
        outputBuffer.position(encodingUnitSize);
        outputBuffer.putInt(keyArray[0]);
        outputBuffer.rewind();
    }

    /**
     * Returns the key to the caller instead of writing it into outputBuffer.
     */
    public synchronized int encodeGetKey() throws FecException {
        if (!initialized) {
            throw new FecException("Encoder not initialized");
        }
        int result;

        keyArray[0] = random.nextInt();

        if (encoderHandle == null) {
            throw new FecException("Encoder not initialized");
        }

        // Clearing resets position and limit so the native call sees the whole unit buffer.
        outputBuffer.clear();

        result = DFCoreEncode(encoderHandle, sourceBuffer, 1, keyArray, outputBuffer);

        if (result < 0) {
            throw new FecException("Error in DFCoreEncode function. Error number is " + result);
        }

        outputBuffer.rewind();
        outputBuffer.limit(encodingUnitSize); // the unit alone; the key is returned

        return keyArray[0];
    }

    public synchronized void calculateStaticData() throws FecException {
        if (!initialized) {
            throw new FecException("Encoder not initialized");
        }
        if (encoderHandle == null) {
            throw new FecException("Encoder not initialized");
        }
        int result;

        //calculate static data for static encoding computations
        result = DFCoreCalculateStaticData(encoderHandle, sourceBuffer, 0, sourceBlockSize);

        // Called with 0 as the task-limit argument over the whole sourceBuffer.
        if (result < 0) {
            throw new FecException("Error in calculateStaticData function. Error value is " + result);
        }
    }

    public synchronized void release() throws FecException {
        if (!initialized) {
            throw new FecException("Encoder not initialized");
        }
        // Clearing the flag first makes a second release throw instead of freeing the handles
        // twice.
        initialized = false;
        DFCoreDestroyEncoder(encoderHandle);
        encoderHandle = null;
        DFCoreDestroyCodecParameters(codecParams);
        codecParams = null;
        allignedDeallocate(sourceBuffer);
        allignedDeallocate(outputBuffer);
    }

    /**
     * These statics are separate from FecDecoder's. Each class must be initialized on its own
     * before instances are created.
     */
    public static void initialize(long sourceBlockSize, int encodingUnitSize) throws FecException {
        int result;

        //set static variables
        sourceBlockLimit = sourceBlockSize;
        minUnitSize = encodingUnitSize;

        result = DFCoreInitialize(sourceBlockSize, encodingUnitSize);

        if (result < 0) {
            throw new FecException("Error in DFCoreInitialize method. Error number is" + result);
        }
    }

    public synchronized int getNeededUnits() throws FecException {
        if (!initialized) {
            throw new FecException("Encoder not initialized");
        }
        return DFCoreGetNeededEncodingUnits(codecParams);
    }

    public static void finish() {
        DFCoreFinish();

    }

    public int getCodecVersion() {
        return codecVersion;
    }

    //methods that link to native implementation

    /**
     * Create a codec parameter object
     *
     * @param sourceBlockSize
     * @param encodingUnitSize
     * @param codecVersion
     * @return parameter handle
     */
    private native ByteBuffer DFCoreCreateCodecParameters(
            long sourceBlockSize,
            int encodingUnitSize,
            int codecVersion
    ) throws FecException;

    /**
     * Create an encoder object
     *
     * @param codecParametersHandle
     * @return encoder handle
     */
    private native ByteBuffer DFCoreCreateEncoder(ByteBuffer codecParametersHandle) throws FecException;

    /**
     * Returns the source block size in bytes
     *
     * @param encoderHandle
     * @return
     */
    private native long DFCoreGetSourceBlockSize(ByteBuffer encoderHandle);

    /**
     * Returns the encoding unit size in bytes
     *
     * @param encoderHandle
     * @return
     */
    private native int DFCoreGetEncodingUnitSize(ByteBuffer encoderHandle);

    /**
     * Returns the extended source block size in bytes
     *
     * @param codecParametersHandle
     * @return
     */
    private native long DFCoreGetExtendedSourceBlockSize(ByteBuffer codecParametersHandle);

    /**
     * Calculate static data for the Source Block
     *
     * @param encoderHandle
     * @param sourceBlock
     * @param taskLimit
     * @return
     */
    private native int DFCoreCalculateStaticData(ByteBuffer encoderHandle, ByteBuffer sourceBlock, int taskLimit,
                                                 long sourceBlockSize);

    private native long DFCoreGetMaxSourceBlockSize(int encodingUnitSize);

    /**
     * Encode
     *
     * @param encoderHandle
     * @param sourceBlock
     * @param keyCount
     * @param keys
     * @param encodedElements
     * @return
     */
    private native int DFCoreEncode(ByteBuffer encoderHandle, ByteBuffer sourceBlock, int keyCount, int[] keys,
                                    ByteBuffer encodedElements);

    /**
     * Deletes the encoder object and releases all resources
     *
     * @param encoderHandle
     */
    private native void DFCoreDestroyEncoder(ByteBuffer encoderHandle);

    /**
     * Deletes the codec parameter object and releases all resources
     *
     * @param codecParametersHandle
     */
    private native void DFCoreDestroyCodecParameters(ByteBuffer codecParametersHandle);

    /**
     * Returns the maximum needed number of encoding units.
     *
     * @param codecParametersHandle
     * @return the number of encoding units
     */
    private native int DFCoreGetNeededEncodingUnits(ByteBuffer codecParametersHandle);

    /**
     * Allocates a memory chunk of given size starting at an address that is a multiple of encoding unit size
     *
     * @param encodingUnitSize
     * @param sourceBlockSize
     * @return
     */
    private native ByteBuffer allignedAllocate(int encodingUnitSize, long sourceBlockSize);

    /**
     * Releases a memory chunk previously allocated using allignedAllocate
     *
     * @param unitHandle
     */
    private native void allignedDeallocate(ByteBuffer unitHandle);

    /**
     * Initialize the codec and system
     *
     * @param sourceBlockSize
     * @param encodingUnitSize
     * @return a flag for the state of the operation
     */
    private native static int DFCoreInitialize(long sourceBlockSize, int encodingUnitSize);

    /**
     * Finalize the codec and system
     */
    private native static void DFCoreFinish();


    /**
     * The loaded and active flags are only stored here; nothing in this class reads them.
     */
    public synchronized void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public synchronized boolean isLoaded() {
        return loaded;
    }

    public int getBlockNumber() {
        return blockNumber;
    }

    public void setBlockNumber(int blockNumber) {
        this.blockNumber = blockNumber;
    }

    boolean active = false;

    public synchronized boolean isActive() {
        return active;
    }

    public synchronized void markActive() {
        active = true;
    }

    public synchronized void markInactive() {
        active = false;
    }

    boolean initialized = false;
}
