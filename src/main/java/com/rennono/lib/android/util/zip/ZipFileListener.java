package com.rennono.lib.android.util.zip;

/**
 * Told by ZipFile how an unzip goes; isInterruptUnzip is polled before each entry.
 */
public interface ZipFileListener {
    void unzipStart(long totalSize);

    void unzipProgress(long totalSize, long unzipedSize);

    /** 0 when done, 200 when interrupted, 100 on an error. */
    void unzipEnd(int result);

    boolean isInterruptUnzip();
}
