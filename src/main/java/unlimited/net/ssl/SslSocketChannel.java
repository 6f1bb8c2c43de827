package unlimited.net.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Set;

import javax.net.ssl.SSLSocket;

/**
 * Adapts a blocking SSLSocket to the SocketChannel API by reading and writing the socket's own
 * streams rather than selector-driven I/O.
 */
public class SslSocketChannel extends SocketChannel {

    static SslSocketChannel instance = null;
    SSLSocket               socket   = null;
    InputStream             is       = null;
    OutputStream            os       = null;

    /**
     * finishConnect
     * 
     * @return
     * @see java.nio.channels.SocketChannel#finishConnect()
     */
    @Override
    public boolean finishConnect() {
        return false;
    }

    /**
     * isConnected
     * 
     * @return
     * @see java.nio.channels.SocketChannel#isConnected()
     */
    @Override
    public boolean isConnected() {
        return socket.isConnected();
    }

    /**
     * isConnectionPending
     * 
     * @return
     * @see java.nio.channels.SocketChannel#isConnectionPending()
     */
    @Override
    public boolean isConnectionPending() {
        return false;
    }

    /**
     * socket
     * 
     * @return
     * @see java.nio.channels.SocketChannel#socket()
     */
    @Override
    public Socket socket() {
        return this.socket;
    }

    /**
     * connect
     * 
     * @param remote
     * @return
     * @see java.nio.channels.SocketChannel#connect(java.net.SocketAddress)
     */
    @Override
    public boolean connect(SocketAddress remote) {
        return false;
    }

    /**
     * wrap
     * 
     * @param socket
     * @return
     * @throws IOException
     */
    public static SslSocketChannel wrap(SSLSocket socket) throws IOException {
        // Every call replaces the shared static instance. The null provider is never used, because
        // the constructor always takes the default provider.
        instance = new SslSocketChannel((SelectorProvider) null, socket);
        return instance;
    }

    /**
     * read
     * 
     * @param dst
     * @return
     * @throws IOException
     * @see java.nio.channels.ReadableByteChannel#read(java.nio.ByteBuffer)
     */
    @Override
    public int read(ByteBuffer dst) throws IOException {
        int readCount  = 0;
        int readStart  = dst.position();
        int readLength = dst.remaining();
        // dst must be array-backed, because array() throws for direct or read-only buffers. At
        // most remaining() bytes are read, and the call blocks as the stream does.
        readCount = this.is.read(dst.array(), readStart, readLength);
        // At end of stream (-1) the position stays where it was. Otherwise it moves past the new
        // bytes: position 10 with 90 remaining and 30 bytes read gives position 40.
        if (-1 != readCount) {
            dst.position(readStart + readCount);
        }
        return readCount;
    }

    /**
     * write
     * 
     * @param dst
     * @return
     * @throws IOException
     * @see java.nio.channels.WritableByteChannel#write(java.nio.ByteBuffer)
     */
    @Override
    public int write(ByteBuffer dst) throws IOException {
        int writeLength = dst.remaining();
        // OutputStream.write sends all len bytes or throws, so the full remaining count is
        // reported as written and the position moves past it.
        this.os.write(dst.array(), dst.position(), dst.remaining());
        dst.position(dst.limit());
        return writeLength;
    }

    /**
     * read
     * 
     * @param dsts
     * @param offset
     * @param length
     * @return
     * @see java.nio.channels.ScatteringByteChannel#read(java.nio.ByteBuffer[],
     *      int, int)
     */
    @Override
    public long read(ByteBuffer[] dsts, int offset, int length) {
        return 0;
    }

    /**
     * write
     * 
     * @param srcs
     * @param offset
     * @param length
     * @return
     * @see java.nio.channels.GatheringByteChannel#write(java.nio.ByteBuffer[],
     *      int, int)
     */
    @Override
    public long write(ByteBuffer[] srcs, int offset, int length) {
        return 0;
    }

    /**
     * implCloseSelectableChannel
     * 
     * @see java.nio.channels.spi.AbstractSelectableChannel#implCloseSelectableChannel()
     */
    @Override
    protected void implCloseSelectableChannel() throws IOException {
        socket.close();
    }

    /**
     * implConfigureBlocking
     * 
     * @param block
     * @see java.nio.channels.spi.AbstractSelectableChannel#implConfigureBlocking(boolean)
     */
    @Override
    protected void implConfigureBlocking(boolean block) {}

    @Override
    public SocketChannel bind(SocketAddress local) throws IOException {
        socket.bind(local);
        return this;
    }

    @Override
    public <T> SocketChannel setOption(SocketOption<T> name, T value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T getOption(SocketOption<T> name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<SocketOption<?>> supportedOptions() {
        return Set.of();
    }

    @Override
    public SocketChannel shutdownInput() throws IOException {
        socket.shutdownInput();
        return this;
    }

    @Override
    public SocketChannel shutdownOutput() throws IOException {
        socket.shutdownOutput();
        return this;
    }

    @Override
    public SocketAddress getRemoteAddress() {
        return socket.getRemoteSocketAddress();
    }

    @Override
    public SocketAddress getLocalAddress() {
        return socket.getLocalSocketAddress();
    }

    /**
     * Initializes a new instance of this class around the given SSL socket.
     * 
     * @param provider Ignored; the default provider is used
     * @param socket The SSL socket to wrap
     */
    SslSocketChannel(SelectorProvider provider, SSLSocket socket) throws IOException {
        // The provider argument is replaced by the platform default provider.
        this(SelectorProvider.provider());
        this.socket = socket;
        // Both streams are fetched once here, so the socket must be able to supply them when the
        // channel is built. If it cannot, the IOException reaches the caller of wrap.
        this.is = socket.getInputStream();
        this.os = socket.getOutputStream();
    }

    /**
     * Initializes a new instance of this class.
     * 
     * @param provider The provider that created this channel
     */
    SslSocketChannel(SelectorProvider provider) {

        super(provider);

    }

}
