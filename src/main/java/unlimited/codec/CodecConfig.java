package unlimited.codec;

/**
 * Codec configuration.
 */
public abstract class CodecConfig {

    public static final int VERSION_6 = 6;
    public static final int VERSION_7 = 7;
    public static final int VERSION_8 = 8;
    /**
     * This field is static and not final, so a change here affects every configuration in the
     * process.
     */
    public static int MAX_BLOCK_BYTES = 1945600000;
    public static int DEFAULT_UNIT_SIZE = 128;
    private int version = VERSION_6;
    private int numSymbols;
    private int unitSize;
    private int unitCount;

    public CodecConfig() {
        super();
    }

    /**
     * API version.
     * @param pVersion 
     */
    public void setVersion(int pVersion) throws FecException  {
        // Only versions 6 to 8 inclusive are accepted. Any other value throws and leaves the
        // current version, initially 6, unchanged.
        if (pVersion < VERSION_6 || pVersion > VERSION_8) {
            throw new FecException("DFCORE_UNSUPPORTED_VERSION");
        }
        version = pVersion;
    }

    /**
     * Get number of encoding symbols.
     * @return encoding symbol count.
     */
    public int getNumSymbols() {
        return numSymbols;
    }

    /**
     * Set the number of encoding symbols.
     * @param pNumSymbols
     */
    public void setNumSymbols(int pNumSymbols) {
        numSymbols = pNumSymbols;
    }

    /**
     * Get the unit size.
     * @return unit size.
     */
    public int getUnitSize() {
        return unitSize;
    }

    /**
     * Set the unit size. The size must be a power of 2.
     * @param pUnitSize
     * @throws FecException
     */
    public void setUnitSize(int pUnitSize) throws FecException {
        // Only powers of two from 64 to 32768 are accepted, and anything else throws. unitSize
        // stays 0 until a valid call succeeds.
        switch (pUnitSize) {
            case 64:
            case 128:
            case 256:
            case 512:
            case 1024:
            case 2048:
            case 4096:
            case 8192:
            case 16384:
            case 32768:
                unitSize = pUnitSize;
                break;
            default:
                throw new FecException("Unit size must be a power of 2");
        }
    }

    /**
     *
     * @return the unit count.
     */
    public int getUnitCount() {
        return unitCount;
    }

    /**
     * Set the unit count.
     * @param pUnitCount
     */
    public void setUnitCount(int pUnitCount) {
        unitCount = pUnitCount;
    }

    /**
     * Check configuration.
     * @return  true if the configuration is complete.
     */
    public abstract boolean isReady();
}
