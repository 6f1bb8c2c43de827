/*
 * A signature is a header of magic, block length and strong-sum length, followed by one record per
 * block: a four-byte rolling sum and the first eight bytes of the block's MD4. Delta writing
 * groups the signature's blocks by rolling sum and slides a window over the new data one byte at a
 * time. It works out the strong sum only when the rolling sum matches, and writes a copy on a
 * match or keeps the byte as pending literal data. The rebuild passes literal and copy ops through
 * a MappedFileSource whose listener writes chunks strictly in output order. Every call on one
 * coder shares the abort flag, and nothing shown clears it.
 */
package org.A.A;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.cynorix.CopyOp;
import org.cynorix.DataChunk;
import org.cynorix.DeltaIOException;
import org.cynorix.DeltaListener;
import org.cynorix.LiteralOp;
import org.cynorix.MappedFileSource;
import org.cynorix.PatchException;

/**
 * Stand-in for the delta-coding library the code names, which can't be had (with C): the delta
 * coder, written from its callers. It writes and reads signatures, writes deltas against them
 * and rebuilds a file from its old version and a delta. Signatures and deltas are in librsync's
 * formats (MD4 signature, magic 0x72730136, rollsum weak sums; delta, magic 0x72730236), so
 * rdiff reads them and the other way round. The MD4 digest comes from the provider {@link C}.
 */
public class D {
    static final int SIGNATURE_MAGIC = 0x72730136;
    static final int DELTA_MAGIC = 0x72730236;
    static final int DEFAULT_BLOCK_SIZE = 2048;
    static final int STRONG_SUM_LENGTH = 8;
    static final int CHAR_OFFSET = 31;
    /** Ops are split so that no single chunk of new data is larger than this */
    static final int MAX_CHUNK = 1 << 20;

    private int blockSize;
    private volatile boolean aborted;

    /** The blocks of a signature, with the block and strong sum lengths they were made with */
    static class Signature extends ArrayList<Block> {
        private static final long serialVersionUID = 1L;
        final int blockLength;
        final int strongLength;

        Signature(int blockLength, int strongLength) {
            this.blockLength = blockLength;
            this.strongLength = strongLength;
        }
    }

    static class Block {
        final int index;
        final int weak;
        final byte[] strong;

        Block(int index, int weak, byte[] strong) {
            this.index = index;
            this.weak = weak;
            this.strong = strong;
        }
    }

    /** Rolling checksum of a window, as librsync's rollsum computes it */
    static class RollingSum {
        int count, s1, s2;

        RollingSum(byte[] data, int from, int length) {
            for (int i = from; i < from + length; i++) {
                s1 += data[i] & 0xff;
                s2 += s1;
            }
            count = length;
            s1 += length * CHAR_OFFSET;
            s2 += (int) ((long) length * (length + 1) / 2 * CHAR_OFFSET);
        }

        void rotate(int out, int in) {
            s1 += in - out;
            s2 += s1 - count * (out + CHAR_OFFSET);
        }

        void rollOut(int out) {
            s1 -= out + CHAR_OFFSET;
            s2 -= count * (out + CHAR_OFFSET);
            count--;
        }

        int digest() {
            return (s2 << 16) | (s1 & 0xffff);
        }
    }

    /**
     * Block size of the signatures made next; 0 or less takes the default.
     */
    public void A(int blockSize) {
        this.blockSize = blockSize;
    }

    /**
     * Aborts the call running on this coder, now or later: it ends with an IOException.
     */
    public void A() {
        aborted = true;
    }

    private void checkAborted() throws IOException {
        if (aborted)
            throw new DeltaIOException("Aborted");
    }

    /**
     * Writes the signatures of the input to the output.
     */
    public void A(InputStream in, OutputStream out) throws IOException, NoSuchAlgorithmException {
        int length = blockSize > 0 ? blockSize : DEFAULT_BLOCK_SIZE;
        MessageDigest md4 = MessageDigest.getInstance("MD4");
        DataOutputStream sig = new DataOutputStream(new BufferedOutputStream(out, 65536));
        sig.writeInt(SIGNATURE_MAGIC);
        sig.writeInt(length);
        sig.writeInt(STRONG_SUM_LENGTH);
        byte[] block = new byte[length];
        int n;
        while ((n = readBlock(in, block)) > 0) {
            checkAborted();
            sig.writeInt(new RollingSum(block, 0, n).digest());
            md4.update(block, 0, n);
            sig.write(md4.digest(), 0, STRONG_SUM_LENGTH);
        }
        sig.flush();
        in.close();
    }

