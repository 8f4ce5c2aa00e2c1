/*
 * Keeps cached values as plain files named key.index in one directory, with no journal. open
 * checks its arguments and makes the directory; get returns a Snapshot only when all valueCount
 * files exist; edit returns an Editor that writes key.index.tmp files. Editor.commit renames each
 * written temp file over its value and then trims the directory. File modification times give the
 * recency order: get touches them, and trimToSize deletes the oldest first.
 */
package com.support.libs.image.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A small disk cache: each value of an entry is the file "key.index" in the directory. Edits
 * are written to a ".tmp" file and made visible on commit; the least recently used files are
 * deleted once the directory grows past maxSize.
 */
public final class DiskLruCache {
    private final File directory;
    private final int valueCount;
    private final long maxSize;

    private DiskLruCache(File directory, int valueCount, long maxSize) {
        this.directory = directory;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize)
            throws IOException {
        // A zero or negative maxSize or valueCount throws before anything touches the disk.
        if (maxSize <= 0 || valueCount <= 0) {
            throw new IllegalArgumentException("maxSize and valueCount must be positive");
        }
        // An existing directory is reused as it is, and a failed mkdirs becomes an IOException.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        return new DiskLruCache(directory, valueCount, maxSize);
    }

    /**
     * Reports closed whenever the directory no longer exists, for example after it was deleted
     * from outside.
     */
    public boolean isClosed() {
        return !directory.isDirectory();
    }

    private File file(String key, int index) {
        return new File(directory, key + "." + index);
    }

    /**
     * Returns null if any value file is missing, so with valueCount 2 and only key.0 present the
     * key misses; touching the files makes trimToSize sort them last.
     */
    public synchronized Snapshot get(String key) throws IOException {
        File[] files = new File[valueCount];
        for (int i = 0; i < valueCount; i++) {
            files[i] = file(key, i);
            if (!files[i].isFile()) {
                return null;
            }
        }
        long now = System.currentTimeMillis();
        for (File f : files) {
            f.setLastModified(now);
        }
        return new Snapshot(files);
    }

    /**
     * Nothing stops two Editors for the same key from existing at once.
     */
    public synchronized Editor edit(String key) throws IOException {
        return new Editor(key);
    }

    /**
     * The size counts every file in the directory, including uncommitted .tmp files. With maxSize
     * 100 and files of 60 bytes (oldest) and 70 bytes, the total of 130 drops to 70 after the
     * first deletion, and trimming stops.
     */
    private synchronized void trimToSize() {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        long size = 0;
        for (File f : files) {
            size += f.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // The size is reduced even when a delete fails, and deleting one value of a key makes get
        // miss it.
        for (int i = 0; i < files.length && size > maxSize; i++) {
            size -= files[i].length();
            files[i].delete();
        }
    }

    public final class Snapshot {
        private final File[] files;

        private Snapshot(File[] files) {
            this.files = files;
        }

        /**
         * index must be in 0..valueCount-1.
         */
        public InputStream getInputStream(int index) throws FileNotFoundException {
            return new FileInputStream(files[index]);
        }
    }

    public final class Editor {
        private final String key;

        private Editor(String key) {
            this.key = key;
        }

        public OutputStream newOutputStream(int index) throws IOException {
            return new FileOutputStream(new File(directory, key + "." + index + ".tmp"));
        }

        /**
         * Only indexes that have a temp file are replaced. A rename failure throws part way, and
         * the earlier indexes stay committed.
         */
        public void commit() throws IOException {
            for (int i = 0; i < valueCount; i++) {
                File tmp = new File(directory, key + "." + i + ".tmp");
                if (tmp.isFile() && !tmp.renameTo(file(key, i))) {
                    throw new IOException("Cannot commit " + tmp);
                }
            }
            trimToSize();
        }
    }
}
