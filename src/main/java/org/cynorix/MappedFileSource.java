package org.cynorix;

import java.io.File;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Iterator;

/**
 * A MappedFileSource captures a file in a MappedByteBuffer for random access.
 * At most the indicated max is mapped at a time; the mapped window is moved
 * when an operation falls outside of it. Files smaller than the threshold are
 * not mapped and use the inherited methods of FileSource.
 */
public class MappedFileSource extends FileSource {
	/**
	 * 32 * 1024 = 32768 bytes. Shorter files are read through FileSource without any mapping.
	 */
	public static final int DEFAULT_THRESHOLD = 32 * 1024;

	protected long maxMapSize;
	protected long mapThreshold;
	protected MappedByteBuffer mappedBuffer;
	protected long windowStart;

	public MappedFileSource() {
		// Integer.MAX_VALUE is the default window cap because FileChannel.map accepts no region
		// larger than that.
		this(Integer.MAX_VALUE, DEFAULT_THRESHOLD);
	}

	public MappedFileSource(long thresh) {
		this(Integer.MAX_VALUE, thresh);
	}

	/**
	 * @param max
	 *            Maximum size of the mapped window.
	 * @param thresh
	 *            Minimum file length for the file to be mapped.
	 */
	public MappedFileSource(long max, long thresh) {
		maxMapSize = max;
		mapThreshold = thresh;
	}

	/**
	 * Overriding base class so we can map the given file. Be sure to close the
	 * file when done.
	 * 
	 * @param f
	 * @throws IOException
	 */
	public void openFile(File f) throws IOException {
		// open the file using base class.
		super.openFile(f);

		// Cleared before the size check so that a small file never reads from the buffer of a
		// previously opened file.
		mappedBuffer = null;

		// now attempt to map it.
		if (f != null && f.length() >= mapThreshold) {
			// The first window starts at offset 0 and covers at most maxMapSize bytes.
			mappedBuffer = randomAccessFile.getChannel().map(
					FileChannel.MapMode.READ_ONLY, 0,
					Math.min(maxMapSize, f.length()));
			windowStart = 0;
		}
	}

	/**
	 * Overriding base class so we can map the given file. Be sure to close the
	 * file when done.
	 * 
	 * @param path
	 * @throws IOException
	 */
	public void openPath(String path) throws IOException {
		// open the file using base class.
		super.openPath(path);

		mappedBuffer = null;

		// now attempt to map it.
		if (randomAccessFile != null
				&& randomAccessFile.length() >= mapThreshold) {
			mappedBuffer = randomAccessFile.getChannel().map(
					FileChannel.MapMode.READ_ONLY, 0,
					Math.min(maxMapSize, randomAccessFile.length()));
			windowStart = 0;
		}
	}

	public void dispatch(DeltaOp op) throws IOException, PatchException {
		if (mappedBuffer == null)
			// use no mapped access.
			super.dispatch(op);
		else {
			long offset;
			byte[] sdata = null;

			// had a mapped buffer, so we can access the
			// data directly.
			DataChunk chunk = null;
			// Literal ops carry their own bytes, so they need no read from the mapped window.
			if (op instanceof LiteralOp)
				chunk = new DataChunk(((LiteralOp) op).getData(), op
						.getNewOffset());
			else {
				offset = ((CopyOp) op).getOldOffset();
				// The window is moved when the copied range starts before it or ends past it.
				if (offset < windowStart || offset + op.getLength() > windowStart
						+ mappedBuffer.capacity())
					// outside current window, so shift it.
					mapWindow(offset);

				// get the data from mapped buffer.
				sdata = new byte[op.getLength()];
				// The buffer position is an int, which holds because a window never exceeds
				// maxMapSize.
				mappedBuffer.position((int) (offset - windowStart));
				mappedBuffer.get(sdata);
				chunk = new DataChunk(sdata, op.getNewOffset());
			}

			// dispatch to listeners.
			DeltaListener l;
			// Every listener receives the same chunk instance.
			for (Iterator i = listeners.iterator(); i.hasNext();) {
				l = (DeltaListener) i.next();
				l.handleChunk(chunk);
			}

		}
	}

	/**
	 * Map a window an an arbitrary place in the file.
	 * 
	 * @param offset
	 * @throws IOException
	 */
	private void mapWindow(long offset) throws IOException {
		// The window is twice the bytes left after offset, capped at maxMapSize. Example: file
		// 1000, offset 900 gives size 200 and start 800, so the window ends exactly at end of
		// file.
		long windowSize = Math.min(maxMapSize, 2 * (randomAccessFile.length() - offset));
		// keep offset in middle of window if possible.
		windowStart = offset - windowSize / 2;
		if (windowStart < 0)
			windowStart = 0;

		mappedBuffer = randomAccessFile.getChannel().map(
				FileChannel.MapMode.READ_ONLY, windowStart, windowSize);
	}
}