    /**
     * Reads signatures back; the block size is the one the signature carries.
     */
    public List A(InputStream in) throws IOException {
        DataInputStream sig = new DataInputStream(new BufferedInputStream(in, 65536));
        int magic = sig.readInt();
        if (magic != SIGNATURE_MAGIC)
            throw new DeltaIOException("Bad signature header: 0x" + Integer.toHexString(magic));
        Signature blocks = new Signature(sig.readInt(), sig.readInt());
        if (blocks.blockLength <= 0 || blocks.strongLength <= 0 || blocks.strongLength > 16)
            throw new DeltaIOException("Bad signature header");
        byte[] record = new byte[4 + blocks.strongLength];
        int n;
        while ((n = readBlock(sig, record)) == record.length) {
            int weak = ((record[0] & 0xff) << 24) | ((record[1] & 0xff) << 16) | ((record[2] & 0xff) << 8) | (record[3] & 0xff);
            blocks.add(new Block(blocks.size(), weak, Arrays.copyOfRange(record, 4, record.length)));
        }
        if (n != 0)
            throw new DeltaIOException("Truncated signature");
        in.close();
        return blocks;
    }

    /**
     * Writes the deltas of the new data against the signatures. The output is flushed, not closed.
     */
    public void A(List signatures, InputStream in, OutputStream out) throws IOException, NoSuchAlgorithmException {
        Signature sig = (Signature) signatures;
        int length = sig.blockLength;
        MessageDigest md4 = MessageDigest.getInstance("MD4");
        HashMap<Integer, List<Block>> table = new HashMap<Integer, List<Block>>();
        for (Block b : sig)
            table.computeIfAbsent(b.weak, k -> new ArrayList<Block>()).add(b);

        DeltaWriter delta = new DeltaWriter(out);
        byte[] buf = new byte[Math.max(4 * length, 1 << 18)];
        int start = 0, end = 0, literalStart = 0;
        boolean eof = false;
        RollingSum sum = null;
        while (true) {
            checkAborted();
            if (!eof && end - start <= length) {
                // keep the window and the byte after it in the buffer
                delta.literal(buf, literalStart, start - literalStart);
                System.arraycopy(buf, start, buf, 0, end - start);
                end -= start;
                start = literalStart = 0;
                int n;
                while (end < buf.length && (n = in.read(buf, end, buf.length - end)) != -1)
                    end += n;
                eof = end < buf.length;
                continue;
            }
            if (sum == null)
                sum = new RollingSum(buf, start, Math.min(length, end - start));
            if (sum.count == 0)
                break;
            Block match = find(table.get(sum.digest()), md4, buf, start, sum.count, sig.strongLength);
            if (match != null) {
                delta.literal(buf, literalStart, start - literalStart);
                delta.copy((long) match.index * length, sum.count);
                start += sum.count;
                literalStart = start;
                sum = null;
                continue;
            }
            int outByte = buf[start] & 0xff;
            if (start + sum.count < end)
                sum.rotate(outByte, buf[start + sum.count] & 0xff);
            else
                sum.rollOut(outByte);
            start++;
        }
        delta.literal(buf, literalStart, start - literalStart);
        delta.end();
        in.close();
    }

    private static Block find(List<Block> candidates, MessageDigest md4, byte[] data, int from, int length, int strongLength) {
        if (candidates == null)
            return null;
        md4.update(data, from, length);
        byte[] strong = Arrays.copyOf(md4.digest(), strongLength);
        for (Block b : candidates)
            if (Arrays.equals(b.strong, strong))
                return b;
        return null;
    }

    /** Writes delta commands, joining adjacent copies */
    static class DeltaWriter {
        final DataOutputStream out;
        long copyOffset, copyLength;

        DeltaWriter(OutputStream out) throws IOException {
            this.out = new DataOutputStream(new BufferedOutputStream(out, 65536));
            this.out.writeInt(DELTA_MAGIC);
        }

