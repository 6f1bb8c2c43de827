/*
 * Static helpers pass files and streams to a coder object of type org.A.A.D. createSignatures
 * turns a file into a signature file. createDeltas reads a signature file back as a List through
 * readSignatures and, together with a newer file, writes a delta file. The rebuild methods combine
 * an older file with a delta file into a rebuilt file. A static block size is used by every call
 * that does not pass one, and any overload that does pass one overwrites it. Compressed deltas
 * come in two formats that must be paired: gzip from createDeltas(..., zip) is read by
 * rebuildFile(..., zip) and rebuildFileCancellable, and zlib deflate from the level overloads is
 * read by applyDeltas. The background and cancellable variants run the coder on a worker thread
 * and poll a Cancellable every 100 ms.
 */
package unlimited.util;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import unlimited.fc.client.api.Cancellable;

//////////////////////////////////////////////////////////////////////////////////////////////////
public class Rsync{
    //------------------------------------------------------------//
    private static int blockSize = 0;
    //------------------------------------------------------------//
    //////////////////////////////////
    public static void setBlockSize(int s){
        // Writes the shared static field, so it changes the block size for every later call in any
        // thread that does not pass one; until the first call the field is 0.
        blockSize = s;
    }
    //////////////////////////////////
    //////////////////////////////////
    public static void createSignatures(File f, File signatureFile) throws NoSuchAlgorithmException, IOException {
        // Each call builds a new provider instance; Security.addProvider leaves the provider list
        // unchanged and returns -1 if a provider with the same name is already installed.
        Security.addProvider(new org.A.A.C());
        org.A.A.D deltaCoder = new org.A.A.D();
        // Reads the static field, so call setBlockSize or use an overload with a block size before
        // relying on this one.
        deltaCoder.A(blockSize); // block size

        //------------------------------------------------------------------------------------------------//
        FileOutputStream out = new FileOutputStream(signatureFile);
        FileInputStream in = new FileInputStream(f);
        deltaCoder.A(in, out); // write signatures of the input to the output
        //------------------------------------------------------------------------------------------------//
        out.close();
        in.close();
    }
    //////////////////////////////////
    //////////////////////////////////
    public static void createSignatures(File f, File signatureFile, int blockSize)
    throws NoSuchAlgorithmException, IOException {
        // Overwrites the shared block size before delegating, so later calls without a block size
        // reuse this value.
        setBlockSize(blockSize);
        createSignatures(f, signatureFile);
    }
    //////////////////////////////////
    //////////////////////////////////
    public static void createSignatures(File f, File output, int blockSize, boolean zip)
    throws NoSuchAlgorithmException, IOException {
        createSignatures(f, output, blockSize);
    }
    //////////////////////////////////
    //////////////////////////////////
    public static int readBlockSize(File signatures) throws IOException {
        // Reads the first two big-endian ints of the signature file; a file shorter than 8 bytes
        // ends in EOFException from readInt.
        DataInputStream in = new DataInputStream(new FileInputStream(signatures));
        //------------------------------------------------------------------------------------------//
        int check = in.readInt(); // check signature
        // The first int must equal this fixed header value; any other value rejects the file and
        // shows that value in hex.
        if(check != 1920139574)
            throw new IOException("Bad signature header: 0x" + Integer.toHexString(check));
        int res = in.readInt(); // block size
        //------------------------------------------------------------------------------------------//
        in.close();
        return res;
    }
    //////////////////////////////////
    //////////////////////////////////
    public static List readSignatures(File signatureFile) throws IOException {
        Security.addProvider(new org.A.A.C());
        org.A.A.D deltaCoder = new org.A.A.D();
        // Takes the static block size; the overloads with a block size set it first.
        deltaCoder.A(blockSize);

        FileInputStream in = new FileInputStream(signatureFile);
        // The createDeltas overloads hand this raw List back to the coder together with the newer
        // file.
        List chunkList = deltaCoder.A(in);
        in.close();
        return chunkList;
    }

