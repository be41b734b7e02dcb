/*
 * Stand-in for the Play expansion zip library's reader, handing on to java.util.zip.
 */
package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
    private final ZipFile mZipFile;
    private final String mPath;

    public ZipResourceFile(String zipFileName) throws IOException {
        mPath = zipFileName;
        mZipFile = new ZipFile(zipFileName);
    }

    public ZipEntryRO[] getAllEntries() {
        List<? extends ZipEntry> entries = Collections.list(mZipFile.entries());
        ZipEntryRO[] result = new ZipEntryRO[entries.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new ZipEntryRO(mPath, entries.get(i));
        }
        return result;
    }

    /** The entry's uncompressed bytes, or null when there is no such entry. */
    public InputStream getInputStream(String assetPath) throws IOException {
        ZipEntry entry = mZipFile.getEntry(assetPath);
        return entry == null ? null : mZipFile.getInputStream(entry);
    }

    /**
     * This stub's entry keeps only the name, sizes and CRC, unlike the library's entry, which also
     * holds the data offset and offers getAssetFileDescriptor.
     */
    public static final class ZipEntryRO {
        public final String mFileName;
        public final long mCompressedLength;
        public final long mUncompressedLength;
        public final long mCRC32;
        private final String mZipFileName;

        ZipEntryRO(String zipFileName, ZipEntry entry) {
            mZipFileName = zipFileName;
            mFileName = entry.getName();
            mCompressedLength = entry.getCompressedSize();
            mUncompressedLength = entry.getSize();
            mCRC32 = entry.getCrc();
        }

        public String getZipFileName() {
            return mZipFileName;
        }
    }
}
