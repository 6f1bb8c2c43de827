/*
 * Keeps one 16-byte checksum per block of data and can combine them into one overall digest. Each
 * block's checksum comes from running BufferDigest over the start of a ByteBuffer. matchesBlock
 * later recomputes a block the same way and compares it with the stored one. computeDigest feeds
 * every stored block checksum, in index order, into a single MD5 digest.
 */
package unlimited.util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BlockChecksum {
    byte[][] blocks = null;

    public BlockChecksum(int numberofblocks)
    {
        blocks = new byte [numberofblocks][16];
    }

    public void setBlock(byte[] block, int index)
    {
        // Stores the caller's array itself, not a copy, so the caller's later changes to it show
        // up here.
        blocks[index] = block;
    }

    public String getBlockHex(int index)
    {
       return FileUtils.toHex(blocks[index]);
    }

    public byte[] getBlock(int index)
    {
        return blocks[index];
    }

    public void setBlockFromBuffer(ByteBuffer sourcebuffer, int howmuch, int index)
    {
        BufferDigest bd = new BufferDigest();
        // clear sets position to 0 and limit to capacity, so the digest always covers bytes 0 to
        // howmuch-1, whatever the earlier position; a howmuch above capacity throws
        // IllegalArgumentException.
        sourcebuffer.clear();
        sourcebuffer.limit(howmuch);
        setBlock(bd.compute(sourcebuffer), index);
    }

    public boolean matchesBlock(ByteBuffer sourcebuffer, int howmuch, int index)
    {
        BufferDigest bd = new BufferDigest();
        sourcebuffer.clear();
        sourcebuffer.limit(howmuch);

        String curbuffchecksum = FileUtils.toHex(bd.compute(sourcebuffer));
        String comparehex = FileUtils.toHex(getBlock(index));

        return curbuffchecksum.equals(comparehex);
    }

    public byte[] computeDigest()
    {

        MessageDigest digest = null;

        try {
            digest= MessageDigest.getInstance("MD5");
            for (int chkcount=0; chkcount<blocks.length;chkcount++)
            {
                digest.update(blocks[chkcount]);
            }
            return digest.digest();
        } catch (NoSuchAlgorithmException ex) {
        }

        return null;
    }

    public String getDigestHex()
    {
        return FileUtils.toHex(computeDigest());
    }

    public String toString()
    {
        String result = "";
        for (int c=0; c<blocks.length;c++)
            result += FileUtils.toHex(blocks[c]) + "\n";

        return result;
    }

}
