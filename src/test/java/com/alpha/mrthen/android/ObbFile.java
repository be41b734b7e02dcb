/*
 * Builds the zip in memory with java.util.zip and moves its central directory to the end of a file
 * exactly SIZE bytes long. It does this by rewriting the directory offset in the end record. Entry
 * data stays at the start of the file, so the local-header offsets need no change. Tests and main
 * both call write.
 */
package com.alpha.mrthen.android;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes an expansion file of the size DownloadHelper expects: a zip of stored entries, then a
 * sparse gap of zeros before its central directory.
 */
public final class ObbFile {
    static final long SIZE = 623257553L;

    /** java -cp target/test-classes com.alpha.mrthen.android.ObbFile FILE name=text... */
    public static void main(String[] args) throws IOException {
        write(new File(args[0]), false, Arrays.copyOfRange(args, 1, args.length));
    }

    /** Each entry is "name=text"; badCrc spoils the first entry's CRC in the central directory. */
    static void write(File target, boolean badCrc, String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String entry : entries) {
                byte[] data = entry.substring(entry.indexOf('=') + 1).getBytes(UTF_8);
                CRC32 crc = new CRC32();
                crc.update(data);
                ZipEntry zipEntry = new ZipEntry(entry.substring(0, entry.indexOf('=')));
                zipEntry.setMethod(ZipEntry.STORED);
                zipEntry.setSize(data.length);
                zipEntry.setCompressedSize(data.length);
                zipEntry.setCrc(crc.getValue());
                zip.putNextEntry(zipEntry);
                zip.write(data);
                zip.closeEntry();
            }
        }
        ByteBuffer zip = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        // With no zip comment, the end record is the last 22 bytes, and its field at +16 holds the
        // directory's offset.
        int end = zip.limit() - 22;
        int directory = zip.getInt(end + 16);
        if (badCrc) {
            // The first central header's CRC field sits 16 bytes in; flipping one bit makes it
            // differ from the local header and the data.
            zip.putInt(directory + 16, zip.getInt(directory + 16) ^ 1);
        }
        int directoryLength = zip.limit() - directory;
        // Example: a 150-byte directory starts at 623257553 - 150 = 623257403, so the file ends
        // exactly at SIZE.
        long movedDirectory = SIZE - directoryLength;
        // The int cast is exact since SIZE is below 2^31.
        zip.putInt(end + 16, (int) movedDirectory);
        try (RandomAccessFile out = new RandomAccessFile(target, "rw")) {
            // Truncates any earlier file so that no old bytes remain in the gap.
            out.setLength(0);
            out.write(zip.array(), 0, directory);
            // Seeking past the written data leaves a span that write never fills.
            out.seek(movedDirectory);
            out.write(zip.array(), directory, directoryLength);
        }
    }
}
