package org.cynorix;

import java.io.Serializable;

/**
 * A CopyOp represents a section of copied data from the old file.
 */
public class CopyOp implements DeltaOp, Serializable {
    /**
     * Fixed serialVersionUID keeps serialized ops readable across recompiles, as long as the field
     * layout stays the same.
     */
    private static final long serialVersionUID = 2787420454508237262L;

    protected long oldOffset;

    protected long newOffset;

    protected int length;

    /**
     * CopyOp constructor.
     * 
     * @param oOffset
     *            Offset in the old file.
     * @param nOffset
     *            Offset in the new file
     * @param length
     *            Block length
     */
    public CopyOp(long oOffset, long nOffset, int length) {
        this.oldOffset = oOffset;
        this.newOffset = nOffset;
        this.length = length;
    }

    /**
     * Offset in the new file.
     * 
     * @return Offset.
     */
    public long getNewOffset() {
        return newOffset;
    }

    /**
     * Length of the block.
     * 
     * @return Block length.
     */
    public int getLength() {
        return length;
    }

    /**
     * Offset in the old file.
     * 
     * @return Offset.
     */
    public long getOldOffset() {
        return oldOffset;
    }

    /**
     * Set the old offset.
     * 
     * @param oOffset
     */
    public void setOldOffset(long oOffset) {
        this.oldOffset = oOffset;
    }

    /**
     * Get the new offset.
     * 
     * @return Offset.
     */
    public long getNewOffsetValue() {
        // Returns the same field as getNewOffset.
        return newOffset;
    }

    /**
     * Set the new offset.
     * 
     * @param nOffset
     */
    public void setNewOffset(long nOffset) {
        this.newOffset = nOffset;
    }

    /**
     * Set the length.
     * 
     * @param length
     */
    public void setLength(int length) {
        this.length = length;
    }

    /**
     * String representation.
     * 
     * @return Command description.
     */
    public String toString() {
        return new StringBuffer().append("[ old=").append(oldOffset).append(
                " new=").append(newOffset).append(" len=").append(length)
                .append(" ]").toString();
    }

    /**
     * Equality.
     * 
     * @return True if the compared objects are equal.
     */
    public boolean equals(Object o) {
        // Two ops are equal only when old offset, new offset and length all match.
        return (oldOffset == ((CopyOp) o).oldOffset
                && newOffset == ((CopyOp) o).newOffset && length == ((CopyOp) o).length);
    }

    /**
     * Hash code
     * 
     * @return Hash code.
     */
    public int hashCode() {
        // The three values are summed and truncated to int, so equal ops hash equally. Ops with
        // fields swapped also collide: (10, 20, 5) and (20, 10, 5) both give 35.
        return (int) (oldOffset + newOffset + length);
    }
}
