package unlimited.standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Stream;

import unlimited.rsync.events.EventException;
import unlimited.rsync.events.FileEvent;

/**
 * Part of the stand-in server: watches every folder under the root and keeps the changes as
 * FileEvents until FSEVT takes them. A new folder is reported with what it already holds when
 * its watch starts, and a path is reported created once until it is deleted.
 */
class FileEvents implements Runnable {
    private final Path root;
    private final ConcurrentLinkedQueue<FileEvent> queue = new ConcurrentLinkedQueue<FileEvent>();
    private final Set<Path> created = new HashSet<Path>();
    private WatchService watcher;

    FileEvents(File root) {
        this.root = root.toPath();
    }

    void start() {
        try {
            watcher = FileSystems.getDefault().newWatchService();
            watchTree(root, false);
        } catch (IOException | EventException e) {
            throw new IllegalStateException(e);
        }
        Thread thread = new Thread(this, "FileEvents");
        thread.setDaemon(true);
        thread.start();
    }

    void stop() {
        try {
            watcher.close();
        } catch (IOException e) {
        }
    }

    /** Watches the folder and those under it; reports what they hold, when asked, as created */
    private void watchTree(Path dir, boolean report) throws IOException, EventException {
        try (Stream<Path> paths = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                if (Files.isDirectory(p)) {
                    p.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY,
                            StandardWatchEventKinds.ENTRY_DELETE);
                }
                if (report && !p.equals(dir)) {
                    add(FileEvent.CREATED, p);
                }
            }
        }
    }

    private void add(int type, Path path) throws EventException {
        if (type == FileEvent.DELETED) {
            created.removeIf(p -> p.startsWith(path));
        } else if (type == FileEvent.CREATED && !created.add(path)) {
            return;
        }
        File f = path.toFile();
        queue.add(new FileEvent(type, root.toString(), root.relativize(path).toString(), f.lastModified(), f.length()));
    }

    public void run() {
        try {
            while (true) {
                WatchKey key = watcher.take();
                for (WatchEvent<?> event : key.pollEvents()) {
                    if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                        continue;
                    }
                    Path path = ((Path) key.watchable()).resolve((Path) event.context());
                    int type = event.kind() == StandardWatchEventKinds.ENTRY_CREATE ? FileEvent.CREATED
                            : event.kind() == StandardWatchEventKinds.ENTRY_MODIFY ? FileEvent.MODIFIED : FileEvent.DELETED;
                    try {
                        add(type, path);
                        if (type == FileEvent.CREATED && Files.isDirectory(path)) {
                            watchTree(path, true);
                        }
                    } catch (Exception e) {
                        // a folder went away before it could be watched
                    }
                }
                key.reset();
            }
        } catch (ClosedWatchServiceException | InterruptedException e) {
            // stopped
        }
    }

    /** Up to max events, oldest first, as reply lines */
    String take(int max) {
        StringBuffer lines = new StringBuffer();
        int n = 0;
        FileEvent event;
        while (n < max && (event = queue.poll()) != null) {
            lines.append('\n').append(event);
            n++;
        }
        return n + " events" + lines + "\nEnd";
    }
}
