package unlimited.fc.core;

import java.nio.ByteBuffer;

import unlimited.codec.FecException;
import unlimited.fc.codec.FecDecoder;

/**
 * A pool of binary data decoders.  <p>
 *
 * The identifier for one of these decoders is simply its position in the blocks array.
 */
public final class DecoderPool {
	/**
	 * All of the decoders.
	 */
	private FecDecoder[] blocks = null;

	/**
	 * Flags indicating which decoders are free
	 */
	private boolean[] freeFlags;

	/**
	 * Counts of total packets received for each block
	 */
	private int[] receivedCounts;

	/**
	 * The number of decoders in the pool.
	 */
	private final int blockCount;

	/**
	 * The total length of the source file.
	 */
	private final long totalLength;

	/**
	 * The ideal block size to attempt.
	 */
	private final int blockSize;

	/**
	 * The maximum size of a datagram.
	 */
	private final int packetSize;

	/**
	 * The number of packets needed to complete the last acquired block
	 */
	private int lastRequired = 0;

	/**
	 * The constructor.  Constructs a pool of decoders of the correct size.
	 *
	 * @param blockCount  The number of decoders in the pool.
	 * @param totalLength The total length of the entire file.
	 * @param blockSize   The block size desired.
	 * @param packetSize  The maximum packet size.
	 * @exception FecException If there was an error initializing the decoders.
	 */
	public DecoderPool(final int blockCount, final long totalLength, final int blockSize, final int packetSize) throws FecException {
		this.blockCount = blockCount;
		this.totalLength = totalLength;
		this.blockSize = blockSize;
		this.blocks = new FecDecoder[this.blockCount];
		this.packetSize = packetSize;
		this.freeFlags = new boolean[this.blockCount];
		this.receivedCounts = new int[this.blockCount];

		for (int i = 0; i < this.blockCount; i++) {
			// Every decoder is built up front. releaseAll nulls the entries, and acquireDecoder
			// rebuilds them lazily.
			this.blocks[i] = new FecDecoder(this.totalLength, this.blockSize, packetSize);
			this.freeFlags[i] = true;
			this.receivedCounts[i] = 0;
		}
	}

	/**
	 * Get an unused decoder.
	 *
	 * @param blockNumber The block this decoder will be initialized for
	 * @return The identifier for the decoder that can be used to get the
	 * resulting block of data when it finishes.  Will be -1 if all
	 * decoders are currently in use.
	 * @exception FecException If there was an error getting the decoder block size.
	 */
	public synchronized int acquireDecoder(int blockNumber) throws FecException {
		int indexId = -1;
		for (int i = 0; i < this.blockCount; i++) {
			// Takes the lowest free index; the search is linear in blockCount.
			if (this.freeFlags[i] == true) {
				indexId = i;
				this.freeFlags[indexId] = false;

				if (null == this.blocks[indexId]) {
					this.blocks[indexId] = new FecDecoder(this.totalLength, this.blockSize, this.packetSize);
					this.blocks[indexId].setBlockNumber(blockNumber);
				} else {
					this.blocks[indexId].setBlockNumber(blockNumber);
				}

				//we have to initialize before checking to see if done
				//the isDoneDecoding will be handled by subsequent calls to doneDecoding
				this.blocks[indexId].initSchedule();
				// Overwritten by every acquisition, so it is only meaningful straight after
				// acquireDecoder.
				this.lastRequired = this.blocks[indexId].getNeededUnits();
				break;
			}
		}

		// Returns -1 when every decoder is in use.
		return indexId;
	}

	/**
	 * Get the number of packets needed by the last acquired decoder.
	 *
	 * @return The number of packets needed.
	 */
	public int getLastRequired() {
		return this.lastRequired;
	}

	/**
	 * WARNING: This method returns a ByteBuffer that shares its memory with an internal buffer! You MUST rewind the
	 * buffer and/or copy its contents to your own buffer before you do anything else with this decoder.
	 *
	 * Get the decoded block of data.
	 *
	 * @param decoder The identifier for the decoder.
	 * @return The block of data decoded by this decoder.
	 * @exception FecException If the decoder doesn't exist for that block.
	 */
	public synchronized ByteBuffer getDecodedBlock(int decoder, int block) throws FecException {
		// The decoder must be acquired and bound to this block, otherwise FecException is thrown.
		// A decode failure is printed and thrown as a FecException.
		if (this.freeFlags[decoder] == false && this.blocks[decoder].checkBlockNumber(block) == true) {
			try {
				this.blocks[decoder].decodeBlock();
			} catch (Exception e) {
				System.out.println("Exception occured on Block " + block + " Decoder id " + decoder);
				e.printStackTrace();
				throw new FecException("Block " + block + " could not be decoded: " + e);
			}

			//return the block
			this.blocks[decoder].getSourceBuffer().position(0);
			return this.blocks[decoder].getSourceBuffer();
		}

		throw new FecException("Decoder not initialized from getDecodedBlock");
	}

