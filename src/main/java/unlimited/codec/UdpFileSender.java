/*
 * Sends a file over UDP as blocks of forward-error-corrected packets, and keeps sending each block
 * until the receiver acknowledges it. A BlockReader thread reads consecutive file blocks into a
 * small pool of FecEncoder slots. The run loop claims a loaded slot with acquireEncoder and hands
 * a BlockSenderTask to the work queue. That task streams encoded packets until an AckReceiver
 * thread marks its block done, then frees the slot for the reader. The slot flags, the per-block
 * blockDone and blockSentCount arrays and the progress counters are shared by all these threads.
 * initialize must succeed before run does anything, and with setAdaptive on, a RateController
 * steers the send rate from RTTs passed to setRtt.
 */
package unlimited.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.security.NoSuchAlgorithmException;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

import unlimited.ftp.RateLimitedDatagramChannel;
import unlimited.ftp.RateLimitedDatagramSocket;
import unlimited.ftp.TransferMonitor;
import unlimited.util.WorkQueue;
import unlimited.fc.codec.FecEncoder;
import unlimited.fc.crypto.AesCipher;

/**
 * Observable toward its own watchers, who are notified on progress and at the end. It is also the
 * Observer of its BlockSenderTasks, and update wakes the run loop.
 */
public class UdpFileSender extends Observable implements Runnable, Observer, TransferMonitor  {
  final static int PHASE_INIT = 0;
  final static int PHASE_READY = 1;
  final static int PHASE_RUNNING = 2;
  final static int PHASE_DONE = 3;
  final static int DEFAULT_BUFFER_SIZE = 1024;
  final static int DEFAULT_WINDOW = 4;
  boolean debug = false;
  private int rate = 0;
  private int maxRate = 0;
  private int failCount = 0;
  private String host;
  private InetAddress address = null;
  private SocketAddress remoteAddress = null;
  private java.io.RandomAccessFile file;
  int priority = 1;
  private int port;
  /**
   * Progress in whole blocks. Each finishing BlockSenderTask advances it, and the progress getters
   * read it from other threads.
   */
  private volatile long ackedBytes=0;
  private int blockSize = 10240;
  private int payloadSize = DEFAULT_BUFFER_SIZE;
  private int headerSize = 4;
  private int redundancy = 6;
  private long fileSize = 0;
  /**
   * Indexed by block number and sized blockCount in initialize. AckReceiver sets an entry, and the
   * sender task for that block polls it to stop.
   */
  boolean[] blockDone = null;
  /**
   * Indexed by encoder slot. A task sets its entry while it sleeps between passes, and hasIdleSlot
   * reads the entries.
   */
  boolean[] blockPaused = null;
  /**
   * Packets sent so far for each block. It drives the almost-done and pause thresholds and the
   * in-flight estimate.
   */
  long[] blockSentCount = null;
  float[] blockWeights = null;
  int[] blockCounts = null;
  StatsCollector statsCollector = null;
  RateLimitedDatagramChannel channel = null;
  RateLimitedDatagramSocket socket = null;
  boolean initialized = false;
  private boolean finished;
  private int localPort = -1;
  private boolean error;
  private String errorMessage;
  private boolean cancelled;
  private volatile long packetsSent = 0;
  int activeSenders = 0;
  FecEncoder[] encoders = null;
  /**
   * Indexed by encoder slot. acquireEncoder sets an entry on the run thread, releaseEncoder clears
   * it on a task thread, and the reader skips active slots.
   */
  volatile boolean[] blockActive = null;
  int encoderCount = 2;
  long startTime = 0;
  long fileOffset = 0;
  int blockCount;
  ByteArrayOutputStream compressedBuffer = new ByteArrayOutputStream();
  DeflaterOutputStream deflater = new DeflaterOutputStream(compressedBuffer);
  private int pauseMillis;
  AesCipher encryptor = null;
  /**
   * Cleared by the reader once nextBlock reaches blockCount, which stops the reader loop and makes
   * hasIdleSlot return false.
   */
  boolean moreBlocks = true;
  RateController rateController = null;
  private int rtt;
  private boolean adaptive;
  /**
   * Refreshed by every accepted ACK. isStalled measures the silence since this time.
   */
  private long lastAckTime = 0;
  private boolean timedOut;
  private String status;
  private int sessionId;
  long lastRateTime = 0;
  /**
   * Frame bytes sent since the last getCurrentRate call, which resets it.
   */
  volatile long bytesSinceCheck = 0;
  AckReceiver ackReceiver = null;
  BlockReader blockReader = null;
  WorkQueue executor = null;
  /**
   * Next file block to load. Only the reader thread advances it.
   */
  int nextBlock = 0;
  int maxMeasuredRate = 0;

  /**
   * The file is read from offset 0, in 10240-byte blocks with 1024-byte payloads, unless another
   * constructor sets these values.
   */
  public UdpFileSender(String host, java.io.RandomAccessFile file, long fileSize, int localPort, int port) {
    this.host = host;
    this.file = file;
    this.fileSize = fileSize;
    this.localPort = localPort;
    this.port = port;
  }

  public UdpFileSender(String host, java.io.RandomAccessFile file, long fileSize, long fileOffset, int localPort, int port) {
    this.host = host;
    this.file = file;
    this.fileSize = fileSize;
    this.fileOffset = fileOffset;
    this.localPort = localPort;
    this.port = port;
  }

