package org.cynorix;

/**
 * One command of a delta: a range of the new file, filled from the old file or from literal data.
 */
public interface DeltaOp {
    /**
     * Offset in the new file.
     */
    long getNewOffset();

    /**
     * Number of bytes this op writes.
     */
    int getLength();
}