        void copy(long offset, long length) throws IOException {
            if (copyLength > 0 && copyOffset + copyLength == offset) {
                copyLength += length;
                return;
            }
            flushCopy();
            copyOffset = offset;
            copyLength = length;
        }

        void flushCopy() throws IOException {
            if (copyLength == 0)
                return;
            int offsetWidth = width(copyOffset), lengthWidth = width(copyLength);
            out.writeByte(0x45 + 4 * code(offsetWidth) + code(lengthWidth));
            writeNumber(copyOffset, offsetWidth);
            writeNumber(copyLength, lengthWidth);
            copyLength = 0;
        }

        void literal(byte[] data, int from, int length) throws IOException {
            if (length == 0)
                return;
            flushCopy();
            if (length <= 64) {
                out.writeByte(length);
            } else {
                int lengthWidth = width(length);
                out.writeByte(0x41 + code(lengthWidth));
                writeNumber(length, lengthWidth);
            }
            out.write(data, from, length);
        }

        void end() throws IOException {
            flushCopy();
            out.writeByte(0);
            out.flush();
        }

        void writeNumber(long value, int width) throws IOException {
            for (int i = width - 1; i >= 0; i--)
                out.writeByte((int) (value >>> (8 * i)));
        }

        static int width(long value) {
            return value < (1L << 8) ? 1 : value < (1L << 16) ? 2 : value < (1L << 32) ? 4 : 8;
        }

        static int code(int width) {
            return width == 1 ? 0 : width == 2 ? 1 : width == 4 ? 2 : 3;
        }
    }

    /**
     * Rebuilds the old file and the deltas into the new file, closing both streams before it
     * returns; a failed rebuild leaves no new file.
     */
    public void A(File oldFile, InputStream deltas, File newFile) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(deltas, 65536));
        MappedFileSource source = new MappedFileSource();
        final OutputStream out = new BufferedOutputStream(new FileOutputStream(newFile), 65536);
        final long[] written = new long[1];
        boolean done = false;
        try {
            source.openFile(oldFile);
            long oldLength = oldFile.length();
            source.addListener(new DeltaListener() {
                public void handleChunk(DataChunk chunk) throws IOException, PatchException {
                    if (chunk.getOffset() != written[0])
                        throw new PatchException();
                    out.write(chunk.getData());
                    written[0] += chunk.getData().length;
                }
            });
            int magic = in.readInt();
            if (magic != DELTA_MAGIC)
                throw new DeltaIOException("Bad delta header: 0x" + Integer.toHexString(magic));
            int command;
            while ((command = in.readUnsignedByte()) != 0) {
                checkAborted();
                if (command <= 0x44) {
                    long length = command <= 0x40 ? command : readNumber(in, 1 << (command - 0x41));
                    while (length > 0) {
                        byte[] data = new byte[(int) Math.min(length, MAX_CHUNK)];
                        in.readFully(data);
                        source.dispatch(new LiteralOp(written[0], data));
                        length -= data.length;
                    }
                } else if (command <= 0x54) {
                    long offset = readNumber(in, 1 << ((command - 0x45) / 4));
                    long length = readNumber(in, 1 << ((command - 0x45) % 4));
                    if (offset < 0 || length < 0 || offset + length > oldLength)
                        throw new DeltaIOException("Copy outside the old file at " + offset);
                    while (length > 0) {
                        int n = (int) Math.min(length, MAX_CHUNK);
                        source.dispatch(new CopyOp(offset, written[0], n));
                        offset += n;
                        length -= n;
                    }
                } else {
                    throw new DeltaIOException("Bad delta command: 0x" + Integer.toHexString(command));
                }
            }
            done = true;
        } catch (PatchException e) {
            throw new DeltaIOException("Delta out of order");
        } finally {
            source.close();
            in.close();
            out.close();
            if (!done)
                newFile.delete();
        }
    }

    private static long readNumber(DataInputStream in, int width) throws IOException {
        long value = 0;
        for (int i = 0; i < width; i++)
            value = (value << 8) | in.readUnsignedByte();
        return value;
    }

    /** Reads until the array is full or the stream ends; returns the count read */
    private static int readBlock(InputStream in, byte[] block) throws IOException {
        int n = 0, r;
        while (n < block.length && (r = in.read(block, n, block.length - n)) != -1)
            n += r;
        return n;
    }
}