  /**
   * Same as the first constructor, but with a chosen block size and packet payload size. These
   * sizes must be set before initialize, which sizes the block arrays and encoders from them.
   */
  public UdpFileSender(String host, java.io.RandomAccessFile file, long fileSize, int localPort, int port, int blockSize, int packetSize) {
    this.host = host;
    this.file = file;
    this.fileSize = fileSize;
    this.localPort = localPort;
    this.port = port;
    this.blockSize = blockSize;
    this.payloadSize = packetSize;
  }

  public UdpFileSender(String host, java.io.RandomAccessFile file, long fileSize, long fileOffset, int localPort, int port, int blockSize, int packetSize) {
    this.host = host;
    this.file = file;
    this.fileSize = fileSize;
    this.fileOffset = fileOffset;
    this.localPort = localPort;
    this.port = port;
    this.blockSize = blockSize;
    this.payloadSize = packetSize;
  }

  /**
   * Synchronized because sender tasks on work-queue threads change this count, while run reads it
   * to decide whether to close the file.
   */
  private synchronized void incrementActive() {
    activeSenders++;
  }

  private synchronized void decrementActive() {
    activeSenders--;
  }

  public synchronized int getActiveSenders() {
    return activeSenders;
  }

  /**
   * Resolves the host, opens the ACK channel and the send socket, and sizes the block and encoder
   * arrays. On any failure it sets error and the message, then returns false with initialized left
   * false, so run does nothing.
   */
  public boolean initialize(String resource) {
    try {
      address = InetAddress.getByName(host);
    } catch (UnknownHostException e) {
      error = true;
      errorMessage = e.getMessage();
      e.printStackTrace();
      return false;

    }
    try {
      channel = new RateLimitedDatagramChannel(DatagramChannel.open(), rate);
      channel.setBlocking(true);
      // -1 asks for a free port: binding to port 0 lets the system choose one, which is then read
      // back.
      if (localPort == -1) {
        channel.socket().bind(new InetSocketAddress(0));
        localPort = channel.socket().getLocalPort();
      } else {
        channel.socket().bind(new InetSocketAddress(localPort));
      }
      remoteAddress = new InetSocketAddress(host, port);
      socket = new RateLimitedDatagramSocket(rate);
      socket.setSendBufferSize(8192000);
      // localPort ends up as the send socket's port, not the ACK channel's.
      localPort = socket.getLocalPort();
    } catch (IOException e) {
      error = true;
      errorMessage = e.getMessage();
      e.printStackTrace();
      return false;
    }
    // Rounds up so a partial last block gets its own number: fileSize 25000 with 10240-byte blocks
    // gives 2 whole blocks plus a 4520-byte remainder, so blockCount is 3.
    blockCount = (int) (fileSize / blockSize);
    if (fileSize % blockSize != 0) {
      blockCount++;
    }

    encoders = new FecEncoder[encoderCount];
    blockPaused = new boolean[encoderCount];
    blockActive = new boolean[encoderCount];

    for (int i = 0; i < encoders.length; i++) {
      try {
        encoders[i] = new FecEncoder(blockSize, payloadSize, redundancy);
      } catch (FecException ex) {
        ex.printStackTrace();
      }

    }
    blockDone = new boolean[blockCount];
    blockSentCount = new long[blockCount];
    initialized = true;
    return initialized;
  }

  public void setKey(byte[] key) throws NoSuchAlgorithmException {
    encryptor = new AesCipher(key, 0);
  }

  /**
   * Reads one block at its file position straight into the encoder's source buffer through the
   * file channel. Returns the byte count, or -1 after setting error when the read throws.
   */
  private int readFromFile(ByteBuffer targetBuffer, int blockNumber) {
    int size = 0;
    int count = 0;
    // The long cast keeps the product from overflowing int: block 300000 times 10240 is about 3.07
    // billion, above the int range.
    long filePosition = (blockNumber * (long) blockSize) + fileOffset;
    ByteBuffer buffer = ByteBuffer.allocate(2 * 2048);
    long remaining = blockSize;
    try {
      count =
          file.getChannel().read(targetBuffer, filePosition);
    } catch (IOException e) {
      error = true;
      errorMessage = e.getMessage();
      count = -1;
    }
    return count;
  }

  /**
   * Refreshing lastAckTime here keeps isStalled from timing out while ACKs keep arriving.
   */
  public void markBlockDone(int block) {
    blockDone[block] = true;
    lastAckTime = System.currentTimeMillis();
  }

  /**
   * Hands out the first encoder that holds a loaded block and is not already sending, and marks it
   * active. Returns -2 when none is available and some encoder holds no loaded block, else -1.
   */
  public int acquireEncoder() {
    int index = -1;
    for (int i = 0; i < blockActive.length; i++) {
      if (!blockActive[i] && encoders[i].isLoaded()) {
        index = i;
        blockActive[i] = true;
        return index;
      } else if(!encoders[i].isLoaded()){
          index = -2;
      }
    }
    return index;
  }

  /**
   * Loads file blocks, in order, into encoder slots that are neither active nor loaded.
   */
  private class BlockReader implements Runnable {
    boolean running = true;
    public BlockReader(){

    }

    /**
     * Lets run block until the reader finishes its first pass over the slots, or until the timeout
     * passes. The running check skips the wait once that pass is over.
     */
    public synchronized void waitFor(long wait){
      try {
        synchronized(this){
          // the first pass may already be over, and its notify gone
          if (running) {
            this.wait(wait);
          }
        }
      } catch (InterruptedException e) {
       ;
      }
    }

