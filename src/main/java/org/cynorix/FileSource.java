/*
 * Turns delta ops into new-file bytes. A LiteralOp supplies its own data, and any other op is read
 * from the old file at its old offset. The resulting chunk goes to each registered listener in
 * turn. openFile or openPath must run before dispatch reads from the old file.
 */
package org.cynorix;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The old file of a patch: resolves each DeltaOp into a DataChunk of new-file content and hands
 * it to the listeners. Be sure to close the file when done.
 */
public class FileSource {
    protected RandomAccessFile randomAccessFile;

    protected List listeners = new ArrayList();

    public void openFile(File f) throws IOException {
        randomAccessFile = new RandomAccessFile(f, "r");
    }

    public void openPath(String path) throws IOException {
        openFile(new File(path));
    }

    public void addListener(DeltaListener l) {
        listeners.add(l);
    }

    public void close() throws IOException {
        if (randomAccessFile != null)
            randomAccessFile.close();
    }

    public void dispatch(DeltaOp op) throws IOException, PatchException {
        byte[] data;
        if (op instanceof LiteralOp)
            data = ((LiteralOp) op).getData();
        else {
            data = new byte[op.getLength()];
            // Every op other than a LiteralOp must be a CopyOp, as this cast requires.
            randomAccessFile.seek(((CopyOp) op).getOldOffset());
            // readFully throws EOFException when the old file ends before getLength() bytes, so a
            // copy past its end fails instead of giving a short chunk.
            randomAccessFile.readFully(data);
        }
        DataChunk chunk = new DataChunk(data, op.getNewOffset());
        // Every listener gets the same chunk and array, so a listener that changes the array
        // changes it for the listeners after it.
        for (Iterator i = listeners.iterator(); i.hasNext();)
            ((DeltaListener) i.next()).handleChunk(chunk);
    }
}
