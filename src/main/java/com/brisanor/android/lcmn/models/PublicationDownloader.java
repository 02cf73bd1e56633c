/*
 * Drives one publication through fetching its download link, downloading its archive, unpacking it
 * into the publication's storage folder and recording the result, while reporting progress to any
 * number of registered observers. The state lives on the Publication as a download-state enum:
 * WAITING while the link is fetched, DOWNLOADING, UNPACKING, then FINISHED, or ERROR or CANCELED,
 * which drop back to NONE after half a second. Each state change goes through
 * publicationDownloadStateChanged, which calls publication.update and then pushes a snapshot to
 * every observer through notifyObservers. A CPU wake lock and a Wi-Fi lock are held from
 * initiateDownload until cleanupDownloadOperation releases them.
 */
package com.brisanor.android.lcmn.models;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.network.FileDownloadNetworkRequest;
import com.brisanor.android.cmn.network.INetworkRequest;
import com.brisanor.android.cmn.utils.NetworkUtil;
import com.brisanor.android.cmn.utils.NotificationIconSupport;
import com.brisanor.android.lcmn.AbstractLibraryActivity;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.PublicationReaderActivity;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.managers.LibraryAnalyticsManager;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationDownloadState;
import com.brisanor.android.lcmn.network.PublicationDownloadPathNetworkRequest;
import com.brisanor.android.lcmn.utils.Unarchiver;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Also acts as the progress calculator's delegate, so byte-level updates from the file download
 * reach the observers through downloadStateSignificantlyChanged.
 */
public class PublicationDownloader implements DownloadProgressCalculator.DownloadProgressCalculatorDelegate {

    private static final Logger logger = LoggerFactory.getLogger(PublicationDownloader.class);

    private Publication publication;
    /**
     * Held only between initiateDownload and cleanupDownloadOperation; a null value means no lock
     * is held, which is what keeps a repeated initiateDownload from acquiring a second one.
     */
    private PowerManager.WakeLock mDownloadCpuWakeLock;
    private WifiManager.WifiLock mDownloadWifiLock;
    /**
     * Starts true; when set to false the finish is reported with a toast instead of a system
     * notification, even while the app is in the background.
     */
    private boolean mAttemptToTriggerDownloadFinishNotification = true;
    /**
     * Created lazily by initiateDownload and set to null by cleanupDownloadOperation; a null value
     * means no download is live, and notifyObservers relies on that.
     */
    private DownloadProgressCalculator downloadProgressCalculator;
    /**
     * Non-null only while the archive transfer is running, so cancel and cleanup can stop it.
     */
    private FileDownloadNetworkRequest fileDownloadRequest;

    /**
     * Created on the first addDownloadObserver; until then every notification is skipped.
     */
    private ArrayList<PublicationDownloadObserver> observers;
    /**
     * Latest fraction reported by the Unarchiver; reset to 0 once unpacking succeeds or fails.
     */
    private float mUnarchiveProgress;

    /**
     * Share of the progress bar given to the byte download; unpacking fills the remaining 0.3.
     */
    private static final float DOWNLOAD_PROGRESS_PORTION = 0.7f;

    protected Publication getPublication() {
        return publication;
    }

    /**
     * Receives the derived UI state: whether the downloading look is on, a progress value with its
     * label, and a prompt to refresh the action button.
     */
    public interface PublicationDownloadObserver {

        void setDownloadProgress(float progress, String progressString);

        void setDownloadStateEnabled(boolean enabled, boolean withAnimation);

        boolean isDownloadingStateEnabled();

        void updateActionButton();
    }

    public PublicationDownloader(Publication publication) {
        this.publication = publication;
    }

    /**
     * Only affects finishes that happen while the app is in the background; see
     * attemptToTriggerDownloadFinishNotifications.
     */
    public void setAttemptToTriggerDownloadFinishNotification(boolean attemptToTriggerDownloadFinishNotification) {
        this.mAttemptToTriggerDownloadFinishNotification = attemptToTriggerDownloadFinishNotification;
    }