    /**
     * Refills free slots for as long as blocks remain. A slot is loaded only when it is both
     * inactive and unloaded, so a block in flight is never overwritten.
     */
    public void run() {
      int encoderIndex = -1;
      int read = 0;
      while (
          moreBlocks && !isFinished() && !isFailed() && !isStopped()){
        boolean loaded = false;

        for (int i = 0; i < encoders.length && moreBlocks; i++) {
          if (blockActive[i] == false) {
            // Locks the encoder while its buffer is filled and its loaded flag and block number
            // are set.
            synchronized (encoders[i]) {
              try {
                if(!encoders[i].isLoaded()){
                read = readFromFile(encoders[i].getSourceBuffer(), nextBlock);
                  if (read > 0) {
                    // Resets position to 0 after the read moved it, so the encoder sees the buffer
                    // from its start.
                    encoders[i].getSourceBuffer().clear();
                    encoders[i].setLoaded(true);
                    encoders[i].setBlockNumber(nextBlock);
                    try {
                      encoders[i].calculateStaticData();
                    } catch (FecException ex) {
                      ex.printStackTrace();
                    }
                    log("loaded block " + nextBlock + " of " + (blockCount-1) + " into encoders " + i);
                    nextBlock++;
                    // After the last block loads, this ends both the inner scan and the outer
                    // loop.
                    moreBlocks = nextBlock < blockCount;
                    loaded = true;
                  } else {
                    log("no data read");
                  }
                }
              } catch (FecException ex) {
                ex.printStackTrace();
              }
            }
            if(!running && loaded){
              Thread.yield();
            }
          }
        }
        // Only the first pass clears running and notifies, which releases the waitFor(10000) in
        // run.
        if(this.running){
          this.running = false;
          synchronized(this){
            notify();
          }
        }
        // Sleeps 20 ms between passes unless wakeUp notifies sooner, as run does after each block
        // hand-off and whenever a slot is unloaded.
        try {
          synchronized (this) {
            this.wait(20);
          }
        } catch (InterruptedException e) {
          ;
        }
          encoderIndex = -1;
      }
      log("no more blocks to be read, exiting reader thread");
    }

    public void wakeUp() {
      synchronized (this) {
        notify();
      }
    }
  }

  /**
   * Starts the reader, waits up to 10 s for its first pass, and then starts the optional rate
   * controller and the ACK receiver. It then loops handing loaded slots to sender tasks until the
   * transfer finishes, fails or is stopped.
   */
  public void run() {
    int encoderIndex = -1;
    BlockSenderTask sender = null;
    if (initialized) {
      executor = WorkQueue.getDefaultInstance();
      blockReader = new BlockReader();
      new Thread(blockReader).start();
      blockReader.waitFor(10000);
      if (adaptive) {
        rateController = new RateController(this.getRtt());
        new Thread(rateController).start();
      }

      // ACKs arrive on the bound channel, while data packets go out through the separate
      // rate-limited socket.
      ackReceiver = new AckReceiver(channel.getChannel());
      new Thread(ackReceiver).start();

      startTime = System.currentTimeMillis();
      lastAckTime = startTime;
      while (!isFinished() && !isFailed() && !isStopped()) {
        encoderIndex = acquireEncoder();
        sender = null;
        if (encoderIndex >= 0) {
          notifyProgress();
          sender = new BlockSenderTask(encoderIndex);
          sender.addObserver(this);
          executor.execute(sender);
          // Paces hand-offs. The next slot is claimed after one block delay, or sooner when the
          // task notifies that it is almost done or finished.
          sender.waitFor(computeDelay());
          blockReader.wakeUp();
        } else if(encoderIndex == -1){
          synchronized(this){
            try{
              this.wait(10);
            } catch(InterruptedException e){
              e.printStackTrace();
            }
          }
          // Only the -1 case, with every loaded slot already busy, checks for an ACK timeout. The
          // stall then sets error, which ends this loop and all the others.
          if(isStalled()){

            timedOut = true;
            this.setError(true);
            errorMessage = "Didn't receive an ACK in a reasonable amount of time.";
          }
        } else if(encoderIndex == -2){
          blockReader.wakeUp();
        }
      }

      //close the file only when no sender is still active
      log("out of while loop");
      if(adaptive && rateController != null){
        rateController.stop();
      }
      if(ackReceiver != null){
        ackReceiver.stop();
      }
      try {
        channel.close();
      } catch (IOException e) {
        e.printStackTrace();
      }

      // The file is closed here only when no sender task is still counted as active. Otherwise it
      // stays open, and closeFile is there to close it.
      if(0 == activeSenders){
        synchronized(file){
          try {
            file.close();
          } catch (IOException e) {
            ;
          }
        }
      }
      log("thread pool shutdown()");
      executor.shutdown();
      log("going to sleep");
      try {
        // Encoders are released after the work queue shutdown call. Any Throwable is caught so
        // that finished is still set.
        for (int i = 0; i < encoderCount; i++) {
          if (encoders[i] != null) {
            encoders[i].release();
          }
        }
      } catch(Throwable x){
        x.printStackTrace();
      }
      // Observers see finished set in this final notification.
      finished = true;
      notifyProgress();
      log("done running");
    }
  }

  public void closeFile() {
    synchronized(file){
      try {
        file.close();
      } catch (IOException e) {
        ;
      }
    }
  }

  private void log(String message) {
    if (debug) {
      System.out.println(message);
    }
  }

