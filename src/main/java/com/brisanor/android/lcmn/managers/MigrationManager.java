/*
 * Moves content out of a legacy per-package "Local Store" directory into the storage folders of
 * matching Publication records, and reports progress, completion or error to a MigrationListener
 * through a Handler. hasOldData checks whether that directory holds anything. startMigrationAsync
 * starts a worker thread that runs internalMigrate and then notifyComplete. internalMigrate first
 * sizes the tree with countSize, then walks each ID folder: a "publication" subfolder goes to
 * movePublication, which renames it or falls back to copyAssets, and every other entry is deleted.
 * mBytesMigrated and mTotalBytes are written on the worker and read by dispatchProgressUpdate to
 * post percentages.
 */
package com.brisanor.android.lcmn.managers;

import android.content.Context;
import android.os.Handler;

import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationDownloadState;
import com.brisanor.android.lcmn.stores.PublicationStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrationManager {
    private static String LOG_TAG = "MigrateManager";
    /**
     * Minimum rise in percentage points before a progress event is posted. With 2, going from 10
     * to 11 percent posts nothing, while going from 10 to 12 posts.
     */
    private static int MIN_PROGRESS_CHANGE = 2;

    private static final Logger logger = LoggerFactory.getLogger(MigrationManager.class);

    public interface MigrationListener {
        void onProgress(int progress);

        void onComlete();

        void onError(Throwable throwable);
    }

    private Context mContext;
    /**
     * Created without a Looper argument, so it binds to the thread that constructs the manager.
     * That thread needs a Looper, such as the main thread, and every listener callback is posted
     * to it.
     */
    private Handler mMainThreadHandler = new Handler();
    private MigrationListener mListener;

    private long mTotalBytes = 0;
    private long mBytesMigrated = 0;
    private Thread mWorkerThread;

    /**
     * Last percentage dispatched to the listener; each new start resets it to 0.
     */
    private int mActualProgress = 0;

    /**
     * Set only by copyAssets on an IOException. onError receives whatever is stored here, which is
     * null when the failure came from a missing storage directory.
     */
    private Throwable mThrowable;

    public MigrationManager(Context ctx) {
        mContext = ctx;
    }

    public int getActualProgress() {
        return mActualProgress;
    }

    /**
     * Returns true only when the legacy directory exists and lists at least one entry; a null
     * context gives false. When the directory is missing, the entries under the parent of the
     * files dir are logged instead.
     */
    public boolean hasOldData() {
        boolean result = false;
        if (mContext != null) {
            File storageFolder = getAIRStorageDirectory();
            if (!storageFolder.exists()) {
                logger.debug("AIR storage directory does not exist.");

                File root = mContext.getFilesDir().getParentFile();
                File[] dirs = root.listFiles();
                logger.debug("Root dir structure: ");
                for (File f : dirs) {
                    logger.debug(f.getName());
                }
            } else {

                File[] issues = storageFolder.listFiles();
                if (issues.length == 0) {
                    logger.debug("AIR storage directory is empty.");
                } else {
                    result = true;
                }
            }
        }
        return result;
    }

    public void startMigrationAsync(MigrationListener listener) {
        // A call made while the worker is still alive is ignored, including the listener passed
        // with it.
        if (mWorkerThread == null || !mWorkerThread.isAlive()) {
            mListener = listener;
            mBytesMigrated = 0;
            mActualProgress = 0;

            // The worker runs the whole migration, then hands its boolean result to
            // notifyComplete, which posts back to the handler thread.
            mWorkerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean migrateResult = internalMigrate();
                    notifyComplete(migrateResult);
                }
            });
            mWorkerThread.start();
        }
    }

    /**
     * Both branches post to the handler, so the listener always runs on the handler's thread. The
     * null check happens when the message runs, not when it is posted.
     */
    protected void notifyComplete(boolean complete) {
        if (complete) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onComlete();
                    }
                }
            });
        } else {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onError(mThrowable);
                    }
                }
            });
        }
    }

    /**
     * Returns false only when the storage directory does not exist. A publication that fails to
     * move is logged, but the result is still true.
     */
    protected boolean internalMigrate() {
        boolean migrationResult = false;
        logger.debug("Starting internal migrate");


        // walk through issues in folder
        File rootFolder = getAIRStorageDirectory();

        if (!rootFolder.exists()) {
            logger.debug("AIR storage directory does not exist, returning");
        } else {

            // The total is taken before anything is deleted, so that percentages use the original
            // size as the denominator.
            mTotalBytes = countSize(rootFolder);

            logger.debug("Size of storage folder before migration", mTotalBytes);


            File[] files = rootFolder.listFiles();

            for (File f : files) {
                // Loose top-level files count toward progress and are deleted, but they trigger no
                // progress dispatch.
                if (!f.isDirectory()) {
                    mBytesMigrated += f.length();
                    f.delete();
                    continue;
                }

                logger.debug("Going to check in: " + f.getName());


                // here we have some ID folder
                // for each item in this folder, if folder is called:
                // - "publication": copy content, update record
                // - anything else: delete immediately

                File[] itemsInPublicationFolder = f.listFiles();
                // An ID folder with no entries is removed right away; because it is empty,
                // File.delete succeeds on it.
                if (itemsInPublicationFolder.length == 0) {
                    logger.debug("It is empty, continue to next one");
                    f.delete();
                    continue;
                }

                for (File pubF : itemsInPublicationFolder) {
                    String itemName = pubF.getName();
                    if (itemName.equals("publication")) {

                        // found it, do the move
                        logger.debug("Found publication folder, we will migrate.");

                        boolean moveOk = movePublication(pubF);
                        if (!moveOk) {
                            logger.debug("Migration of publication has failed for: " + f.getAbsolutePath());
                        }
                    } else {
                        logger.debug("Found " + itemName + " folder, deleting it.");
                        // The size is counted before deletion, since countSize would return 0 once
                        // the files are gone.
                        mBytesMigrated += countSize(pubF);
                        recursiveDelete(pubF);
                        dispatchProgressUpdate();
                    }
                }
                // also delete issue folder
                f.delete();
            }


            logger.debug("Size of storage folder after migration", countSize(rootFolder));

            // Likewise, the root is removed only if everything beneath it has already gone.
            rootFolder.delete();

            migrationResult = true;
        }
        return migrationResult;
    }

    /**
     * Returns true when the content was moved or when no record matches; it returns false when
     * both the rename and the copy fail. On success the record is marked FINISHED, with its
     * downloaded version set to its current version.
     */
    protected boolean movePublication(File pubRootFolder) {
        boolean movePublicationResult = false;
        // find publication, then folder name


        String airProductId = pubRootFolder.getParentFile().getName();

        // try to find record with the folder name as identifier

        Publication pub = LibraryCpgManager.getInstance().getEntity(PublicationStore.class).getPublicationWithProductIdentifier(airProductId);

        // A folder name without the package prefix is looked up a second time with
        // "com.brisanor." in front.
        if (pub == null) {
            // try to prepend com.brisanor
            pub = LibraryCpgManager.getInstance().getEntity(PublicationStore.class).getPublicationWithProductIdentifier("com.brisanor." + airProductId);
        }

        if (pub != null) {
            logger.debug("Found also a record for the folder, update it.");
            File androidContentRoot = pub.getStorageRootFolder();

            // do folder rename

            boolean moveOk = pubRootFolder.renameTo(androidContentRoot);
            if (!moveOk) {
                // possible the move is not in the same folder root or
                // because of this also the folder might be not empty
                // so let's try asset copying and then delete all stuff
                logger.debug("Simple folder rename failed, let's copy file by file");
                moveOk = copyAssets(pubRootFolder, androidContentRoot);
            }
            if (moveOk) {
                // update record

                pub.setDownloadStateEnum(PublicationDownloadState.FINISHED);
                pub.setDownloadedVersion(pub.getVersion());

                pub.update();
            }
            movePublicationResult = moveOk;
        } else {
            logger.debug("Unable to find record for ID: " + airProductId);

            // With no matching record the content has no destination; reporting success lets the
            // folder be deleted below.
            movePublicationResult = true;
        }

        // delete original, unless its content could not be moved
        if (movePublicationResult) {
            recursiveDelete(pubRootFolder);
        }

        return movePublicationResult;
    }

    /**
     * Copies recursively and creates destination directories only when a file is written into
     * them. An empty or unlistable source returns true. The first failure returns false and leaves
     * the files already copied in place. Each copied file adds its length to the progress count.
     */
    protected boolean copyAssets(File srcFolder, File dstFolder) {
        boolean copyResult = false;
        File[] listFiles = srcFolder.listFiles();
        if (listFiles == null || listFiles.length == 0) {
            copyResult = true;
            return copyResult;
        }

        for (File f : listFiles) {
            if (f.isDirectory()) {
                if (!copyAssets(f, new File(dstFolder, f.getName()))) {
                    return copyResult;
                }

            } else {
                try {
                    InputStream in = new FileInputStream(f);

                    if (!dstFolder.exists()) {
                        dstFolder.mkdirs();
                    }

                    File outFile = new File(dstFolder, f.getName());
                    OutputStream out = new FileOutputStream(outFile);

                    copyFile(in, out);

                    in.close();

                    out.flush();
                    out.close();

                    mBytesMigrated += f.length();

                } catch (IOException e) {
                    logger.error("Failed to copy asset file: " + f.getAbsolutePath(), e);
                    mThrowable = e;
                    return copyResult;
                }
                dispatchProgressUpdate();
            }
        }
        copyResult = true;
        return copyResult;
    }

    protected void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies in 16 KiB chunks until read returns -1 at the end of the stream. Neither stream
        // is closed here; the caller does that.
        byte[] buffer = new byte[16384];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Children are deleted first, because File.delete fails on a non-empty directory. A plain file
     * or a missing path goes straight to the delete attempt.
     */
    protected void recursiveDelete(File dir) {
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            for (File child : children) {
                recursiveDelete(child);
            }
        }
        dir.delete();
    }

    protected File getAIRStorageDirectory() {

        String packageName = mContext.getPackageName();
        // Only a leading "air." is stripped. For example, "air.a.b" becomes "a.b", giving the path
        // <parent of files dir>/a.b/Local Store/.
        if (packageName.indexOf("air.") == 0) {
            packageName = packageName.substring(4);
        }

        String folderPath = mContext.getFilesDir().getParentFile().getAbsolutePath() + '/' + packageName + "/" + "Local Store/";

        logger.debug("path is : " + folderPath);
        return new File(folderPath);
    }

    protected void dispatchProgressUpdate() {
        // Example: 3,000,000 of 10,000,000 bytes gives 30. When mTotalBytes is 0, 0/0 yields NaN,
        // which the int cast turns into 0.
        int newProgress = (int) (100 * ((double) mBytesMigrated / mTotalBytes));
        if (newProgress - mActualProgress >= MIN_PROGRESS_CHANGE) {
            logger.debug("Dispatching progress, old progress: " + mActualProgress + ", new progress: " + newProgress + "bytes migrated: " + mBytesMigrated + " / " + mTotalBytes);
            mActualProgress = newProgress;
            // The Runnable reads mActualProgress when it runs, not when it is posted, so it
            // reports the latest stored value.
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onProgress(mActualProgress);
                    }
                }
            });
        }
    }

    /**
     * Sums file lengths recursively. A plain file returns its own length, and directory entries
     * add nothing themselves.
     */
    protected long countSize(File rootFolder) {
        long result = 0;
        if (rootFolder.isDirectory()) {
            File[] files = rootFolder.listFiles();
            for (File f : files) {
                result += countSize(f);
            }
        } else {
            result += rootFolder.length();
        }

        return result;
    }
}
