/*
 * Saves a bitmap as PNG and loads it back from a single file. The file's location comes from the
 * configured directory name, file name and storage choice. The setters return the same instance so
 * they can be chained before save or load. Both of those build the path through createFile, so
 * reading back what was written needs the same settings.
 */
package com.brisanor.android.cmn.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageSaver {

    private Context context;
    private String dirName = "images";
    private String fileName = "image.png";
    private boolean external;

    public ImageSaver(Context context) {
        this.context = context;
    }

    public ImageSaver setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public ImageSaver setExternal(boolean external) {
        this.external = external;
        return this;
    }

    public ImageSaver setDirName(String dirName) {
        this.dirName = dirName;
        return this;
    }

    /**
     * Returns false when opening the file or compressing throws. The stream is closed in either
     * case.
     */
    public boolean save(Bitmap bitmap) {
        FileOutputStream fos = null;
        boolean successfully = false;
        try {
            fos = new FileOutputStream(createFile());
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            successfully = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return successfully;
    }

    /**
     * Returns null when the file cannot be opened or its contents cannot be decoded as an image.
     */
    public Bitmap load() {
        FileInputStream fis = null;
        Bitmap bitmap = null;
        try {
            fis = new FileInputStream(createFile());
            bitmap = BitmapFactory.decodeStream(fis);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    private File createFile() {
        File directory = null;
        // External storage uses the app-specific external files directory. Otherwise getDir
        // creates or reuses a private, app_-prefixed directory in internal storage.
        if (external) {
            directory = context.getExternalFilesDir(dirName);
        } else {
            directory = context.getDir(dirName, Context.MODE_PRIVATE);
        }
        return new File(directory, fileName);
    }

}
