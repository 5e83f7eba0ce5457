/*
 * Unpacks an offline resource zip, read from a caller-given file or folder or else from the app's
 * assets, into a target folder, and skips the work when that folder already holds the same
 * archive. unzipResourceFile drives every step and reopens the archive through openZip for each
 * pass: it hashes the bytes, compares the hash with the one stored in the folder's marker file,
 * sums the unpacked size to check free space, extracts, and only then writes the new hash.
 * Failures go to the optional callback, and the folder path is returned either way.
 */
package com.mivezo;

import android.content.Context;
import android.text.TextUtils;

import com.mivezo.utils.LocalLog;
import com.xsconstraint.OffLineSourceEnum;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 离线资源压缩包的解压: 压缩包取自使用者给的路径, 没有则取自assets;
 * 解压目录中记下压缩包的MD5, 压缩包未变且已解压过时不再解压
 */
public class ZipMD5Manager {

    private static final String TAG = "ZipMD5Manager";
    /**
     * Marker file inside the unzip folder that holds the hex MD5 of the archive last unpacked
     * there; it is written only after extraction finishes, so an interrupted unzip leaves the old
     * hash or none, and the next call unpacks again.
     */
    private static final String MD5_FILE = ".zip_md5";

    /**
     * 解压时存储空间不足
     */
    public interface OnUzipErrorListener {
        /**
         * Invoked just before the not-enough-space IOException is thrown, so when a fail callback
         * is given, onUnzipFail follows it.
         */
        void onUzipError();
    }

    /**
     * 解压失败
     */
    public interface OnUnzipFailCallback {
        void onUnzipFail(Exception e);
    }

    private final Context mContext;
    private OnUzipErrorListener mOnUzipErrorListener;

    public ZipMD5Manager(Context context) {
        mContext = context;
    }

    public void setOnUzipErrorListener(OnUzipErrorListener listener) {
        mOnUzipErrorListener = listener;
    }

    /**
     * 解压离线资源
     *
     * @param resourceName 压缩包名字 (assets中的名字, zipPath为文件夹时也是其中的文件名)
     * @param zipPath      压缩包存放路径 (压缩包文件或其所在文件夹), 为空时取assets
     * @param unzipPath    解压到的文件夹
     * @param sourceEnum   离线资源类型
     * @param callback     解压失败的回调
     * @return 解压的文件夹
     */
    public String unzipResourceFile(String resourceName, String zipPath, String unzipPath,
                                    OffLineSourceEnum sourceEnum, OnUnzipFailCallback callback) {
        LocalLog.w(TAG, "unzipResourceFile: " + resourceName + " zipPath: " + zipPath + " unzipPath: " + unzipPath
                + " shareType: " + sourceEnum.getValue());
        try {
            String md5;
            // A stream can be consumed only once, so each pass opens the archive again: three
            // reads on a fresh unzip, one when the hash matches.
            try (InputStream in = openZip(resourceName, zipPath)) {
                md5 = md5(in);
            }
            File unzipDir = new File(unzipPath);
            File md5File = new File(unzipDir, MD5_FILE);
            // readText gives an empty string when the marker is absent, which never equals a
            // 32-digit hash, so a first run always extracts.
            if (md5.equals(readText(md5File))) {
                LocalLog.d(TAG, "resource already unzipped: " + unzipPath);
                return unzipPath;
            }
            long needSize;
            try (InputStream in = openZip(resourceName, zipPath)) {
                needSize = unzippedSize(in);
            }
            // The folder is created before its usable space is queried, so the query runs on an
            // existing path.
            unzipDir.mkdirs();
            // Free space is compared with the total of uncompressed entry bytes, e.g. 120 MB of
            // entries needs at least 120 MB free; files that would be overwritten are not
            // subtracted.
            if (unzipDir.getUsableSpace() < needSize) {
                if (mOnUzipErrorListener != null) {
                    mOnUzipErrorListener.onUzipError();
                }
                throw new IOException("space is not enough, need " + needSize);
            }
            try (InputStream in = openZip(resourceName, zipPath)) {
                unzip(in, unzipDir);
            }
            // The hash is stored last, so it marks only a folder whose extraction completed.
            try (OutputStream out = new FileOutputStream(md5File)) {
                out.write(md5.getBytes());
            }
        } catch (Exception e) {
            // Every failure ends here, including a missing asset, a bad archive, low space or a
            // rejected entry, and the method still returns unzipPath, so callers must rely on the
            // callback to tell success from failure.
            LocalLog.e(TAG, "unzipResourceFile failed: " + e);
            if (callback != null) {
                callback.onUnzipFail(e);
            }
        }
        return unzipPath;
    }

    private InputStream openZip(String resourceName, String zipPath) throws IOException {
        // An empty or null zipPath selects assets; a folder path is joined with resourceName, and
        // any other path is opened as the archive itself.
        if (TextUtils.isEmpty(zipPath)) {
            return mContext.getAssets().open(resourceName);
        }
        File zip = new File(zipPath);
        if (zip.isDirectory()) {
            zip = new File(zip, resourceName);
        }
        return new FileInputStream(zip);
    }

    private static String md5(InputStream in) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            digest.update(buffer, 0, len);
        }
        // Signum 1 makes BigInteger read the 16 digest bytes as unsigned, and %032x pads leading
        // zeros, so a digest that starts with 0x00 still yields 32 hex digits.
        return String.format("%032x", new BigInteger(1, digest.digest()));
    }

    private static String readText(File file) throws IOException {
        // A missing marker, or a directory at that path, gives empty text, which forces
        // extraction.
        if (!file.isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int len = in.read(data);
            return len <= 0 ? "" : new String(data, 0, len);
        }
    }

    /**
     * Measures real decompressed bytes by reading each file entry to its end instead of trusting
     * header sizes; e.g. entries of 10 and 5 bytes give 15. An archive with no entries, or data
     * that is not a zip, raises IOException.
     */
    private static long unzippedSize(InputStream in) throws IOException {
        long size = 0;
        byte[] buffer = new byte[8192];
        try (ZipInputStream zis = new ZipInputStream(in)) {
            ZipEntry entry;
            int count = 0;
            while ((entry = zis.getNextEntry()) != null) {
                count++;
                if (!entry.isDirectory()) {
                    int len;
                    while ((len = zis.read(buffer)) != -1) {
                        size += len;
                    }
                }
            }
            if (count == 0) {
                throw new IOException("not a zip or empty zip");
            }
        }
        return size;
    }

    private static void unzip(InputStream in, File unzipDir) throws IOException {
        byte[] buffer = new byte[8192];
        // The trailing separator keeps a sibling such as /data/res2 from passing a prefix test
        // against /data/res.
        String dir = unzipDir.getCanonicalPath() + File.separator;
        try (ZipInputStream zis = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File out = new File(unzipDir, entry.getName());
                // Entry names that resolve outside the folder, through ../ or similar, abort the
                // whole extraction with IOException; files already written stay where they are.
                if (!(out.getCanonicalPath() + File.separator).startsWith(dir)) {
                    throw new IOException("zip entry outside the unzip folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parent folders are created for each file because an archive may list a file
                // without a prior directory entry.
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    int len;
                    while ((len = zis.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                }
            }
        }
    }
}
