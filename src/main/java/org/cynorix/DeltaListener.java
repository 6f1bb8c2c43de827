/*
 * FileSource.dispatch calls this with each resolved chunk, once per listener, in the order the
 * listeners were added.
 */
package org.cynorix;

import java.io.IOException;

/**
 * Receives the chunks of the new file as a FileSource resolves the delta ops.
 */
public interface DeltaListener {
    void handleChunk(DataChunk chunk) throws IOException, PatchException;
}