	/**
	 * Release a decoder.
	 *
	 * @param decoder The identifier for the decoder to release.
	 * @exception FecException If the decoder doesn't exist or doesn't correspond to that block number.
	 */
	public synchronized void releaseDecoder(int decoder, int block) throws FecException {
		if (this.freeFlags[decoder] == false && this.blocks[decoder].checkBlockNumber(block) == true) {
			// clear resets position and limit only; the bytes are not zeroed.
			this.blocks[decoder].getSourceBuffer().clear();
			this.freeFlags[decoder] = true;
			// The count is reset so the next acquisition starts from zero.
			this.receivedCounts[decoder] = 0;
			return;
		}

		throw new FecException("Decoder not initialized  from releaseDecoder");
	}

	/**
	 * Release all decoders, usually on error.
	 */
	public synchronized void releaseAll() {
		for (int i = 0; i < this.blocks.length; i++) {
			if (this.blocks[i] != null) {
				// The counts are reset so a slot acquired again starts from zero.
				this.blocks[i].release();
				this.receivedCounts[i] = 0;

				this.freeFlags[i] = true;
				this.blocks[i] = null;
			}
		}
	}


	/**
	 * Determine if we are done decoding the block.
	 *
	 * @param decoder The identifier of the decoder.
	 * @return <code>true</code> if enough packets have been received to decode the block.
	 * @exception FecException If the decoder doesn't exist or doesn't correspond to that block number.
	 */
	public synchronized boolean doneDecoding(int decoder, int block) throws FecException {
		int threshold = 0;
		if (this.freeFlags[decoder] == false && this.blocks[decoder].checkBlockNumber(block) == true) {
			// Done once the packets added since acquisition reach the decoder's needed units.
			boolean doneDecoding = this.receivedCounts[decoder] >= this.blocks[decoder].getNeededUnits();
			if (doneDecoding)    //clear it here too
				this.blocks[decoder].getSourceBuffer().clear();

			return doneDecoding;
		}

		throw new FecException("Encoder not initialized from doneDecoding");
	}

	/**
	 * Add a new packet that was received.
	 *
	 * @param decoderId The decoder identifier.
	 * @param blockId     The block number this packet applies to.
	 * @param packetId  The packet number for this packet.
	 * @param data      The actual binary data to add.
	 * @exception FecException If the decoder is not ready for this packet.
	 */
	public synchronized void addRcvPacket(int decoderId, int blockId, int packetId, byte[] data) throws FecException {
		try {
			// Rejects packets for a free decoder, for a different block, or for an already
			// complete decoder.
			if (this.freeFlags[decoderId] == true || this.blocks[decoderId].checkBlockNumber(blockId) == false
					|| this.blocks[decoderId].isComplete() == true) {
				throw new FecException("Decoder not initialized from addRcvPacket");
			}
			this.blocks[decoderId].addPacket(data);
			this.blocks[decoderId].addKey(packetId);

			//finally, increment the count
			this.receivedCounts[decoderId]++;
		} catch (ArrayIndexOutOfBoundsException ex) {
			//out of range identifiers are ignored
		}
	}


	/***************************************************
	 * Get the total length.
	 *
	 * @return The total length.
	 ***************************************************
	 */
	public long getTotalLength() {
		return this.totalLength;
	}

	/**
	 * Get the total number of packets that are currently queued up in all
	 * of the blocks.
	 *
	 * @return The total number of packets queued up.
	 */
	public int getTotalReceived() {

		int count = 0;
		for (int i = 0; i < this.blocks.length; i++) {
			if (this.blocks[i] != null)
				count += this.receivedCounts[i];
		}

		return count;
	}

	public void printStatus() {
		for (int i = 0; i < this.blockCount; i++) {
			// A free decoder whose entry is still non-null prints its counts instead of "free".
			if (this.blocks[i] == null && this.freeFlags[i] == true) {
				System.out.println("Decoder " + i + " is free");
			} else {
				System.out.println("Decoder " + i + " received: " + this.blocks[i].getPacketCount() + " of " + this.blocks[i].getNeededUnits());
			}
		}
	}


}
