/*
 * Extracts a zip archive on disk into a target directory and reports start, progress and end to an
 * optional ZipFileListener. unzipFile first reads the archive with getAllFileSize to total the
 * uncompressed bytes, then reads it again entry by entry. For each entry it creates directories,
 * checks that the path stays under the target and copies file data through a buffer. The listener
 * can stop extraction between entries. The result is a status code: 0 done, 1 archive missing, 100
 * any exception, 200 interrupted.
 */
package com.rennono.lib.android.util.zip;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipFile {

    /** 10*1024 */
    public static final int UNZIP_BUFFER_SIZE = 10240;
    /** 压缩包文件地址 */
    protected String mZipFile = null;
    /** 监听 */
    protected ZipFileListener mListener = null;

    /**
     * 构造函数
     * 
     * @param file
     */
    public ZipFile(String file) {
        super();
        mZipFile = file;
    }

    /**
     * 获取zip文件地址
     * 
     * @return
     */
    public String getZipFile() {
        return mZipFile;
    }

    /**
     * 设置zip文件地址
     * 
     * @param mFile
     */
    public void setZipFile(String mFile) {
        mZipFile = mFile;
    }

    /**
     * @return the mListener
     */
    public ZipFileListener getListener() {
        return mListener;
    }

    /**
     * @param pListener
     *            the mListener to set
     */
    public void setListener(ZipFileListener pListener) {
        mListener = pListener;
    }

    /**
     * 检测zip文件是否存在
     * 
     * @return
     */
    public boolean isExist() {
        return new File(mZipFile).exists();
    }

    /**
     * 获取zip文件内所有文件加起来的总字节数
     * 
     * @return 失败时为0
     */
    public long getAllFileSize() {
        long size = 0;
        FileInputStream fis = null;
        ZipInputStream zis = null;
        ZipEntry entry;

        try {
            fis = new FileInputStream(mZipFile);
            zis = new ZipInputStream(fis);

            while ((entry = zis.getNextEntry()) != null) {
                // Reading to the entry's end fills in a size kept in a trailing data descriptor.
                zis.closeEntry();
                size += entry.getSize();
            }

        } catch (Exception e) {
            // Any failure, including a missing or unreadable archive, sets the total to 0, so a
            // partial sum is never returned.
            size = 0;
        } finally {
            // 关流
            try {
                if (zis != null) {
                    zis.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                size = 0;
            }
        }

        return size;
    }

    /**
     * 解压缩zip文件
     * 
     * @param path
     *            解压到的路径地址
     * @return 错误码
     */
    public int unzipFile(String path) {
        return unzipFile(path, UNZIP_BUFFER_SIZE);
    }

    /**
     * 解压缩zip文件
     * 
     * @param path
     *            解压到的路径地址
     * @param bufferSize
     *            缓冲区大小
     * @return 错误码
     */
    public int unzipFile(String path, int bufferSize) {
        // 检查文件时候存在
        if (!isExist()) {
            // 文件不存在
            return 1;
        }

        FileInputStream fis = null;
        ZipInputStream zis = null;
        ZipEntry entry;
        String name;
        String paths[];
        StringBuffer sb;
        File file;
        FileOutputStream fos;
        BufferedOutputStream bos = null;
        byte[] buffer;
        int byteCount;
        boolean isFile;
        // The total is computed before extraction so that unzipStart and every unzipProgress call
        // can measure against it; it is 0 when the size pass failed.
        long allByteSize = getAllFileSize();
        long readByteSize = 0;
        // 当前状态，如果正常解压缩完zip文件，错误码为0；正常中断了zip解压缩，错误码为200
        int state = 0;

        // 创建文件夹
        file = new File(path);
        file.mkdir();

        try {

            fis = new FileInputStream(mZipFile);
            zis = new ZipInputStream(fis);

            File baseDir = new File(path);

            // 开始unzip
            if (mListener != null) {
                mListener.unzipStart(allByteSize);
            }

            while ((entry = zis.getNextEntry()) != null) {
                // 判断是否需要中断此次接压缩
                if (mListener != null && mListener.isInterruptUnzip()) {
                    state = 200;
                    // 被中断了zip解压缩也算结束了
                    break;
                }

                // 得到入口实体名，name最后一个字符为'/'即为文件夹，否则为文件
                name = entry.getName();

                // 是否为文件
                isFile = name.charAt(name.length() - 1) != '/';

                // 判断是否有内部文件夹
                // 文件名最后面可能有'/'，split会忽略后面的空串得到一个size为1的数组，用isFile来处理
                paths = name.split("/");
                if (paths != null) {
                    sb = new StringBuffer(path);
                    // Files skip their last segment so only parent directories are built. For path
                    // "/out" and name "a/b/c.txt", split gives [a, b, c.txt] and the loop appends
                    // a and b, giving "/out/a/b". A directory entry "a/b/" splits to [a, b] and
                    // builds the same directory.
                    for (int i = 0; i < paths.length - (isFile ? 1 : 0); i++) {
                        sb.append(File.separator + paths[i]);
                    }
                    file = new File(sb.toString());
                    // The containment check runs before mkdirs, so an entry such as "../x" raises
                    // an IOException and the whole extraction returns 100 without creating that
                    // directory.
                    if (!isInsideDir(baseDir, file)) {
                        throw new IOException("Zip entry outside of target directory: " + name);
                    }
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                }

                // 解压缩文件或内部文件夹
                if (!entry.isDirectory()) {
                    file = new File(path + File.separator + entry.getName());
                    if (!isInsideDir(baseDir, file)) {
                        throw new IOException("Zip entry outside of target directory: " + name);
                    }
                    file.createNewFile();
                    fos = new FileOutputStream(file);
                    bos = new BufferedOutputStream(fos, bufferSize);
                    buffer = new byte[bufferSize];
                    while ((byteCount = zis.read(buffer, 0, bufferSize)) != -1) {
                        bos.write(buffer, 0, byteCount);
                        // 读取进度
                        readByteSize += byteCount;
                        if (mListener != null) {
                            // Progress counts uncompressed bytes across all entries: with a
                            // 30000-byte total and the default 10240-byte buffer, one file reports
                            // 10240, 20480 and 30000 when every read fills the buffer.
                            mListener.unzipProgress(allByteSize, readByteSize);
                        }
                    }
                    bos.flush();
                    bos.close();
                }
            }

        } catch (Exception e) {
            // 错误码非法
            state = 100;
        } finally {
            // 关流，关流失败不影响错误码
            try {
                if (bos != null) {
                    bos.close();
                }
                if (zis != null) {
                    zis.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
            }
        }

        if (mListener != null) {
            // unzipEnd receives the same code that is returned, including 200 for an interrupt,
            // but it is not called when the archive was missing and 1 was returned early.
            mListener.unzipEnd(state);
        }

        return state;
    }

    private static boolean isInsideDir(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (targetPath.equals(basePath)) {
            return true;
        }
        // The separator is appended before the prefix test so that a sibling such as "/out2/x" is
        // not accepted for base "/out"; canonical paths have already resolved "..".
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }

}
