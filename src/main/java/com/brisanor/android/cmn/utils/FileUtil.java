/*
 * Opens and copies files, either blocking or on an AsyncTask that reports back through a listener.
 * copyFileAsync passes the two files as task parameters and runs copyFile in the background. Any
 * exception is held in a field until onPostExecute uses it to choose which listener method to
 * call.
 */
package com.brisanor.android.cmn.utils;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /**
     * Returns null instead of throwing when the file cannot be opened. The caller owns the
     * returned stream and must close it.
     */
    public static InputStream getInputStream(String path) {
        InputStream is = null;
        try {
            File file = new File(path);
            is = new FileInputStream(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return is;
    }

    public static void copyFile(File src, File dst) throws IOException {
        InputStream inStream = new FileInputStream(src);
        try {
            // Missing parent directories and the target file are created first. An existing target
            // is opened for writing and overwritten from the start.
            dst.getParentFile().mkdirs();
            dst.createNewFile();
            OutputStream outStream = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of stream, which ends the loop. For example, a 1500-byte
                // file is written as 1024 bytes, then 476.
                while ((length = inStream.read(buffer)) > 0) {
                    outStream.write(buffer, 0, length);
                }
            } finally {
                outStream.close();
            }
        } finally {
            inStream.close();
        }
    }

    public static void copyFileAsync(File src, File dst, final OnFileCopyListener listener) {
        AsyncTask copyTask = new AsyncTask() {
            private Exception error = null;

            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    File src = (File) params[0];
                    File dst = (File) params[1];
                    copyFile(src, dst);
                } catch (Exception e) {
                    // The exception is kept for onPostExecute, which runs on the main thread, so
                    // the listener is always called there and not on the worker.
                    error = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                if (error != null) {
                    listener.onCopyFileError(error);
                } else {
                    listener.onCopyFileComplete();
                }
                error = null;
            }
        };
        copyTask.execute(src, dst);
    }

    public interface OnFileCopyListener {
        void onCopyFileComplete();

        void onCopyFileError(Exception exception);
    }
}
