package unlimited.standin;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.function.Supplier;

import org.apache.ftpserver.command.Command;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.impl.FtpServerContext;

import unlimited.fc.codec.UDPTransmitter;
import unlimited.fc.codec.UdpReceiver;
import unlimited.ftp.ChannelReceiver;
import unlimited.ftp.FileSender;
import unlimited.ftp.TransferMonitor;
import unlimited.util.FileUtils;

/**
 * Part of the stand-in server: the data commands, moving files with the project's own movers.
 * Each replies 150 and hands the transfer to a thread, which ends it with 226, or 426 when it was
 * aborted or fell short, or 451 with the mover's error; ABOR stops it, waits for that reply, and
 * replies 226 itself.
 *
 *   MSTOR streams offset size "path"                       TCP upload into ChannelReceiver
 *   MRETR streams offset size rate "path"                  TCP download from FileSender
 *   USTOR offset size block packet session key "path"      UDP upload into UdpReceiver; 150 port
 *   URETR offset size block packet session key port rate "path"  UDP download from UDPTransmitter
 *   RBACK block                                            the client has the block; no reply
 *   ABOR
 * key is the AES key in hex, or "-" for none. The data connections are those of the last PASV.
 */
class DataCommands {
    static final String JOB = "standin.job";

    /** A data transfer running for a session */
    static class Job extends Thread {
        final FtpIoSession session;
        final TransferMonitor mover;
        final Runnable work;
        final Supplier<Boolean> complete;
        volatile boolean aborted;

        Job(FtpIoSession session, TransferMonitor mover, Runnable work, Supplier<Boolean> complete) {
            this.session = session;
            this.mover = mover;
            this.work = work;
            this.complete = complete;
            session.setAttribute(JOB, this);
        }

        public void run() {
            try {
                work.run();
            } finally {
                session.removeAttribute(JOB);
                if (aborted) {
                    TransferServer.reply(session, 426, "Transfer aborted");
                } else if (mover.isFailed()) {
                    TransferServer.reply(session, 451, String.valueOf(mover.getErrorMessage()));
                } else if (!complete.get()) {
                    TransferServer.reply(session, 426, "Transfer incomplete");
                } else {
                    TransferServer.reply(session, 226, "Transfer complete");
                }
            }
        }

        void abort() {
            aborted = true;
            mover.setStopped(true);
        }
    }