    public static List readSignatures(File signatureFile, boolean zip) throws IOException {
        return readSignatures(signatureFile);
    }
    //////////////////////////////////
    //////////////////////////////////
    public static List readSignatures(File signatureFile, int blockSize) throws IOException {
        // Sets the shared block size as a side effect; every createDeltas overload reads
        // signatures through here, so each one also changes the default used by later calls.
        setBlockSize(blockSize);
        return readSignatures(signatureFile);
    }
    //////////////////////////////////
    //////////////////////////////////
    public static List readSignatures(File signatureFile, int blockSize, boolean zip) throws IOException {
        if(zip)
            return readSignatures(signatureFile, blockSize);
        else
            return readSignatures(signatureFile, blockSize);
    }
    //////////////////////////////////
    //////////////////////////////////
    public static void createDeltas(File newVersion, File signatureFile, File deltaFile) throws IOException, NoSuchAlgorithmException{
        // Passes the current static block size, so the result depends on whatever an earlier call
        // last set.
        createDeltas(newVersion, signatureFile, deltaFile, blockSize);
    }

    public static void createDeltas(File newVersion, File signatureFile, File deltaFile, boolean zip) throws IOException, NoSuchAlgorithmException{
        createDeltas(newVersion, signatureFile, deltaFile, blockSize, zip);
    }
    //////////////////////////////////
    //////////////////////////////////
    public static void createDeltas(File newVersion, File signatureFile, File deltaFile, int blockSize) throws IOException, NoSuchAlgorithmException{
        // The four-argument form always writes uncompressed deltas.
        createDeltas(newVersion, signatureFile, deltaFile, blockSize, false);
    }
    //////////////////////////////////
    //////////////////////////////////
    public static void createDeltas(File newVersion, File signatureFile, File deltaFile, int blockSize, boolean zip) throws IOException, NoSuchAlgorithmException{
        Security.addProvider(new org.A.A.C());
        org.A.A.D deltaCoder = new org.A.A.D();
        deltaCoder.A(blockSize);
        //---------------------------------------------------------//
        List chunkList = readSignatures(signatureFile, blockSize);

        //---------------------------------------------------------//
        if(deltaFile.exists())
            deltaFile.delete();

        // Any earlier delta file has just been removed; with zip, the gzip stream stacks a second
        // buffer on top of this one.
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(deltaFile));
        // With zip the deltas are written in gzip format, which only the GZIPInputStream path in
        // rebuildFileCancellable reads back.
        if(zip){
            GZIPOutputStream gzip = new GZIPOutputStream(new BufferedOutputStream(out));
            //------------------------------------------------------------------------------------------//
            deltaCoder.A(chunkList, new FileInputStream(newVersion), gzip); // write deltas against the signatures
            // Closing the gzip stream writes its trailer and closes out through the chain; without
            // it the delta file would hold an incomplete gzip stream.
            gzip.close();
        }else{
            deltaCoder.A(chunkList, new FileInputStream(newVersion), out);
        }
        //------------------------------------------------------------------------------------------//
        out.flush();
        out.close();
        // The signature file is used up: it is deleted once the delta file is written, so a second
        // delta needs new signatures.
        signatureFile.delete();
    }
    //////////////////////////////////
    //////////////////////////////////
    public static void createDeltas(File newVersion, File signatureFile, File deltaFile, int blockSize, boolean zip, int level) throws IOException, NoSuchAlgorithmException{
        // Same flow as the gzip overload, but zip selects zlib deflate at the given level (0 to 9,
        // or -1 for the default), which applyDeltas reads back with zip set.
        Security.addProvider(new org.A.A.C());
        org.A.A.D deltaCoder = new org.A.A.D();
        deltaCoder.A(blockSize);
        //----------------------------------------------------------------------------//
        List chunkList = readSignatures(signatureFile, blockSize);
        //----------------------------------------------------------------------------//
        FileOutputStream out = new FileOutputStream(deltaFile);
        if(zip){
            DeflaterOutputStream deflated = new DeflaterOutputStream(new BufferedOutputStream(out), new Deflater(level), 1024);
            //------------------------------------------------------------------------------------------//
            deltaCoder.A(chunkList, new FileInputStream(newVersion), deflated);
            // finish writes the last compressed block and the end of the deflate stream; close
            // then also closes out through the wrapping chain.
            deflated.finish();
            deflated.close();
        }else{
            deltaCoder.A(chunkList, new FileInputStream(newVersion), out);
        }
        //------------------------------------------------------------------------------------------//
        out.close();
        signatureFile.delete();
    }
    //////////////////////////////////
    //////////////////////////////////
    public static void createDeltas(File newVersion, File signatureFile, File deltaFile, int blockSize, boolean zip, int level, int strategy) throws IOException, NoSuchAlgorithmException{
        // Adds a Deflater strategy to the level overload and opens the newer file's stream here,
        // so it can be closed after the coder returns.
        Security.addProvider(new org.A.A.C());
        org.A.A.D deltaCoder = new org.A.A.D();
        deltaCoder.A(blockSize);
        //----------------------------------------------------------------------------//
        List chunkList = readSignatures(signatureFile, blockSize);
        //----------------------------------------------------------------------------//
        FileOutputStream out = new FileOutputStream(deltaFile);
        FileInputStream in = new FileInputStream(newVersion);
        if(zip){
            Deflater deflater = new Deflater(level);
            // Accepts Deflater.DEFAULT_STRATEGY, FILTERED or HUFFMAN_ONLY; setStrategy throws
            // IllegalArgumentException for any other value.
            deflater.setStrategy(strategy);

            DeflaterOutputStream deflated = new DeflaterOutputStream(new BufferedOutputStream(out), deflater, 1024);
            //------------------------------------------------------------------------------------------//
            deltaCoder.A(chunkList, in, deflated);
            deflated.finish();
            deflated.close();
        }else{
            deltaCoder.A(chunkList, in, out);
        }
        //------------------------------------------------------------------------------------------//
        in.close();
        // No signature-file deletion follows, so in this overload the caller keeps and must remove
        // the signature file.
        out.close();
    }

    //////////////////////////////////
    //////////////////////////////////
    public static void createDeltasInBackground(final File newVersion, final File signatureFile, final File deltaFile, final int blockSize, final boolean zip, final int level, final int strategy, final Cancellable cancellable) throws IOException{
        // The coder is created outside the worker so the waiting code below can reach it and call
        // A() on cancellation.
        final org.A.A.D deltaCoder = new org.A.A.D();
        // A one-element array lets the anonymous thread record its exception, because captured
        // locals must be effectively final; the caller reads it after waiting.
        final Exception[] failure = new Exception[1];

        Thread thread = new Thread( "Rsync.makeDeltas()" ){
            @Override
            public void run(){
                // Failures are logged, and thrown to the caller once the thread has ended unless
                // it was cancelled.
                try{
                    Security.addProvider(new org.A.A.C());
                    deltaCoder.A(blockSize);
                    //----------------------------------------------------------------------------//
                    List chunkList = readSignatures(signatureFile, blockSize);
                    //----------------------------------------------------------------------------//
                    FileOutputStream out = new FileOutputStream(deltaFile);
                    FileInputStream in = new FileInputStream(newVersion);
                    if(zip){
                        Deflater deflater = new Deflater(level);
                        deflater.setStrategy(strategy);

                        DeflaterOutputStream deflated = new DeflaterOutputStream(new BufferedOutputStream(out), deflater, 1024);
                        //------------------------------------------------------------------------------------------//
                        deltaCoder.A(chunkList, in, deflated);
                        deflated.finish();
                        deflated.close();
                    }else{
                        deltaCoder.A(chunkList, in, out);
                    }
                    //------------------------------------------------------------------------------------------//
                    in.close();
                    out.close();
                } catch (NoSuchAlgorithmException ex ) {
                    Logger.getLogger(Rsync.class.getName()).log( Level.SEVERE, null, ex );
                    failure[0] = ex;
                } catch(IOException ex ){
                    Logger.getLogger(Rsync.class.getName()).log( Level.SEVERE, null, ex );
                    failure[0] = ex;
                }
            }
        };

        thread.start();

        // Polls in 100 ms joins until the worker ends or cancellation is reported; an interrupt is
        // swallowed and polling goes on. cancellable must not be null here.
        while(thread.isAlive() && !cancellable.isCancelled()){
            try{
                thread.join(100);
            }catch(InterruptedException ex){}
        }

        // After the abort call the method waits only 100 ms more, so it can return while the
        // worker thread is still alive.
        if(cancellable.isCancelled()){
            deltaCoder.A(); // abort the running coder

            try{
                thread.join(100);
            }catch(InterruptedException ex){}
        }
        if(failure[0] != null && !cancellable.isCancelled()){
            throw new IOException("Deltas could not be created: " + failure[0].getMessage(), failure[0]);
        }
    }
    //////////////////////////////////
    //////////////////////////////////
    public static String rebuildFile(File oldFile, File deltaFile, boolean zip) throws IOException {
        // With a null Cancellable the worker is joined without a time limit, and createNewFile
        // false makes the result replace oldFile; with zip the delta file must be gzip, as written
        // by createDeltas(..., zip).
        return rebuildFileCancellable(oldFile, deltaFile, blockSize, zip, false, null);
    }
    //////////////////////////////////
    //////////////////////////////////
    public static String rebuildFile(File oldVersion, File deltaFile) throws IOException {
        // Uses the static block size and the uncompressed path of applyDeltas, which runs on the
        // calling thread.
        return applyDeltas(oldVersion, deltaFile, blockSize, false, 0);
    }
    //////////////////////////////////
    //////////////////////////////////
    public static String rebuildFile(File oldVersion, File deltaFile, int blockSize) throws IOException {
        return rebuildFileCancellable(oldVersion, deltaFile, blockSize, false, false, null);
    }
    //////////////////////////////////
    //////////////////////////////////
    public static String rebuildFileCancellable(final File oldFile, final File deltaFile, final int blockSize, final boolean zip, final boolean createNewFile, final Cancellable cancellable) throws IOException {
        // Rebuilds on a worker thread. With createNewFile the result goes to a fresh sibling file
        // and oldFile is kept; otherwise the result replaces oldFile. Returns the path of the file
        // meant to hold the result, even when the rebuild was cancelled; a failed one throws.
        Security.addProvider(new org.A.A.C());
        
        File temp;
        if( createNewFile ){
            // Example: if the name splits into "report" and ".txt" and report_0.txt exists, the
            // loop stops at count 1 and the output is report_1.txt.
            String parts[] = TextUtils.splitExtension( oldFile.getName() );
            String parent = oldFile.getParent();
            int count = 0;

            // Tries count 0, 1, 2 and so on, stopping at the first name not on disk.
            while( new File( parent, parts[0] + "_" + count + parts[1]).exists() ){
                count++;
            }

            temp = new File( parent, parts[0] + "_" + count + parts[1] );
        }else{
            // In replace mode the output sits beside the delta file with a .new suffix until it is
            // renamed over oldFile.
            temp = new File( deltaFile.getAbsolutePath()+".new" );

        }
        // Copied into a final local so the anonymous thread can capture it.
        final File outFile = temp;
        final org.A.A.D deltaCoder = new org.A.A.D();
        final IOException[] failure = new IOException[1]; // rethrown to the caller after the rebuild

        Thread thread = new Thread( "Rsync.rebuildFile()" ){
            @Override
            public void run(){
                try{
                    // Uses the blockSize parameter, not the static field.
                    deltaCoder.A(blockSize);
                
                    // rebuild the old file with the deltas into the output file
                    if(zip)
                        deltaCoder.A(oldFile, new GZIPInputStream(new FileInputStream(deltaFile)), outFile);
                    else
                        deltaCoder.A(oldFile, new FileInputStream(deltaFile), outFile);
                    // Cancellation is read only after the coder returns: oldFile is replaced only
                    // on a run that was not cancelled, and a cancelled run deletes the output in
                    // either mode.
                    boolean cancelled = (cancellable!=null && cancellable.isCancelled());
                    if( !createNewFile && !cancelled ){
                        // oldFile is deleted before the rename because File.renameTo may fail
                        // while the target exists; if the rename still fails, the rebuilt data is
                        // left only in outFile and the IOException is recorded below.
                        oldFile.delete();
                        if (!outFile.renameTo(oldFile))
                            throw new IOException("Could not rename " + outFile + " to " + oldFile);
                    }

                    if( cancelled ){
                        outFile.delete();
                    }

                }
                catch(FileNotFoundException e){
                    e.printStackTrace();
                    Logger.getLogger( Rsync.class.getName() ).log( Level.SEVERE, null, e );
                    failure[0] = e;
                }
                catch(IOException e){
                    e.printStackTrace();
                    Logger.getLogger( Rsync.class.getName() ).log( Level.SEVERE, null, e );
                    failure[0] = e;
                }

                // Runs after either catch, so the delta file is removed whether the rebuild
                // succeeded, failed with an IOException or was cancelled.
                deltaFile.delete();
            }
         };

        thread.start();

        // With a Cancellable the caller polls every 100 ms; without one it waits for the worker
        // with no time limit.
        if( cancellable != null ){
            while( thread.isAlive() && !cancellable.isCancelled() ){
                try{
                    thread.join(100);
                }catch(InterruptedException ex){}
            }

            // After the abort call the caller waits only 100 ms more, so it may return a path
            // while the worker thread is still alive.
            if( cancellable.isCancelled() ){
                deltaCoder.A(); // abort the running coder

                try{
                    thread.join(100);
                }catch(InterruptedException e){
                    Logger.getLogger( Rsync.class.getName() ).log( Level.SEVERE, null, e );
                }
            }
        }else{
            // An interrupt here is logged, and the method goes on without waiting further.
            try{
                thread.join();
            }catch(InterruptedException e){
                Logger.getLogger( Rsync.class.getName() ).log( Level.SEVERE, null, e );
            }
        }

        // Checked only after waiting; on a cancelled run the worker's failure is suppressed and a
        // path is returned instead.
        if( failure[0] != null && !(cancellable != null && cancellable.isCancelled()) ){
            throw failure[0];
        }
        if( createNewFile ){
            return outFile.getAbsolutePath();
        }else{
            return oldFile.getAbsolutePath();
        }
    }
    //////////////////////////////////
    //////////////////////////////////
    public static String applyDeltas(File oldVersion, File deltaFile, int blockSize, boolean zip, int buffer) throws IOException {
        // Runs on the calling thread with no cancellation; with zip the delta file is read as zlib
        // deflate data through an Inflater with a 1024-byte buffer, matching the level overloads
        // of createDeltas.
        Security.addProvider(new org.A.A.C());

        File temp = new File(deltaFile.getAbsolutePath()+".new");
        org.A.A.D deltaCoder = new org.A.A.D();
        deltaCoder.A(blockSize);

        if(zip)
            deltaCoder.A(oldVersion, new InflaterInputStream(new FileInputStream(deltaFile), new Inflater(), 1024), temp);
        else
            deltaCoder.A(oldVersion, new FileInputStream(deltaFile), temp);

        // The delta file and oldVersion are both removed before the rename because renameTo may
        // fail while the target exists; if it still fails, the rebuilt content remains only in the
        // .new file.
        deltaFile.delete();
        oldVersion.delete();

        if(!temp.renameTo(oldVersion))
            throw new IOException("Could not rename " + temp + " to " + oldVersion);

        return oldVersion.getAbsolutePath();
    }
    //////////////////////////////////
    //////////////////////////////////
    public static void main( String args[] ) throws Exception{
        // Runs one pass on fixed local paths: FileUtils.corruptPercentage is applied to file1,
        // signatures are taken from oldFile, uncompressed deltas are built from file1 against
        // them, and oldFile is rebuilt.
        boolean zip = false;
        File file1 = new File("C:/temp2/zero.txt" );
        File oldFile = new File( "c:/temp/"+file1.getName() );
        File sigFile = new File( "c:/temp/"+file1.getName()+".sig" );
        File deltaFile = new File( "c:/temp/"+file1.getName()+".deltas" );

        long then = System.currentTimeMillis();
        System.out.print( "Corrupting file... " );
        FileUtils.corruptPercentage( file1.getAbsolutePath(), .500 );
        // Elapsed milliseconds are divided by 1000 in integer arithmetic, so 1999 ms prints as 1
        // second.
        System.out.println( "done.  Took " + ((System.currentTimeMillis()-then)/1000) + " seconds" );
        then = System.currentTimeMillis();
        System.out.print( "Creating signatures... " );
        Rsync.createSignatures(oldFile, sigFile );
        System.out.println( "done.  Took " + ((System.currentTimeMillis()-then)/1000) + " seconds" );
        then = System.currentTimeMillis();
        System.out.print( "Creating deltas... " );
        // This createDeltas overload deletes sigFile when it finishes.
        Rsync.createDeltas( file1, sigFile, deltaFile, zip );
        System.out.println( "done.  Took " + ((System.currentTimeMillis()-then)/1000) + " seconds" );
        then = System.currentTimeMillis();
        System.out.print( "Applying deltas... " );
        // zip is false here, matching the uncompressed deltas; this three-argument rebuildFile
        // waits for its worker thread with no time limit.
        Rsync.rebuildFile(oldFile, deltaFile, zip );
        System.out.println( "done.  Took " + ((System.currentTimeMillis()-then)/1000) + " seconds" );
    }
}
//////////////////////////////////////////////////////////////////////////////////////////////////