  private void notifyProgress() {
    setChanged();
    notifyObservers();
  }

  public double getLossRate() {
    return 0.0;
  }

  public int getSkipped() {
    return 0;
  }

  public int getFailCount() {
    return failCount;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public void setPriority(int priority) {
    this.priority = priority;
  }

  public int getPriority() {
    return priority;
  }

  public int getPort() {
    return port;
  }

  public int getBlockSize() {
    return blockSize;
  }

  public void setBlockSize(int blocksize) {
    this.blockSize = blocksize;
  }

  public void setRedundancy(int redundancy){
      this.redundancy = redundancy;
  }
  public boolean isFinished() {
    return finished;
  }

  public boolean isBlockDone(int blockNumber){
    synchronized(blockDone){
      return blockDone[blockNumber];
    }
  }

  public void setFinished(boolean finish) {
    // Sets the finished flag and wakes waiters, which ends every loop that checks isFinished().
    finished = finish;
    synchronized (this) {
      this.notifyAll();
    }
  }

  public int getLocalPort() {
    return localPort;
  }

  public void setLocalPort(int localPort) {
    this.localPort = localPort;
  }

  /**
   * Same formula as getRate, but over acknowledged and estimated in-flight bytes: 1,000,000 bytes
   * in 2000 ms gives 8000 / 2 = 4000.
   */
  public int getTransferRate() {
    return (int) ( (getBytesTransferred() * 8d / 1000d) / (getElapsedTime() / 1000d));
  }

  public int getRate() {
    return (int) ( (getTotalBytes() * 8d / 1000d) / (getElapsedTime() / 1000d));
  }

  public long getElapsedTime() {
    return System.currentTimeMillis() - this.startTime;
  }

  /**
   * For example, 10240 of 25000 bytes gives 40.
   */
  public int getPercentDone() {
    return (int) ((getBytesTransferred() / (double) getExpectedBytes()) * 100);
  }

  /**
   * Adds an estimate of data in flight for unacknowledged loaded blocks, so progress moves between
   * ACKs.
   */
  public long getBytesTransferred() {
    return ackedBytes + estimateBufferedBytes();
  }

  public long getExpectedBytes() {
    return fileSize;
  }

  public void setFileSize(long fileSize) {
    this.fileSize = fileSize;
  }

  /**
   * Wire estimate per packet: payload, key header and 4 more bytes, e.g. 1024 + 4 + 4 = 1032.
   */
  public long getTotalBytes() {
    return packetsSent * (payloadSize+headerSize+4); //estimate
  }

  /**
   * Counts the packets already sent for each loaded block not yet acknowledged, takes off 5%, and
   * caps the result at one block per such slot. Returns 0 once finished.
   */
  private long estimateBufferedBytes() {
    long bytesOut = 0;
    int active = 0;
    if(isFinished()){
      return 0;
    }
    for(int i=0;encoders != null && i< encoders.length;i++){
      if(encoders[i] != null){
        int blockNumber = encoders[i].getBlockNumber();
        if(blockNumber != -1 && !blockDone[blockNumber]){
          active++;
          bytesOut += blockSentCount[blockNumber] * (payloadSize+ headerSize);
        }
      }
    }
    // For example, 12 packets of 1028 bytes make 12336, less 616 gives 11720, which is capped at
    // 10240 with one active slot.
    long estimate = bytesOut  - (long)(bytesOut * 0.05);
    if(estimate > (blockSize * active)){
      estimate = (blockSize  * active);
    }
    return estimate;
  }

  /**
   * True while blocks remain to be loaded and at least one slot is not paused. A sender task only
   * pauses, or keeps sleeping, while this holds.
   */
  private synchronized boolean hasIdleSlot(){
    if(!moreBlocks){
      return false;
    }
    for(int i = blockPaused.length -1;i>= 0;i--){
      if(blockPaused[i] == false){
        return true;
      }
    }
    return false;
  }
  public boolean isFailed() {
    return error;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public boolean isStopped() {
    return cancelled;
  }

  public void setStopped(boolean stop) {
    // Sets cancelled, which every loop checks through isStopped().
    cancelled = stop;
  }

  //Delay per block at the current send rate, in milliseconds.
  private long computeDelay() {
    // A send rate of 0 or above 500000 is treated as 500000.
    int currentRate = this.getSendRate();
    if(currentRate == 0 || currentRate > 500000){
        currentRate = 500000;

    }

    double rateInBytes = currentRate/8d;
    // rateInBytes is rate / 8, and the delay is blockSize / 1000 / rateInBytes * 1000, truncated.
    // Rate 8000 gives 10.24 / 1000 * 1000 = 10 ms, while 500000 with 10240-byte blocks gives 0.16,
    // which truncates to 0.
    long nanodelay = (long)((blockSize/1000d)/rateInBytes * 1000) ;
    return nanodelay;
  }

    /**
     * True when no ACK has arrived for longer than the timeout. The first 5 s of the transfer
     * never count as a stall.
     */
    private boolean isStalled() {
    if(getElapsedTime() < 5000){
      //give time to start moving
      return false;
    }
    // The 1,800,000 ms cap bounds the timeout at 30 minutes however slow the rate is.
    if(System.currentTimeMillis() - lastAckTime >  Math.min(1800000, computeTimeout())){
      return true;
    }
    return false;
  }

  private long computeTimeout() {
    // The ack timeout is five block delays per encoder, so a 10 ms delay with 2 encoders gives 100
    // ms. Like the RTT timeout, it is never below 500 ms, as a fast rate truncates the delay to 0.
    return Math.max(500, computeDelay() * encoderCount * 5);
  }

  /**
   * Called through notifyDone by each BlockSenderTask. It wakes the run loop from its 10 ms wait.
   */
  public void update(Observable o, Object arg) {
    synchronized(this){
      this.notifyAll();
    }
  }

  public int getEncoderCount() {
    return encoderCount;
  }

  public void setEncoderCount(int encoderCount) {
    this.encoderCount = encoderCount;
  }

  /**
   * Returns kbit/s since the previous call. Each call resets the counter, so every call measures a
   * fresh interval. It also records the peak, which getPeakRate() returns.
   */
  public int getCurrentRate() {
    int rate = (int) ((bytesSinceCheck*8d/1000d)/((System.currentTimeMillis() - lastRateTime)/1000d));
    lastRateTime = System.currentTimeMillis();
    bytesSinceCheck = 0;
    if(rate > maxMeasuredRate){
      maxMeasuredRate = rate;
    }
    return rate;
  }

  public int getSendRate() {
    return rate;
  }

  /**
   * Passes the rate on to the send socket once it exists, so changes from the rate controller
   * reach the packets the sender tasks send.
   */
  public void setRate(int rate) {
    this.rate = rate;
    if(socket != null){
      socket.setRate(rate);
    }
  }

  public void setError(boolean error) {
    this.error = error;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public int getMaxRate() {
    return maxRate;
  }

  public void setMaxRate(int maxRate) {
    this.maxRate = maxRate;
  }

  public int getPause() {
    return pauseMillis;
  }

  public void setPause(int pauseMillis){
    this.pauseMillis = pauseMillis;
  }

  public int getRtt() {
    return rtt;
  }

  /**
   * Forwards the RTT to a running rate controller, which records it and wakes up.
   */
  public void setRtt(int rtt) {
    this.rtt = rtt;
    if(rateController != null){
      rateController.updateRtt(rtt);
    }
  }

  public boolean isAdaptive() {
    return adaptive;
  }

  public void setAdaptive(boolean adaptive) {
    this.adaptive = adaptive;
  }

  public boolean isTimedOut() {
    return timedOut;
  }

  public void setTimedOut(boolean timeout) {
    this.timedOut = timeout;
  }

  public String getLabel() {
    return this.status;
  }

  public void setLabel(String status) {
    this.status = status;
  }

  public int getSessionId() {
    return this.sessionId;
  }

  public void setSessionId(int sessionId) {
    this.sessionId = sessionId;
  }

  public int getPeakRate() {
    return maxMeasuredRate;
  }

  public double getRatio() {
    throw new UnsupportedOperationException("Not supported yet.");
  }


  /**
   * Reads 8-byte ACKs, each a session id and then a block number, and marks that block done.
   * Datagrams too short, with another session id or with an out-of-range block are dropped.
   */
  private class AckReceiver implements Runnable {
    DatagramChannel channel = null;
    boolean stopped = false;
    ByteBuffer bytes = null;

    public AckReceiver(DatagramChannel channel) {
      this.channel = channel;
      bytes = ByteBuffer.allocate(8);
    }

    public void run() {

      while (!stopped && !isFinished() && !isFailed() && !isStopped()) {
        try {
          // A blocking receive. Exceptions are swallowed so the loop keeps listening until one of
          // its stop conditions holds.
          channel.receive(bytes);
          bytes.flip();
          if(bytes.remaining() >= 8 && bytes.getInt() == sessionId) {
            // should have same session ID
            int block = bytes.getInt();
            if(block >= 0 && block < blockDone.length) {
              markBlockDone(block);
            }
          }
        } catch (Throwable x) {
        } finally {
          // clear in finally readies the buffer for the next datagram, even after a bad one.
          bytes.clear();
        }
      }
    }

    public void stop() {
      stopped = true;
    }
  }

  /**
   * Streams encoded packets for the block held in one encoder slot until that block is
   * acknowledged. It notifies its observer when it is close to the needed packet count and again
   * when it finishes.
   */
  private class BlockSenderTask extends Observable implements Runnable {
    int blockIndex = 0;
    boolean almostDone = false;
    boolean firstPass = false;
    boolean lastBlock = false;
    boolean running = false;
    int encoderIndex = -1;
    public boolean done = false;
    public BlockSenderTask(int encoderIndex) {
      // The block number is taken from the slot when the task is built. Marking the last block
      // turns off the early hand-off and the pauses for it.
      this.blockIndex = encoders[encoderIndex].getBlockNumber();
      this.lastBlock = blockIndex == (blockDone.length - 1);
      this.encoderIndex = encoderIndex;
    }

    /**
     * Returns the slot to the reader: unloaded, block number -1 and not active.
     */
    public synchronized void releaseEncoder(int index) {
      encoders[index].setLoaded(false);
      try {
        encoders[index].getSourceBuffer().clear();
      } catch (FecException ex) {
        ex.printStackTrace();
      }
      encoders[index].setBlockNumber(-1);
      blockActive[index] = false;
    }

    public synchronized void waitFor(long wait){
      try {
        // wait(0) would wait for good: a block delay below 1 ms waits 1 ms
        this.wait(Math.max(1, wait));
      } catch (InterruptedException ex) {
        ex.printStackTrace();
      }
    }

    public int getBlockIndex() {
      return blockIndex;
    }

    public boolean isRunning(){
      return running;
    }

    /**
     * Writes the frame header once, then for each packet writes the encoder's key and payload
     * after the mark and sends it. It loops until the block is acknowledged, or until the sender
     * is stopped or fails.
     */
    public void run() {
      log("creating sender for block " + blockIndex);
      running = true;
      byte zero = 0;
      int sessionId = getSessionId();
      int blockNumber = encoders[encoderIndex].getBlockNumber();
      int frameHeaderSize = 9;
      // 9 bytes for the type byte, session id and block number, plus the 4-byte key and the
      // payload, e.g. 9 + 1024 + 4 = 1037.
      int frameSize = frameHeaderSize + payloadSize + headerSize;
      int seqNumber = 0;
      ByteBuffer outputBuffer = null;
      DatagramPacket packet = null;
      byte[] byteframe = new byte[frameSize];
      try {
        outputBuffer = encoders[encoderIndex].getOutputBuffer();
      } catch (FecException ex) {
        error = true;
        errorMessage = ex.getMessage();
      }
      blockPaused[encoderIndex] = false;
      incrementActive();
      double almostDoneCount = 0;
      int necessary = 0;
      if (!isStopped() && !isFailed()) {
        try {
          necessary = encoders[encoderIndex].getNeededUnits();
        } catch (FecException ex) {
          error = true;
          errorMessage = ex.getMessage();
        }
        // 80% of the units the encoder needs. With 10 needed units it is 8.0, so the notify comes
        // after the 9th packet.
        almostDoneCount = (necessary * .8);
      }
      log("start sending block: " + blockIndex);
      ByteBuffer frameBuffer = ByteBuffer.wrap(byteframe);
      packet = new DatagramPacket(byteframe,
                                  byteframe.length, remoteAddress);
      // frame: type byte, session id, block number; then per packet the key and payload
      frameBuffer.put(zero);
      frameBuffer.putInt(sessionId);
      frameBuffer.putInt(blockNumber);
      // Marks where the per-packet part starts, so reset rewinds only to there and the header
      // stays in place.
      frameBuffer.mark();
      while (!isBlockDone(blockIndex) && !isStopped() && !isFailed()) {
        try {
          int payloadKey = encoders[encoderIndex].encodeGetKey();
          frameBuffer.putInt(payloadKey);
        } catch (FecException ex) {
          ex.printStackTrace();
          if(!isBlockDone(blockIndex)){
            error = true;
            errorMessage = ex.getMessage();
          }
        }
        try {
          // The payload bytes come from the encoder's output buffer. Any Throwable is only
          // printed, so the packet is still sent.
          frameBuffer.put(outputBuffer);
        } catch(Throwable t){
          t.printStackTrace();
        }
        if (encryptor != null) {
          // With a cipher set, the whole frame array is processed and the result is sent in a new
          // packet.
          byte[] ciphertext = encryptor.process(frameBuffer.array());
          try {
            socket.
                send(new DatagramPacket(ciphertext, ciphertext.length,
                                        remoteAddress));
          } catch (PortUnreachableException e){
          } catch (IOException e) {
            e.printStackTrace();
            error = true;
          } catch (Exception e) {
            e.printStackTrace();
            error = true;
          }
        } else {

          try {
            // The packet wraps byteframe, so it carries whatever the frame buffer wrote for this
            // round.
            socket.send(packet);
          } catch (PortUnreachableException e){
          } catch (IOException e) {
            System.out.println(e.getMessage());
            error = true;
          } catch (Throwable t) {
            t.printStackTrace();
            error = true;
          }
        }
        // Rewinds to the mark for the next key and payload.
        frameBuffer.reset();
        bytesSinceCheck += frameSize;
        packetsSent++;
        blockSentCount[blockIndex]++;
        // Fires once per task, and only when another slot exists to hand to. This wakes run from
        // its block delay so the next block can start before this one finishes.
        if (blockSentCount[blockIndex] > almostDoneCount
            && !almostDone && !isBlockDone(blockIndex) && !lastBlock && encoderCount > 1) {
          almostDone = true;
          log("almost done sending block: " + blockIndex);
          notifyDone();
          synchronized (this) {
            this.notify();
          }
        } else {
          // Once the needed count is sent without an ACK, the task pauses so other blocks can use
          // the link. It does so only while a slot is free for them, and never for the last block.
          if (blockSentCount[blockIndex] >= necessary &&
              !isBlockDone(blockIndex) && !isFailed() && encoderCount > 1 && !lastBlock && hasIdleSlot()) {
            blockPaused[encoderIndex] = true;
            long pause = 0;
            long delay;
            long increments;
            // firstPass becomes true after the first pause. So the first pause waits the longer of
            // RTT and block delay, and later pauses wait the shorter of the two.
            if(firstPass){
              delay = Math.min(getRtt() , computeDelay());
            } else {
              delay = Math.max(getRtt(), computeDelay());
            }
            // Sleeps in 50 ms steps so an ACK can end the pause early: a 130 ms delay gives two 50
            // ms sleeps and then 30 ms. A delay under 50 ms is slept in one go.
            increments = delay / 50;
            if(increments == 0){
              try {
                Thread.sleep(delay);
              } catch(InterruptedException e){
                ;
              }
            } else {
              log("sleeping: " + blockIndex + " for " + delay + "ms");
              for (int i = 0; !isFailed() && !blockDone[blockIndex] && i < increments && hasIdleSlot(); i++) {
                try {
                  Thread.sleep(50);
                } catch (InterruptedException e) {
                  ;
                }
              }
              if(!blockDone[blockIndex] && hasIdleSlot()){
                try{
                  Thread.sleep(delay % 50);
                } catch(InterruptedException e){
                  ;
                }
              }
            }
            // If the block is still unacknowledged, each round raises the target by 0.5% and by at
            // least 1. For 100, 100 * 1.005 truncates back to 100, so the target becomes 101.
            if (!isBlockDone(blockIndex)) {
              log("not complete: " + blockIndex);
              int tmp = necessary;
              necessary *= 1.005;
              if(necessary == tmp){
                necessary += 1;
              }
            }
          firstPass = true;
          }
        }
      }
      // Progress advances by one block, and the final block completes it. fileSize 25000
      // with 10240-byte blocks gives 10240, then 20480, then 25000.
      if(ackedBytes ==0 && blockSize == fileSize){
        ackedBytes = fileSize;
      } else if(ackedBytes != fileSize){
        if(ackedBytes + blockSize >= fileSize){
          ackedBytes = fileSize;
        } else {
          ackedBytes += blockSize;
        }
      }
      // Frees the slot before signalling, so the reader can reload it while run picks the next
      // block.
      releaseEncoder(encoderIndex);
      blockPaused[encoderIndex] = false;

      log("done sending block: " + blockIndex);
      decrementActive();
      // Setting almostDone here makes this final notify the one that marks the task finished, even
      // when the 80% notify never fired.
      almostDone = true;
      notifyDone();
      synchronized (this) {
        this.notify();
      }
      running = false;
    }

    private void pause() {
      try {
        Thread.sleep(pauseMillis);
      } catch (InterruptedException e) {
        ;
      }
    }

    private void notifyDone() {
      setChanged();
      notifyObservers();
    }
  }

  /**
   * Raises the send rate while reported RTTs stay near their low average and lowers it when RTTs
   * grow or stop arriving. The rate stays between minRate and maxRate.
   */
  private class RateController extends Observable implements Runnable{

    final int MODE_UNKNOWN = 0;
    final int MODE_FAST = 1;
    final int MODE_SLOW = 0;
    final int MODE_MEDIUM = 1;
    final int MODE_AGGRESSIVE = 2;
    final int MODE_CONSERVATIVE =3;
    /**
     * No shown code changes mode, so applyMode always picks the MODE_FAST values: step 5, maxSteps
     * 15 and divisor 12.
     */
    int mode = MODE_FAST;
    int step = 0;
    int maxSteps = 0;
    int divisor = 0;
    /**
     * Used as a flag. MODE_SLOW means slow start, which grows the speed-ups by speedups^1.5, and
     * the first slow-down in slow start switches it to MODE_FAST.
     */
    int slowStartDone = MODE_SLOW;
    int minRtt = 0;
    int spare = 0;
    int rttTimeout = 500;
    int currentRtt = 0;
    long monitorInterval = 100;
    int windowSize = 4;
    int sampleCount = 50;
    int maxSamples = 5;
    Vector samples = new Vector();
    int minRate = 28;
    boolean rttUpdated = false;
    boolean stopped = false;

    class RttSample {
      public int rtt;
      public long timestamp;

      public boolean isStale() {
        return (System.currentTimeMillis() - timestamp) > 60000;
      }
      @Override
      public String toString(){
        return "" + rtt;
      }
    }

    public RateController(int initialRtt) {
      minRtt = initialRtt;
      currentRtt = initialRtt;
      recordRtt(currentRtt);
      updateTimeout();
    }

    /**
     * step bounds the small linear adjustments, maxSteps is how many rounds pass before a large
     * proportional one, and divisor sets that large change to rate / divisor.
     */
    private void applyMode(){
      if(mode == MODE_SLOW){
        step = 3;
        maxSteps = 30;
        divisor = 12;
      } else if(mode == MODE_FAST){
        step = 5;
        maxSteps = 15;
        divisor = 12;
      } else if(mode == MODE_AGGRESSIVE){
        step = 20;
        maxSteps = 20;
        divisor = 12;
      } else if(mode == MODE_CONSERVATIVE){
        step = 2;
        maxSteps = 6;
        divisor = 8;
      }
    }

    public void stop(){
      stopped = true;
      synchronized(this){
        this.notify();
      }
    }

    /**
     * Keeps minRtt as the lowest RTT seen, and sets rttUpdated so run treats the next round as
     * having fresh data.
     */
    public void updateRtt(int rtt) {
      currentRtt = rtt;
      if(currentRtt < minRtt){
        minRtt = currentRtt;
      }
      rttUpdated = true;
      this.recordRtt(rtt);
      log("new RTT: " + rtt + " Average low: " + this.averageRtt());
      synchronized(this){
        this.notify();
      }
    }

    /**
     * Keeps at most maxSamples of the lowest recent RTTs. Negative values are ignored, and once
     * the set is full a new sample replaces the largest one only if it is smaller.
     */
    public void recordRtt(int rtt) {
      if(rtt < 0){
        return;
      }
      this.pruneSamples();
      if(samples.size() == 0){
        RttSample sample = new RttSample();
        sample.rtt = rtt;
        sample.timestamp = System.currentTimeMillis();
        samples.add(sample);
      } else if(samples.size() < maxSamples || rtt < (this.averageRtt() + rttTimeout/2)){
          RttSample sample = new RttSample();
        sample.rtt = rtt;
        sample.timestamp = System.currentTimeMillis();
        if(samples.size() < maxSamples){
          samples.add(sample);
        } else {
          RttSample tmp = (RttSample)samples.elementAt(0);
          for(int i=1;i<samples.size();i++){
            if(((RttSample)samples.elementAt(i)).rtt > tmp.rtt){
              tmp = (RttSample)samples.elementAt(i);
            }
          }
          if(tmp.rtt > sample.rtt){
            samples.remove(tmp);
            samples.add(sample);
          }
        }

      }

    }

    //drop samples older than a minute, keeping at least one
    public void pruneSamples(){
      for(int i=0;i<samples.size() && samples.size() > 1;i++){
        if(((RttSample)samples.elementAt(i)).isStale()){
          samples.remove(i--);
        }
      }
    }

    /**
     * minRtt counts as one more sample: samples 100 and 120 with minRtt 100 give 320 / 3 = 106.
     */
    public int averageRtt(){
      int total = 0;
      for(int i=0;i<samples.size();i++){
        total += ((RttSample)samples.elementAt(i)).rtt;
      }
      return (total + minRtt) / (samples.size() + 1);
    }

    /**
     * The timeout is never below 500 ms.
     */
    public void updateTimeout() {
      rttTimeout = Math.max(averageRtt(), 500);
    }

    /**
     * Each round waits 200 ms, then up to average RTT plus timeout more if no RTT has arrived. It
     * then slows down when no RTT came or the RTT rose by more than the timeout, and otherwise
     * speeds up.
     */
    public void run(){
      int speedups = 1;
      int slowdowns = 1;

      while (!stopped && !isFinished() && !isFailed() && !isStopped()) {
        applyMode();
        try {
          try{
            synchronized(this){
              this.wait(200);
            }
          } catch(InterruptedException e){
          }
          // Scales linear steps with the current rate: a rate of 5000 gives 5000 / 1544 + 1 = 4.
          int stepScale = getSendRate()/1544 + 1;
          if(!rttUpdated && !stopped){
            try {
              long timeout = averageRtt() + rttTimeout;
              if(timeout > 0){
                synchronized(this){
                  this.wait(timeout);
                }
              }
            } catch (Exception e) {
              ;
            }
          }
          if(stopped){
            break;
          }
          synchronized(this){
            // How far the latest RTT sits above the low-biased average.
            int diff = this.currentRtt - averageRtt();
            this.updateTimeout();
            // A silent round counts two toward slowdowns. So silence reaches the large rate /
            // divisor cut in about half the rounds that rising RTTs need.
            if(!rttUpdated){
              log("No new RTT");
              if(slowStartDone == MODE_SLOW && slowdowns >= 5){
                slowDown((int)Math.pow((double)speedups,1.5));
                slowStartDone = MODE_FAST;
              } else if(slowdowns >= maxSteps){
                  slowDown((getSendRate()/divisor));
                slowdowns = 1;
              } else {
                slowDown(slowdowns % step * stepScale);
                slowdowns+=2;
              }
              speedups = 1;
            }   else {
              log("numspeedups: " + speedups);
              log("numSlowdowns: " + slowdowns);
              // With speedups at 3, step 5 and stepScale 4, the linear speed-up is 3 % 5 * 4 = 12.
              // In slow start, speedups 4 instead gives 4^1.5 = 8.
              if(diff <= rttTimeout && rttUpdated){
                if(slowStartDone == MODE_SLOW){
                  speedUp((int)Math.pow((double)speedups,1.5));
                  speedups++;
                } else if(speedups >= maxSteps){
                  speedUp((getSendRate()/divisor));
                  speedups=1;
                } else {
                  speedUp(speedups % step * stepScale);
                  speedups++;
                }
                slowdowns = 1;
              } else if(diff > rttTimeout){
                if(slowStartDone == MODE_SLOW && speedups > 3){
                  slowDown((int)Math.pow((double)speedups,1.5));
                  slowStartDone = MODE_FAST;
                } else if(slowdowns >= maxSteps){
                  slowDown((getSendRate()/divisor));
                  slowdowns = 1;
                } else {
                  slowDown(slowdowns % step * stepScale);
                  slowdowns++;
                }
                speedups = 1;
              }
            }
            rttUpdated = false;
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    /**
     * Adds normAdd without going past maxRate, and does nothing for 0. A rate already at or above
     * maxRate is set to maxRate.
     */
    void speedUp(int normAdd) {
        if(normAdd == 0){
          return;
        }
        int oldRate = getSendRate();
        int newRate;
        if (oldRate < maxRate) {
          newRate = Math.min(oldRate + normAdd, maxRate);
          // Wraps past the int range on overflow come out negative, and these are clamped to
          // maxRate.
          if(newRate < 0) {
            newRate = maxRate;
          }
          log("speedup norm: new rate: " + newRate);
          if(newRate != oldRate){
            setRate(newRate);
          }

        } else {
          setRate(maxRate);
        }
     }

    /**
     * Subtracts normSubtract but never goes below minRate, which is 28, and does nothing for 0.
     */
    void slowDown(int normSubtract) {
      if(normSubtract == 0){
        return;
      }
      int oldRate = getSendRate();
      int newRate = Math.max(oldRate - normSubtract, minRate);
      log("slowdown: new rate: " + newRate);
      if(newRate != oldRate){
        setRate(newRate);
      }
    }
  }
}