    /** RBACK block: the client got the block of the running UDP download; no reply */
    static class BlockAck implements Command {
        public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) {
            Job job = (Job) session.getAttribute(JOB);
            if (job != null && job.mover instanceof UDPTransmitter) {
                ((UDPTransmitter) job.mover).markBlockAcked(Integer.parseInt(request.getArgument().trim()));
            }
        }
    }

    static class Abort implements Command {
        public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) {
            Job job = (Job) session.getAttribute(JOB);
            if (job != null) {
                job.abort();
                try {
                    job.join();
                } catch (InterruptedException e) {
                }
            }
            TransferServer.reply(session, 226, "ABOR command successful");
        }
    }

    /** The data connections of the last PASV, or null after a 425 */
    static SocketChannel[] accept(FtpIoSession session) throws IOException {
        DataListener data = (DataListener) session.removeAttribute(TransferServer.DATA);
        if (data == null) {
            TransferServer.reply(session, 425, "Use PASV first");
            return null;
        }
        return data.accept();
    }

    /** The file to write, or null after a 550 */
    static File target(FtpIoSession session, String path) throws FtpException {
        File f = TransferServer.file(session, path);
        if (!TransferServer.writable(session, path) || !f.getParentFile().isDirectory()) {
            TransferServer.reply(session, 550, path + ": Permission denied");
            return null;
        }
        return f;
    }

    /** The file to read, or null after a 550 */
    static File source(FtpIoSession session, String path) throws FtpException {
        File f = TransferServer.file(session, path);
        if (!f.isFile()) {
            TransferServer.reply(session, 550, path + ": No such file");
            return null;
        }
        return f;
    }

    static byte[] key(String hex) {
        return hex.equals("-") ? null : FileUtils.fromHex(hex);
    }

    static class Store implements Command {
        final boolean secure;

        Store(boolean secure) {
            this.secure = secure;
        }

        public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException, FtpException {
            String[] args = TransferServer.words(request);
            int streams = Integer.parseInt(args[0]);
            long offset = Long.parseLong(args[1]);
            long size = Long.parseLong(args[2]);
            File f = target(session, args[3]);
            SocketChannel[] channels = f == null ? null : accept(session);
            if (channels == null) {
                return;
            }
            RandomAccessFile out = new RandomAccessFile(f, "rw");
            out.setLength(offset);
            out.getChannel().position(offset);
            ChannelReceiver receiver = new ChannelReceiver(out.getChannel(), channels, streams > 1 ? size : 0);
            receiver.setBlockingReads(secure);
            TransferServer.reply(session, 150, "Receiving " + args[3]);
            DataListener.handshake(channels);
            new Job(session, receiver, receiver, () -> f.length() == size).start();
        }
    }

    static class Retrieve implements Command {
        public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException, FtpException {
            String[] args = TransferServer.words(request);
            long offset = Long.parseLong(args[1]);
            long size = Long.parseLong(args[2]);
            File f = source(session, args[4]);
            SocketChannel[] channels = f == null ? null : accept(session);
            if (channels == null) {
                return;
            }
            RandomAccessFile in = new RandomAccessFile(f, "r");
            in.getChannel().position(offset);
            FileSender sender = new FileSender(in.getChannel(), channels, size - offset, Integer.parseInt(args[3]));
            TransferServer.reply(session, 150, "Sending " + args[4]);
            DataListener.handshake(channels);
            new Job(session, sender, sender, () -> sender.getBytesTransferred() >= size - offset).start();
        }
    }

    static class UdpStore implements Command {
        public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException, FtpException {
            String[] args = TransferServer.words(request);
            long offset = Long.parseLong(args[0]);
            long size = Long.parseLong(args[1]);
            File f = target(session, args[6]);
            if (f == null) {
                return;
            }
            RandomAccessFile out = new RandomAccessFile(f, "rw");
            out.setLength(offset);
            UdpReceiver receiver = new UdpReceiver(out.getChannel(), size - offset, -1, Integer.parseInt(args[2]), Integer.parseInt(args[3]));
            receiver.setSessionId(Integer.parseInt(args[4]));
            try {
                byte[] key = key(args[5]);
                if (key != null) {
                    receiver.setKey(key);
                }
                receiver.initialize("");
            } catch (Exception e) {
                TransferServer.reply(session, 425, "UDP receiver failed: " + e.getMessage());
                return;
            }
            TransferServer.reply(session, 150, String.valueOf(receiver.getPort()));
            new Job(session, receiver, receiver, () -> f.length() == size).start();
        }
    }

    static class UdpRetrieve implements Command {
        public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException, FtpException {
            String[] args = TransferServer.words(request);
            long offset = Long.parseLong(args[0]);
            long size = Long.parseLong(args[1]);
            int blockSize = Integer.parseInt(args[2]);
            File f = source(session, args[8]);
            if (f == null) {
                return;
            }
            String host = ((InetSocketAddress) session.getRemoteAddress()).getAddress().getHostAddress();
            UDPTransmitter transmitter = new UDPTransmitter(host, new RandomAccessFile(f, "r"), size - offset, offset, new int[] {-1},
                    Integer.parseInt(args[6]), blockSize, Integer.parseInt(args[3]));
            transmitter.setSessionId(Integer.parseInt(args[4]));
            try {
                byte[] key = key(args[5]);
                if (key != null) {
                    transmitter.setKey(key);
                }
            } catch (Exception e) {
                TransferServer.reply(session, 425, "UDP sender failed: " + e.getMessage());
                return;
            }
            transmitter.setBitRate(Integer.parseInt(args[7]));
            transmitter.setAckEnabled(true);
            if (!transmitter.initialize("")) {
                TransferServer.reply(session, 425, "UDP sender failed: " + transmitter.getErrorMessage());
                return;
            }
            int blocks = (int) ((size - offset + blockSize - 1) / blockSize);
            TransferServer.reply(session, 150, "Sending " + args[8]);
            new Job(session, transmitter, () -> {
                Thread sending = new Thread(transmitter, "UDP download");
                sending.start();
                int acked = 0;
                while (acked < blocks && sending.isAlive() && !transmitter.isFailed() && !transmitter.isStopped()) {
                    if (transmitter.isBlockAcked(acked)) {
                        acked++;
                    } else {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                transmitter.setFinished(true);
                try {
                    sending.join(10000);
                } catch (InterruptedException e) {
                }
            }, () -> {
                for (int block = 0; block < blocks; block++) {
                    if (!transmitter.isBlockAcked(block)) {
                        return false;
                    }
                }
                return true;
            }).start();
        }
    }
}
