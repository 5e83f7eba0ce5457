/*
 * Uploads the app's crash.txt log in slices of at most 5 MB. Each slice is zipped into a temporary
 * archive, Base64-encoded and POSTed with a sequence number, and all slices share one task id. The
 * public uploadLog checks the network, the file and an in-progress flag, then reads the slices and
 * passes each to the private uploadLog with isFirst true, which records failures in two parallel
 * lists. A single retry pass then calls it with isFirst false, which removes each slice that
 * succeeds. On success the crash file is truncated and the listener receives the task id;
 * otherwise it receives a status code.
 */
package com.mivezo.utils;

import android.content.Context;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;

import com.mivezo.impl.UploadLogListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UploadLogUtil {
    private final String TAG = UploadLogUtil.class.getSimpleName();
    private static UploadLogUtil instance;

    /**
     * Status codes passed as the first argument to UploadLogListener.uploadLogCallback; the second
     * argument is either a message or, on success, the task id.
     */
    private final int UPLOAD_SUCCESS = 0;
    private final int IS_UPLOADING = 1;
    private final int NO_FILE = 2;
    private final int FILE_NO_DATA = 3;
    private final int UPLOAD_FAILED = 4;
    private final int NO_NETWORK = 5;
    /**
     * Set inside synchronized(this) so only one upload per instance can run at a time; the finally
     * block of the public uploadLog clears it on every path that reaches the try.
     */
    private volatile boolean isUploading = false;

    private UploadLogUtil() {
    }

    /**
     * The instance is created lazily under the class lock, so concurrent first calls still produce
     * a single object.
     */
    public static UploadLogUtil getInstance() {
        synchronized (UploadLogUtil.class) {
            if (instance == null) {
                instance = new UploadLogUtil();
            }
        }
        return instance;
    }

    /**
     * With isFirst true, a failed POST appends the slice and its index to the two lists. With
     * isFirst false, a successful POST removes them. Example: slices 1..3 where slice 2 fails
     * gives base64List=[s2] and indexList=[2]; if the retry succeeds, both lists become empty.
     */
    private void uploadLog(String base64Str, String AppKey, String uid, String t, int index, String task_id, boolean isFirst, List<String> base64List, List<Integer> indexList) {
        Log.e(TAG, "upload log start");
        HttpURLConnection urlConnection = null;
        try {
            // The query values are filled in by String.format, while seq is concatenated directly
            // from index.
            URL url = new URL(String.format("https://log.client.vendor.example/bus?eid=49&est=49&applicationId=%1s&uid=%2s&t=%3s&device_type=android&seq=" + index + "&task_id=%4s", AppKey, uid, t, task_id));
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(2000);
            urlConnection.setReadTimeout(5000);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("User-Agent", "Fiddler");
            // Permits all operations for the calling thread, so StrictMode does not flag the
            // network I/O below even when it runs on the main thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            PrintWriter pw = new PrintWriter(urlConnection.getOutputStream());
            pw.print(base64Str);
            pw.flush();
            pw.close();
            // A slice counts as sent only on HTTP 200 when the final connection URL still equals
            // the requested one, so a redirected response is treated as a failure.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK && url.toString().equals(urlConnection.getURL().toString())) {
                Log.e(TAG, "upload success");
                if (!isFirst) {
                    // Integer.valueOf makes remove(Object) delete the matching value rather than
                    // the element at position index.
                    base64List.remove(base64Str);
                    indexList.remove(Integer.valueOf(index));
                }
            } else {
                if (isFirst) {
                    Log.e(TAG, "upload failed");
                    base64List.add(base64Str);
                    indexList.add(index);
                } else {
                    Log.e(TAG, "upload retransmission failure");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "happen  exception ");
            e.printStackTrace();
            if (isFirst) {
                Log.e(TAG, "upload failed by exception");
                base64List.add(base64Str);
                indexList.add(index);
            } else {
                Log.e(TAG, "upload retransmission failure by exception");
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Reads the whole file into an array sized by its length and encodes it as a single line.
     * Returns an empty string on any exception, which the caller treats as a read failure.
     */
    private String getBase64Str(File file) {
        Log.e(TAG, "get base64 for zip");
        String base64Str = "";
        try (FileInputStream inputFile = new FileInputStream(file)) {
            byte[] buffer = new byte[(int) file.length()];
            inputFile.read(buffer);
            base64Str = Base64.encodeToString(buffer, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return base64Str;
    }


    //Truncated file
    private void clearTxt(File file) {
        if (file != null && file.exists()) {
            try {
                RandomAccessFile raf = new RandomAccessFile(file, "rw");
                FileChannel channel = raf.getChannel();
                channel.truncate(0);
                raf.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs synchronously on the caller's thread and performs every network call itself; the
     * listener is invoked from that same thread.
     */
    public void uploadLog(Context context, String AppKey, String uid, UploadLogListener uploadLogCallback) {
        if (!NetWorkUtil.getInstance().isConnected(context)) {
            uploadLogCallback.uploadLogCallback(NO_NETWORK, "Please check the network status");
            Log.e(TAG, "no network");
            return;
        }

        //get the crash file
        File crashFile = new File(context.getExternalFilesDir(null) + "/crash.txt");
        if (!crashFile.exists()) {
            uploadLogCallback.uploadLogCallback(NO_FILE, "The file is not exists");
            Log.e(TAG, "The file is not exists");
            return;
        }
        if (crashFile.length() <= 0) {
            uploadLogCallback.uploadLogCallback(FILE_NO_DATA, "The file'length is zero");
            Log.e(TAG, "The file'length is zero");

            return;
        }
        // The check and the set happen under one lock, so a second concurrent caller gets
        // IS_UPLOADING instead of starting a parallel upload.
        synchronized (this) {
            if (isUploading) {
                uploadLogCallback.uploadLogCallback(IS_UPLOADING, "The file is being uploaded");
                Log.e(TAG, "The file is being uploaded");
                return;
            }
            isUploading = true;
        }

        List<String> base64List = new ArrayList<>();
        List<Integer> indexList = new ArrayList<>();
        // The timestamp is in seconds; task_id hashes timestamp+AppKey+uid and is sent with every
        // slice.
        String timestamp = String.valueOf((new Date()).getTime() / 1000);
        String task_id = MD5Utils.getStrMD5(timestamp + AppKey + uid);
        byte[] buffer;
        // A single temporary archive is reused for every slice and is deleted in the finally
        // block.
        File targetZip = new File(context.getExternalFilesDir(null) + "/SDK_temp_file" + ".zip");
        FileInputStream fis = null;

        //read file
        try {
            fis = new FileInputStream(crashFile);
            int index = 1;
            int len = -1;
            // Each read fills at most 5 MB. For example, a 12 MB file typically yields slices of
            // 5, 5 and 2 MB with indexes 1, 2 and 3.
            buffer = new byte[5 * 1024 * 1024];
            while ((len = fis.read(buffer)) != -1) {
                // Opening with append false overwrites the previous slice. Closing the streams at
                // the end of this try-with-resources finishes the zip before getBase64Str reads
                // it.
                try (FileOutputStream fos = new FileOutputStream(targetZip, false);//Overwrite
                     ZipOutputStream zos = new ZipOutputStream(fos)) {

                    // Every slice's archive holds one entry named after the crash file.
                    ZipEntry ze = new ZipEntry(crashFile.getName());// Get the compressed file entity
                    zos.putNextEntry(ze);

                    Log.e(TAG, "index: " + index);
                    Log.e(TAG, "compress file start");
                    zos.write(buffer, 0, len);
                    Log.e(TAG, "compress file end");
                    zos.flush();
                }

                String base64Str = getBase64Str(targetZip);
                // An empty encoding means the archive could not be read; the throw lands in the
                // IOException handler, which reports UPLOAD_FAILED.
                if (base64Str.isEmpty()) {
                    throw new IOException("read " + targetZip + " failed");
                }
                uploadLog(base64Str, AppKey, uid, timestamp, index, task_id, true, base64List, indexList);
                index++;
            }

            // No failures were recorded, so no retry is needed. The finally block still runs after
            // this return.
            if (base64List.size() == 0 && indexList.size() == 0) {
                clearTxt(crashFile);
                uploadLogCallback.uploadLogCallback(UPLOAD_SUCCESS, task_id);
                return;
            }
            if (base64List.size() == indexList.size()) {
                // The retry iterates over copies because uploadLog removes entries from the
                // original lists as slices succeed.
                List<String> pendingBase64List = new ArrayList<>();
                List<Integer> pendingIndexList = new ArrayList<>();
                pendingBase64List.addAll(base64List);
                pendingIndexList.addAll(indexList);
                for (int i = 0; i < pendingBase64List.size(); i++) {
                    uploadLog(pendingBase64List.get(i), AppKey, uid, timestamp, pendingIndexList.get(i), task_id, false, base64List, indexList);
                }
                if (base64List.size() == 0 || indexList.size() == 0) {
                    clearTxt(crashFile);
                    uploadLogCallback.uploadLogCallback(UPLOAD_SUCCESS, task_id);
                } else {
                    uploadLogCallback.uploadLogCallback(UPLOAD_FAILED, "Log upload fail");
                }
            } else {
                // Reached when the two lists have different sizes.
                uploadLogCallback.uploadLogCallback(UPLOAD_FAILED, "Log upload fail");//maybe happen exception
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            uploadLogCallback.uploadLogCallback(UPLOAD_FAILED, "Log upload fail");
            if (fis != null) {
                try {
                    fis.close();
                    targetZip.delete();
                    isUploading = false;
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            uploadLogCallback.uploadLogCallback(UPLOAD_FAILED, "Log upload fail");
            if (fis != null) {
                try {
                    fis.close();
                    targetZip.delete();
                    isUploading = false;
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        } finally {
            isUploading = false;
            if (fis != null) {
                try {
                    fis.close();
                    targetZip.delete();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