    public void addDownloadObserver(PublicationDownloadObserver delegate) {

        if (observers == null) {
            observers = new ArrayList<PublicationDownloadObserver>();
        }

        // Adding the same observer twice keeps a single entry, so it is not notified twice per
        // change.
        if (!observers.contains(delegate)) {
            observers.add(delegate);
        }

        // Pushes the current state at once, so an observer added mid-download shows the right
        // progress without waiting for the next update.
        notifyObservers();
    }

    public void removeDownloadObserver(PublicationDownloadObserver delegate) {

        if (observers != null && observers.contains(delegate)) {
            // Turns the observer's downloading look off without animation before it stops
            // receiving updates.
            delegate.setDownloadStateEnabled(false, false);
            observers.remove(delegate);
        }
    }

    /**
     * Does nothing when there is no connection. Otherwise it sets WAITING, asks the server for the
     * archive URL and, on success, hands that URL to startDownloadingPublicationFromURL; a failed
     * lookup goes through downloadFailedWithError.
     */
    public void initiateDownload() {
        boolean hasInternetConnection = NetworkUtil.checkInternetConnection(ApplicationManager.getInstance().getCurrentActivity(), true);

        if (hasInternetConnection) {
            // The calculator survives until cleanup, so a second call before cleanup reuses the
            // existing one rather than resetting its counters.
            if (downloadProgressCalculator == null) {
                downloadProgressCalculator = new DownloadProgressCalculator();
                downloadProgressCalculator.delegate = this;
            }
            publication.setDownloadStateEnum(PublicationDownloadState.WAITING);
            publicationDownloadStateChanged();

            // The link lookup is asynchronous, so the locks below are taken while the request is
            // still pending.
            final PublicationDownloadPathNetworkRequest getDownloadPathRequest = new PublicationDownloadPathNetworkRequest(publication);

            // Start fetching download url
            getDownloadPathRequest.runWithCompletionHandler(new INetworkRequest.CompletionHandler() {
                @Override
                public void onSuccess(Object response) {
                    URL downloadUrl = getDownloadPathRequest.getDownloadURL();
                    startDownloadingPublicationFromURL(publication, downloadUrl);
                }

                @Override
                public void onError(Exception error) {
                    downloadFailedWithError(error);
                    System.out.println("ERRrr..: " + error);
                }
            });

            // Keep the CPU and wifi awake so download can continue more reliably
            Context context = ApplicationManager.getInstance().getApplicationContext();

            // Acquired only when no lock is held; cleanupDownloadOperation is the only place that
            // releases it, on finish, error or cancel.
            if (context != null && mDownloadCpuWakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                mDownloadCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PublicationDownloadingLock");
                mDownloadCpuWakeLock.acquire();
            }

            // Lock wifi
            if (context != null && mDownloadWifiLock == null) {
                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                // WIFI_MODE_FULL asks the system to keep the Wi-Fi radio active while the lock is
                // held.
                mDownloadWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "PublicationDownloadingWifiLock");
                mDownloadWifiLock.acquire();
            }
        }
    }

    /**
     * Shows CANCELED at once, stops the transfer, releases locks, then after 500 ms resets to NONE
     * so observers see the canceled label briefly before the idle state.
     */
    public void cancelDownload(boolean logAnalytics) {
        publication.setDownloadStateEnum(PublicationDownloadState.CANCELED);
        publicationDownloadStateChanged();

        if(logAnalytics) {
            // Logged after the state change, so the analytics entry records CANCELED.
            LibraryCpgManager.getInstance().getEntity(LibraryAnalyticsManager.class).logPublicationDownload(publication.getProductIdentifier(), publication.getName(), publication.getDownloadStateEnum(), publication.getPurchaseTypeEnum().toString());
        }

        if (fileDownloadRequest != null) {
            // A download canceled midway reports nothing and keeps its partial file for a resume;
            // a completion already on its way reports wasCanceled, which deletes the file instead
            // of unpacking it.
            fileDownloadRequest.cancel();
        }
        // Also drops the calculator, so a late progress callback from the canceled request finds
        // null and is ignored.
        cleanupDownloadOperation();
        // new Handler() binds to the calling thread's Looper, so this method has to run on a
        // thread that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                publication.setDownloadStateEnum(PublicationDownloadState.NONE);
                publicationDownloadStateChanged();
            }
        }, 500);
    }

    /**
     * Same as cancelDownload(true): the cancellation is always logged to analytics.
     */
    public void cancelDownload() {
        cancelDownload(true);
    }

    /**
     * Used for failures of the link lookup, the file transfer and unpacking.
     */
    private void downloadFailedWithError(Throwable error) {
        // If the user already canceled, the failure is not shown as an error and no second
        // analytics entry is logged; the reset to NONE is still scheduled.
        if (publication.getDownloadStateEnum() != PublicationDownloadState.CANCELED) {
            publication.setDownloadStateEnum(PublicationDownloadState.ERROR);
            publicationDownloadStateChanged();
            cleanupDownloadOperation();

            LibraryCpgManager.getInstance().getEntity(LibraryAnalyticsManager.class).logPublicationDownload(publication.getProductIdentifier(), publication.getName(), publication.getDownloadStateEnum(), publication.getPurchaseTypeEnum().toString());
        }

        // As in cancelDownload, this needs a Looper on the calling thread; the delay keeps the
        // ERROR label visible for half a second.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                publication.setDownloadStateEnum(PublicationDownloadState.NONE);
                publicationDownloadStateChanged();
            }
        }, 500);
    }

    /**
     * Called only after unpacking succeeds and the publication's size and dates are saved.
     */
    protected void downloadFinishedSuccessfully() {
        // The notice goes out before FINISHED is set, so a notification or toast can appear a
        // moment before observers switch to the done state.
        attemptToTriggerDownloadFinishNotifications();

        publication.setDownloadStateEnum(PublicationDownloadState.FINISHED);
        // Recording the version that was fetched lets a later version mismatch be compared against
        // what is on disk.
        publication.setDownloadedVersion(publication.getVersion());

        publicationDownloadStateChanged();
        cleanupDownloadOperation();

        LibraryCpgManager.getInstance().getEntity(LibraryAnalyticsManager.class).logPublicationDownload(publication.getProductIdentifier(), publication.getName(), publication.getDownloadStateEnum(), publication.getPurchaseTypeEnum().toString());
    }

    /**
     * In the foreground, or with the notification flag off, a toast is shown unless a library
     * screen is current; otherwise a system notification is posted. Example: app in background
     * with the flag at its default true gives a notification.
     */
    protected void attemptToTriggerDownloadFinishNotifications() {
        if (ApplicationManager.getInstance().isApplicationInForeground() || !mAttemptToTriggerDownloadFinishNotification) {
            Activity currentActivity = ApplicationManager.getInstance().getCurrentActivity();
            // When a library screen is showing, its observers already display the finish, so no
            // toast is added.
            if (!(currentActivity instanceof AbstractLibraryActivity)) {
                triggerDownloadFinishToast();
            }
        } else {
            triggerDownloadFinishNotification();
        }
    }

    /**
     * Needs an application context from ApplicationManager; the message is the publication name
     * followed by the localized downloaded text.
     */
    protected void triggerDownloadFinishToast() {
        Context context = ApplicationManager.getInstance().getApplicationContext();
        String message = publication.getName() + " - " + context.getResources().getString(R.string.PublicationDownloadedNotification_Text);
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds a notification that opens the reader for this publication by product identifier;
     * FLAG_ACTIVITY_SINGLE_TOP reuses the reader if it is already on top.
     */
    protected void triggerDownloadFinishNotification() {
        Context context = ApplicationManager.getInstance().getApplicationContext();
        Intent notificationIntent = new Intent(context, PublicationReaderActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Extras for the notification
        String pubId = publication.getProductIdentifier();

        notificationIntent.putExtra("extra_publication_identifier", pubId);

        //The PendingIntent to launch our activity if the user selects this notification.
        PendingIntent pIntent = PendingIntent.getActivity(context, publication.getId().intValue(), notificationIntent, 0);

        // Posted on the "default_channel_id" channel; auto-cancel removes the notification once
        // tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default_channel_id");

        builder.setSmallIcon(NotificationIconSupport.getNotificationIcon(context));
        builder.setColor(NotificationIconSupport.getHighlightColor(context));
        builder.setContentTitle(publication.getName());
        builder.setWhen(System.currentTimeMillis());
        builder.setTicker(publication.getName() + " - " + context.getResources().getString(R.string.PublicationDownloadedNotification_Text));
        builder.setContentText(context.getResources().getString(R.string.PublicationDownloadedNotification_Text));
        builder.setContentIntent(pIntent);
        builder.setAutoCancel(true);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        Notification notification = builder.build();
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The publication id is both the notification id and the PendingIntent request code, so a
        // repeat finish for the same publication replaces its earlier notification, while
        // different publications keep separate ones and distinct intents.
        mNM.notify(publication.getId().intValue(), notification);
    }

    /**
     * Safe to call more than once: each resource is checked for null and nulled after release.
     */
    private void cleanupDownloadOperation() {
        // With the calculator gone, notifyObservers treats a still-DOWNLOADING publication as idle
        // and resets it to NONE.
        downloadProgressCalculator = null;
        if (fileDownloadRequest != null) {
            fileDownloadRequest.cancel();
            fileDownloadRequest = null;
        }

        if (mDownloadCpuWakeLock != null) {
            mDownloadCpuWakeLock.release();
            mDownloadCpuWakeLock = null;
        }

        if (mDownloadWifiLock != null) {
            mDownloadWifiLock.release();
            mDownloadWifiLock = null;
        }
    }

    /**
     * Saves the publication first so the new state is stored before observers read it, then
     * refreshes buttons before progress.
     */
    private void publicationDownloadStateChanged() {
        publication.update();
        if (observers != null) {
            for (PublicationDownloadObserver delegate : observers) {
                delegate.updateActionButton();
            }

            notifyObservers();
        }
    }

    /**
     * The publication parameter shadows the field; it is used for the record id in the file name
     * and for unpacking, while the field receives the state changes.
     */
    private void startDownloadingPublicationFromURL(final Publication publication, URL downloadUrl) {
        this.publication.setDownloadStateEnum(PublicationDownloadState.DOWNLOADING);
        publicationDownloadStateChanged();
        // Destination is the app cache directory plus the record id and ".download", e.g. record
        // 42 gives "<cache>/42.download"; the same path is reused on a later attempt, which is
        // what allows a partial file to be resumed.
        final String downloadDestination = ApplicationManager.getInstance().getApplicationCacheDirPath() + "/" + Long.valueOf(publication.getRecordId()).toString() + ".download";

        fileDownloadRequest = new FileDownloadNetworkRequest(downloadUrl.toString(), downloadDestination);
        fileDownloadRequest.setProgressHandler(new INetworkRequest.ProgressHandler() {
            @Override
            public void onProgress(int bytesRead, int totalBytes) {
                // Copied to a local first because cleanup on another thread can null the field
                // between the check and the call.
                DownloadProgressCalculator calculator = downloadProgressCalculator;

                if (calculator != null) {
                    calculator.handleProgressUpdate(bytesRead, totalBytes);
                }
            }
        });

        // Start download operation
        fileDownloadRequest.runWithCompletionHandler(new INetworkRequest.CompletionHandler() {

            @Override
            public void onSuccess(Object response) {
                System.out.println("File downloaded at path: " + downloadDestination);

                // Only a FileDownloadNetworkRequest response is acted on; any other response
                // leaves the state at DOWNLOADING.
                if (response != null && response instanceof FileDownloadNetworkRequest) {
                    if (!((FileDownloadNetworkRequest) response).wasCanceled()) {
                        unarchivePublicationAtPath(publication, downloadDestination);
                    } else {
                        deleteFileAsync(new File(downloadDestination));
                    }
                }
            }

            @Override
            public void onError(Exception error) {
                System.out.println("File download failed with error: " + error);
                downloadFailedWithError(error);
            }
        });
    }

    /**
     * Sets UNPACKING, extracts the archive at path into the publication's storage root, then saves
     * size and dates and finishes; the archive is deleted on both success and failure.
     */
    private void unarchivePublicationAtPath(final Publication publication, final String path) {
        this.publication.setDownloadStateEnum(PublicationDownloadState.UNPACKING);
        publicationDownloadStateChanged();

        // Do actual unarchive operation
        String destination = publication.getStorageRootPath();
        Unarchiver u = new Unarchiver(path, destination);
        u.setProgressHandler(new Unarchiver.ProgressHandler() {
            @Override
            public void onProgressUpdate(float progress) {
                // Each unpack update is mapped into the last 30% of the bar by notifyObservers;
                // e.g. 0.5 shows as 0.7 + 0.3 × 0.5 = 0.85.
                mUnarchiveProgress = progress;

                notifyObservers();
            }
        });
        u.unarchiveWithCompletionHandler(new Unarchiver.CompletionHandler() {
            @Override
            public void onSuccess(Object response) {// Delete archive
                // The archive is no longer needed once extracted; deletion runs off the calling
                // thread.
                deleteFileAsync(new File(path));

                // Calculate folder size
                long sizeInBytes = getDirSize(new File(publication.getStorageRootPath()));
                // Size is the recursive sum of all files now in the storage folder, so files
                // already there are counted too.
                publication.setSizeInBytes(sizeInBytes);

                // Mark as read and downloaded now
                Date now = new Date(System.currentTimeMillis());
                publication.setLastReadDate(now);
                publication.setDownloadDate(now);

                publication.update();
                downloadFinishedSuccessfully();
                // Cleared after the finish so the next unpack starts from 0; FINISHED shows 1
                // regardless.
                mUnarchiveProgress = 0f;
            }

            @Override
            public void onError(Throwable error) {
                // Delete archive
                deleteFileAsync(new File(path));
                // The partial archive is removed, so a retry downloads it from scratch.
                downloadFailedWithError(error);
                mUnarchiveProgress = 0f;
                System.out.println("ERRrr..: " + error);
            }
        });
    }

    /**
     * True only for WAITING, DOWNLOADING and UNPACKING; NONE, FINISHED, ERROR, CANCELED and
     * DELETING all count as not in progress.
     */
    public boolean isDownloadInProgress() {
        PublicationDownloadState currentDownloadState = this.publication.getDownloadStateEnum();
        if (currentDownloadState == PublicationDownloadState.WAITING || currentDownloadState == PublicationDownloadState.DOWNLOADING || currentDownloadState == PublicationDownloadState.UNPACKING) {
            return true;
        }
        return false;
    }

    /**
     * Returns 0 for a folder that does not exist; otherwise sums file lengths and descends into
     * every subfolder.
     */
    private static long getDirSize(File dir) {
        if (!dir.exists()) return 0;
        long result = 0;

        File[] fileList = dir.listFiles();
        for (int i = 0; i < fileList.length; i++) {
            if (fileList[i].isDirectory()) {
                result += getDirSize(fileList[i]);
            } else {
                result += fileList[i].length();
            }
        }
        return result; // return the file size
    }

    /**
     * Maps the current state to one snapshot and sends it to every observer. WAITING and DELETING
     * send -1 as progress; DOWNLOADING sends calculator progress × 0.7, e.g. half the bytes gives
     * 0.35.
     */
    private void notifyObservers() {
        if (observers != null && observers.size() > 0) {
            // Default
            boolean downloadStateEnabled = false;
            String downloadStateString = null;
            float downloadProgress = 0f;

            Publication publication = this.publication;
            PublicationDownloadState currentDownloadState = publication.getDownloadStateEnum();
            Context context = ApplicationManager.getInstance().getApplicationContext();

            switch (currentDownloadState) {
                case NONE: {
                    downloadStateEnabled = false;
                    downloadStateString = null;
                    downloadProgress = 0f;
                }
                break;

                case WAITING: {
                    downloadStateEnabled = true;
                    downloadStateString = context.getString(R.string.Library_PublicationPurchasingState_Preparing);
                    downloadProgress = -1f;
                }
                break;

                case DELETING: {
                    downloadStateEnabled = true;
                    downloadStateString = context.getString(R.string.Global_Deleting_Title);
                    downloadProgress = -1f;
                }
                break;

                case DOWNLOADING: {
                    // No calculator means the transfer was cleaned up, so the state is set to NONE
                    // here without calling publication.update or refreshing action buttons.
                    if (downloadProgressCalculator == null) {
                        downloadStateEnabled = false;
                        downloadStateString = null;
                        downloadProgress = 0f;
                        publication.setDownloadStateEnum(PublicationDownloadState.NONE);
                    } else {
                        downloadStateEnabled = true;

                        downloadStateString = downloadProgressCalculator.calculateDownloadProgressString();
                        // The label comes from the calculator as is; only the number is scaled
                        // into the first 70%.
                        downloadProgress = downloadProgressCalculator.calculateDownloadProgress() * DOWNLOAD_PROGRESS_PORTION;
                    }
                }
                break;

                case UNPACKING: {
                    downloadStateEnabled = true;
                    downloadStateString = context.getString(R.string.Library_PublicationPurchasingState_Unpacking);
                    // Starts where the download portion ends, so the bar does not jump back when
                    // unpacking begins.
                    downloadProgress = DOWNLOAD_PROGRESS_PORTION + (1f - DOWNLOAD_PROGRESS_PORTION) * mUnarchiveProgress;
                }
                break;

                case FINISHED: {
                    downloadStateEnabled = false;
                    downloadStateString = context.getString(R.string.Library_PublicationPurchasingState_Done);
                    downloadProgress = 1f;
                }
                break;

                case CANCELED: {
                    downloadStateEnabled = true;
                    downloadStateString = context.getString(R.string.Global_Canceled_Title);
                    downloadProgress = 0f;
                }
                break;

                case ERROR: {
                    downloadStateEnabled = true;
                    downloadStateString = context.getString(R.string.Library_PublicationPurchasingState_Error);
                    downloadProgress = 0f;
                }
                break;
            }

            // Caps progress at 1 but leaves the -1 sent for WAITING and DELETING unchanged.
            downloadProgress = Math.min(1f, downloadProgress);

            for (PublicationDownloadObserver delegate : observers) {
                // The enabled flag is only set on a change, so the animated transition is not
                // replayed on every progress tick; progress and label are sent each time.
                if (delegate.isDownloadingStateEnabled() != downloadStateEnabled) {
                    delegate.setDownloadStateEnabled(downloadStateEnabled, true);
                }
                delegate.setDownloadProgress(downloadProgress, downloadStateString);
            }
        }
    }

    /**
     * Called by the progress calculator when it decides an update is worth showing; it only
     * triggers a new snapshot.
     */
    @Override
    public void downloadStateSignificantlyChanged() {
        notifyObservers();
    }

    /**
     * Deletes on a new thread and logs only a successful delete; a null file is ignored and a
     * failed delete is silent.
     */
    private void deleteFileAsync(final File file) {
        if (file != null) {

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (file.delete()) {
                        logger.debug("Delete file finished. " + file.getAbsolutePath());
                    }
                }
            });

            t.start();
        }
    }
}
