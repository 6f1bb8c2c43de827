package unlimited.codec;

import java.nio.ByteBuffer;

/**
 * Decoder interface.
 */
public interface Decoder {

    /**
     * Start a decoder session.
     * @param pApi
     * @throws FecException
     */
    public void initialize(AlwaysOpenGate pApi) throws FecException;

    /**
     * Get the number of needed encoding units.
     * @return
     */
    public int getNeededEncodingUnits();

    /**
     * Check decoding status.
     * @return true if the source block is readable.
     */
    public boolean isDecodable();

    /**
     * Get the next source block.
     * @return source block byte data.
     * @throws FecException
     */
    public byte[] getSourceBlock() throws FecException;

    /**
     * Get the decoded block.
     * @param pData
     * @throws FecException
     */
    public void getDecodedBlock(byte[] pData) throws FecException;

    /**
     * Add a received raw byte[] packet.
     * @param pPacket
     * @throws FecException
     */
    public void addDataPacket(byte[] pPacket) throws FecException;

    /**
     * Initialize the schedule.
     * @throws FecException
     */
    public void initializeSchedule() throws FecException;

    /**
     * Schedule a source block.
     * @param sbn
     */
    public void scheduleBlock(int sbn);

    /**
     * Get the block buffer.
     * @return
     */
    public ByteBuffer getBuffer();

    /**
     * Ends the decoder session begun by initialize(AlwaysOpenGate). No method in this interface
     * says whether the instance may be initialized again after this call.
     */
    public void release();
}
