/*
 * Static file helpers: create a file along with its parent folders, pick the SDK folder (external
 * files dir, falling back to internal), copy an asset into that folder, and delete a folder tree.
 * Failures are logged and reported through the return value instead of being thrown.
 */
package com.mivezo.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件工具
 */
public class AiUtil {

    private static final String TAG = "AiUtil";

    /**
     * 创建文件 (连同上级文件夹), 已存在时不动
     *
     * @return 文件是否存在
     */
    public static boolean createFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            return true;
        }
        File parent = file.getParentFile();
        // The mkdirs result is ignored. If the parents cannot be made, createNewFile throws and
        // false is returned.
        if (parent != null) {
            parent.mkdirs();
        }
        try {
            // createNewFile returns false if the file appeared between the exists check and this
            // call.
            return file.createNewFile();
        } catch (IOException e) {
            LocalLog.e(TAG, "createFile failed: " + path + " " + e);
            return false;
        }
    }

    /**
     * SDK的文件夹: 应用的外部文件夹, 不可用时为内部文件夹
     */
    public static File getFilesDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir;
    }

    /**
     * 离线资源默认解压的文件夹
     */
    public static String externalFilesDir(Context context) {
        return getFilesDir(context).getPath();
    }

    /**
     * 把assets中的文件复制到SDK的文件夹
     *
     * @return 复制出的文件路径, assets中没有该文件时为null
     */
    public static String getFilePathFromAssets(Context context, String assetName) {
        // An existing file of that name in the SDK folder is overwritten by the copy.
        File file = new File(getFilesDir(context), assetName);
        try (InputStream in = context.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            LocalLog.e(TAG, "getFilePathFromAssets failed: " + assetName + " " + e);
            return null;
        }
        return file.getPath();
    }

    /**
     * 删除文件夹及其内容
     *
     * @return 是否删除
     */
    public static boolean deleteDirectory(String path) {
        File dir = new File(path);
        // A missing path or a plain file gives false without deleting anything.
        if (!dir.isDirectory()) {
            return false;
        }
        return delete(dir);
    }

    private static boolean delete(File file) {
        // Deletes depth first, because File.delete fails on a non-empty folder. A child's failure
        // is ignored here; it shows up as the parent's delete returning false.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }
}
